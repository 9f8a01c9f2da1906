package com.valratix.ark.spring.boot.starter.core.mq.base.producer;

import com.valratix.ark.spring.boot.starter.core.mq.rocketmq.producer.RocketSendMessageMethodModel;
import lombok.Data;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * 生产者模型
 *
 */
@Data
public class FsProducerModel {

    /**
     * mq的接口类
     */
    private Class producerClass;
    /**
     * mq的groupId
     */
    private String groupId;
    /**
     * mq的msgKey存储的前缀
     */
    private String msgKeyPrefix;
    /**
     * mq的发送消息超时时间
     */
    private String sendMsgTimeoutMillis;
    /**
     * mq的nameserver地址
     */
    private String namesrvAddr;
    /**
     * mq的消息编码
     */
    private String charsetName;
    /**
     * 云消息key
     */
    private String accessKey;
    /**
     * 云消息密钥
     */
    private String secretKey;
    /**
     * 备用云消息key
     */
    private String originalAccessKey;
    /**
     * 备用云消息密钥
     */
    private String originalSecretKey;
    /**
     * 备用消息超时时间
     */
    private String originalSendMsgTimeoutMillis;

    /**
     * 发送消息方法模型
     */
    private Map<Method, RocketSendMessageMethodModel> sendMessageMethodModelMap;


}
