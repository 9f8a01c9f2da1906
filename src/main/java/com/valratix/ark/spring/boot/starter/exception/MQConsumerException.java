/*
 * Unchecked exception with a message only; both config listeners throw it when a reflective field
 * read fails.
 */
package com.valratix.ark.spring.boot.starter.exception;

/**
 * @description: mq消费者异常
 **/
public class MQConsumerException extends RuntimeException {

    public MQConsumerException(String message){
        super(message);
    }
}
