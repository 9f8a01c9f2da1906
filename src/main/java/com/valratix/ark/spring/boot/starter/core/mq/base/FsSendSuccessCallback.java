package com.valratix.ark.spring.boot.starter.core.mq.base;

import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsSendResult;

/**
 * 用于消息发送成功回调
 */
@FunctionalInterface
public interface FsSendSuccessCallback {

    /**
     * 消息发送成功后回调, 带上发送结果
     *
     * @param result 消息发送结果
     */
    void onSuccess(FsSendResult result);
}
