/*
 * Callback that receives the result of a non-transactional asynchronous send; as a functional
 * interface it can be a lambda.
 */
package com.valratix.ark.spring.boot.starter.core.mq.base;

import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsSendResult;

@FunctionalInterface
public interface FsSendCallback {

    /**
     * 非事务异步发送消息回调
     *
     * @param sendResult 消息发送结果
     */
    void callback(FsSendResult sendResult);
}
