package com.valratix.ark.spring.boot.starter.exception;

/**
 * @description: mq生产者异常
 **/
public class MQProducerException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it; no cause is chained.
     */
    public MQProducerException(String message){
        super(message);
    }
}
