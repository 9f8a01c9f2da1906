package com.valratix.ark.spring.boot.starter.enums;

import com.aliyun.openservices.ons.api.Message;
import com.valratix.ark.spring.boot.starter.core.mq.base.FsMessage;

/**
 * 消费者方法支持的参数类型
 *
 */
public enum ConsumerParamTypeEnum {

    /**
     * 阿里云原始消息
     */
    ALIYUN_MESSAGE(Message.class.getName()),

    /**
     * FsMessage
     */
    FS_MESSAGE(FsMessage.class.getName()),

    /**
     * 消息体字符串
     */
    MESSAGE_BODY_STRING(String.class.getName());

    private final String value;

    ConsumerParamTypeEnum(String value) {
        this.value = value;
    }

    /**
     * 根据参数类名获取, 不支持的类型返回null
     */
    public static ConsumerParamTypeEnum getByValue(String value) {
        for (ConsumerParamTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
