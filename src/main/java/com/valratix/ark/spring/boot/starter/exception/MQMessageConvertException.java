/*
 * Unchecked exception carrying only a message, with no constructor that takes a cause.
 */
package com.valratix.ark.spring.boot.starter.exception;

/**
 * @description: mq消息转换异常
 **/
public class MQMessageConvertException extends RuntimeException {

    public MQMessageConvertException(String message){
        super(message);
    }
}
