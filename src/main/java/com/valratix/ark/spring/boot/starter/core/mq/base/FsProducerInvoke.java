package com.valratix.ark.spring.boot.starter.core.mq.base;

import com.valratix.ark.spring.boot.starter.core.mq.rocketmq.producer.RocketSendMessageMethodModel;

/**
 * 生产者调用层
 */
public interface FsProducerInvoke {

    /**
     * 生产者发送消息
     * @param producer              生产者实例
     * @param sendMessageMethodModel    生产者模型
     * @param args                  入参
     * @return 发送结果
     */
    FsSendResult sendMessage(IValratixProducer producer, RocketSendMessageMethodModel sendMessageMethodModel, Object[] args);

    /**
     * 生产者异步发送
     * @param producer              生产者实例
     * @param sendMessageMethodModel    生产者模型
     * @param args                  入参
     */
    void asyncSendMessage(IValratixProducer producer, RocketSendMessageMethodModel sendMessageMethodModel, Object[] args);

    /**
     * 单项发送消息
     * @param producer              生产者实例
     * @param sendMessageMethodModel    生产者模型
     * @param args                  入参
     */
    void oneWaySendMessage(IValratixProducer producer, RocketSendMessageMethodModel sendMessageMethodModel, Object[] args);

}
