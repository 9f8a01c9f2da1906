package com.valratix.ark.spring.boot.starter.core.mq.base.producer;

/**
 * @Description: 发送消息成功回调
 */
@FunctionalInterface
public interface FsSendSuccessCallback {


    /**
     * 向mq成功发送消息回调
     *
     * @param sendResult  快速发送结果
     * @param messageSendContext 消息上下文
     */
    void onSuccess(FsSendResult sendResult, FsMessageSendContext messageSendContext);


}
