package com.valratix.ark.spring.boot.starter.core.mq.base.producer;

/**
 * @Description: 发送消息异常回调
 */
@FunctionalInterface
public interface FsSendErrorCallback {


    /**
     * 向MQ发送消息异常回调
     *
     * @param exceptionHolder     异常持有者
     * @param messageSendContext 消息上下文
     */
    void onException(FsSendExceptionHolder exceptionHolder, FsMessageSendContext messageSendContext);

}
