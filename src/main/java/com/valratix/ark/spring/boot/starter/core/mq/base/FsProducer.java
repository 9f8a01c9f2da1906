package com.valratix.ark.spring.boot.starter.core.mq.base;

import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsSendResult;

/**
 * Producer facade with three send styles. Synchronous calls return an FsSendResult. One-way calls
 * return nothing, so delivery is never confirmed to the caller. Async calls report through
 * FsSendCallback. Only the four-argument send takes a topic and timeout per call; the other
 * overloads take no topic.
 */
public interface FsProducer {

    /**
     * 同步发送消息
     *
     * @param message 消息
     * @return 发送结果
     */
    FsSendResult send(FsMessage message);

    /**
     * 同步发送消息
     *
     * @param body 消息体
     * @param tag  标签
     * @param key  消息唯一键
     * @return 发送结果
     */
    FsSendResult send(String body, String tag, String key);

    /**
     * 同步发送消息
     *
     * @param topic         消息topic
     * @param body          消息体
     * @param tag           标签
     * @param sendTimeoutMs 发送超时时长(毫秒)
     * @return 发送结果
     */
    FsSendResult send(String topic, String body, String tag, long sendTimeoutMs);

    /**
     * 单项发送消息
     * 即不需要服务器响应的消息发送
     * 一般用于可靠性不高的业务
     * 如发送日志
     *
     * @param message 消息
     */
    void sendOneway(FsMessage message);

    /**
     * 单项发送消息
     * 即不需要服务器响应的消息发送
     * 一般用于可靠性不高的业务
     * 如发送日志
     *
     * @param body 消息体
     * @param tag  标签
     * @param key  消息唯一键
     */
    void sendOneway(String body, String tag, String key);

    /**
     * 非事务异步回调消息发送
     *
     * @param message  消息
     * @param callback 消息发送回调
     */
    void sendAsync(FsMessage message, FsSendCallback callback);

    /**
     * 非事务异步回调消息发送
     *
     * @param body     消息体
     * @param tag      标签
     * @param key      消息唯一键
     * @param callback 消息发送回调
     * @return 发送结果
     */
    FsSendResult sendAsync(String body, String tag, String key, FsSendCallback callback);

    /**
     * 非事务异步回调消息发送
     *
     * @param body          消息体
     * @param tag           标签
     * @param key           消息唯一键
     * @param sendTimeoutMs 发送超时时长
     * @param callback      消息发送回调
     * @return 发送结果
     */
    FsSendResult sendAsync(String body, String tag, String key, FsSendCallback callback, long sendTimeoutMs);
}
