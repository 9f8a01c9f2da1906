/*
 * Describes one producer interface method and is read by the proxy handler on each call. It is
 * built through the Lombok builder and has getters but no setters.
 */
package com.valratix.ark.spring.boot.starter.core.mq.rocketmq.producer;

import com.valratix.ark.spring.boot.starter.core.mq.rocketmq.producer.transaction.TransactionMessageMethodModel;
import com.valratix.ark.spring.boot.starter.enums.ProducerParamTypeEnum;
import com.valratix.ark.spring.boot.starter.enums.ProducerReturnTypeEnum;
import com.valratix.ark.spring.boot.starter.enums.ProducerSendTypeEnum;
import com.valratix.ark.spring.boot.starter.enums.ProducerTypeEnum;

import java.lang.reflect.Method;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * 生产者发送消息方法模型
 *
 */
@Getter
@ToString
@Builder
public class RocketSendMessageMethodModel {
    private String groupId;
    private String topic;
    private String tag;
    private String msgKeyPrefix;
    // 延迟时间(毫秒)
    private String delayTime;
    /**
     * When true, a failed send raises MQProducerException from the proxy instead of being
     * swallowed or only returned.
     */
    private boolean sendErrorThrowEx;
    /**
     * Selects the ONEWAY, ASYNC or synchronous path in the proxy handler.
     */
    private ProducerSendTypeEnum sendTypeEnum;
    private Method interfaceMethod;
    private ProducerParamTypeEnum paramTypeEnum;
    private ProducerReturnTypeEnum returnTypeEnum;
    private ProducerTypeEnum producerTypeEnum;
    private TransactionMessageMethodModel transactionMessageMethodModel;
}
