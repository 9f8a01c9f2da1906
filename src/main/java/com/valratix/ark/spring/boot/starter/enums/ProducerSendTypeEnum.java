package com.valratix.ark.spring.boot.starter.enums;

/**
 * 生产者发送方式
 *
 */
public enum ProducerSendTypeEnum {

    /**
     * 同步发送
     */
    SYNC,

    /**
     * 异步发送
     */
    ASYNC,

    /**
     * 单向发送
     */
    ONEWAY
}
