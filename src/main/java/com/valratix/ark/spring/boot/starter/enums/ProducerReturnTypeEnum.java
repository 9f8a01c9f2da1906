package com.valratix.ark.spring.boot.starter.enums;

import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsSendResult;

/**
 * 生产者方法支持的返回值
 *
 */
public enum ProducerReturnTypeEnum {

    /**
     * 无返回值
     */
    VOID("void", ProducerSendTypeEnum.values()),

    /**
     * 发送结果, 仅同步发送
     */
    FS_SEND_RESULT(FsSendResult.class.getName(), ProducerSendTypeEnum.SYNC);

    private final String value;

    private final ProducerSendTypeEnum[] sendTypeEnum;

    ProducerReturnTypeEnum(String value, ProducerSendTypeEnum... sendTypeEnum) {
        this.value = value;
        this.sendTypeEnum = sendTypeEnum;
    }

    /**
     * 支持的发送方式
     */
    public ProducerSendTypeEnum[] getSendTypeEnum() {
        return sendTypeEnum;
    }

    /**
     * 根据返回值类名获取, 不支持的返回值返回null
     */
    public static ProducerReturnTypeEnum getByValue(String value) {
        for (ProducerReturnTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
