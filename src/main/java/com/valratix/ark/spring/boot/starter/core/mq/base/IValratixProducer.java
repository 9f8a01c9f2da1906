package com.valratix.ark.spring.boot.starter.core.mq.base;

/**
 * 生产者
 *
 */
public interface IValratixProducer {

    /**
     * 启动生产者
     */
    void start();

    /**
     * 关闭生产者
     */
    void shutdown();

    /**
     * 同步发送消息
     *
     * @param message    消息体
     * @return 发送结果
     */
    FsSendResult send(FsMessage message);

    /**
     * 单向发送消息
     * 一般用于日志等无可靠性要求的发送
     *
     * @param message 消息
     */
    void sendOneway(FsMessage message);

    /**
     * 异步失败和成功都需要回调
     * @param message           消息
     * @param successCallback   消息发送成功回调
     * @param errorCallback     消息发送异常回调
     */
    void sendAsync(FsMessage message, FsSendSuccessCallback successCallback, FsSendErrorCallback errorCallback);

    /**
     * 异步发送消息, 只处理成功回调
     * @param message           消息
     * @param successCallback   消息发送成功回调
     */
    void sendAsync(FsMessage message, FsSendSuccessCallback successCallback);

    /**
     * 异步发送消息, 只处理消息发送失败回调
     * @param message           消息
     * @param errorCallback     消息发送异常回调
     */
    void sendAsync(FsMessage message, FsSendErrorCallback errorCallback);
}
