package com.valratix.ark.spring.boot.starter.enums;

/**
 * 生产者类型
 *
 */
public enum ProducerTypeEnum {

    /**
     * 普通消息生产者
     */
    DEFAULT_NOMAL_PRODUCER,

    /**
     * 事务消息生产者
     */
    TRANSACTION_MESSAGE_PRODUCER
}
