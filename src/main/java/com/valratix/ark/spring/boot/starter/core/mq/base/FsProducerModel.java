/*
 * Holds one producer interface's settings: group, timeout, name server address, charset and
 * credentials, plus a model of how each of its methods sends.
 */
package com.valratix.ark.spring.boot.starter.core.mq.base;

import com.valratix.ark.spring.boot.starter.core.mq.rocketmq.producer.RocketSendMessageMethodModel;
import lombok.Data;

import java.lang.reflect.Method;
import java.util.Map;

@Data
public class FsProducerModel {

    /**
     * 生产者接口类
     */
    private Class producerClass;

    private String groupId;

    /**
     * Send timeout in milliseconds, stored as a String rather than a number.
     */
    private String sendMsgTimeoutMillis;

    private String namesrvAddr;

    private String charsetName;

    private String accessKey;

    private String secretKey;

    /**
     * 生产者发送消息方法模型集合
     * key: 方法对象
     * value: 方法信息
     */
    private Map<Method, RocketSendMessageMethodModel> sendMessageMethodModelMap;

}
