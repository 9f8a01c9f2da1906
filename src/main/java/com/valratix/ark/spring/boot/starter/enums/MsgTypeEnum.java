package com.valratix.ark.spring.boot.starter.enums;

/**
 * 本地消息表中的消息类型
 *
 */
public enum MsgTypeEnum {

    /**
     * 事务消息
     */
    TRANSACTION_MESSAGE(1);

    private final int value;

    MsgTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
