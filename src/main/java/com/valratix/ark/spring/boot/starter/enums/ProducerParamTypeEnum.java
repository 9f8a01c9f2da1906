package com.valratix.ark.spring.boot.starter.enums;

import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsSendErrorCallback;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsSendSuccessCallback;

import java.util.Arrays;

/**
 * 生产者方法支持的参数列表
 *
 */
public enum ProducerParamTypeEnum {

    /**
     * 仅消息体
     */
    BODY(new Class[]{String.class}, ProducerSendTypeEnum.values()),

    /**
     * 消息体 + 成功回调
     */
    BODY_SUCCESS_CALLBACK(new Class[]{String.class, FsSendSuccessCallback.class}, ProducerSendTypeEnum.ASYNC),

    /**
     * 消息体 + 异常回调
     */
    BODY_ERROR_CALLBACK(new Class[]{String.class, FsSendErrorCallback.class}, ProducerSendTypeEnum.ASYNC),

    /**
     * 消息体 + 成功回调 + 异常回调
     */
    BODY_SUCCESS_ERROR_CALLBACK(new Class[]{String.class, FsSendSuccessCallback.class, FsSendErrorCallback.class},
            ProducerSendTypeEnum.ASYNC);

    private final Class<?>[] paramsClass;

    private final ProducerSendTypeEnum[] sendTypeEnum;

    ProducerParamTypeEnum(Class<?>[] paramsClass, ProducerSendTypeEnum... sendTypeEnum) {
        this.paramsClass = paramsClass;
        this.sendTypeEnum = sendTypeEnum;
    }

    /**
     * 支持的发送方式
     */
    public ProducerSendTypeEnum[] getSendTypeEnum() {
        return sendTypeEnum;
    }

    /**
     * 根据方法参数列表获取, 不支持的参数列表返回null
     */
    public static ProducerParamTypeEnum getByParamsClass(Class<?>[] paramsClass) {
        for (ProducerParamTypeEnum e : values()) {
            if (Arrays.equals(e.paramsClass, paramsClass)) {
                return e;
            }
        }
        return null;
    }
}
