package com.valratix.ark.spring.boot.starter.enums;

import com.aliyun.openservices.ons.api.Action;

/**
 * 消费者方法支持的返回值类型
 *
 */
public enum ConsumerReturnTypeEnum {

    /**
     * 无返回值, 通过异常控制重新消费
     */
    VOID("void"),

    /**
     * 阿里云的Action
     */
    ALIYUN_ACTION(Action.class.getName()),

    /**
     * boolean, false表示重新消费
     */
    BOOLEAN("boolean");

    private final String value;

    ConsumerReturnTypeEnum(String value) {
        this.value = value;
    }

    /**
     * 根据返回值类名获取, 不支持的类型返回null
     */
    public static ConsumerReturnTypeEnum getByValue(String value) {
        for (ConsumerReturnTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
