package com.valratix.ark.spring.boot.starter.exception;

/**
 * @description: mq生产者异常
 **/
public class MQProducerException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it.
     */
    public MQProducerException(String message){
        super(message);
    }

    public MQProducerException(String message, Throwable cause){
        super(message, cause);
    }
}
