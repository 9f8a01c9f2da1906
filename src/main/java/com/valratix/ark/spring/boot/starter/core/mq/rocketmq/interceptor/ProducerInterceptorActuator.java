package com.valratix.ark.spring.boot.starter.core.mq.rocketmq.interceptor;

import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsMessageSendContext;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsSendResult;

/**
 * 执行拦截器
 *
 */
public interface ProducerInterceptorActuator {
    /**
     * 执行Producer拦截器
     */
    public void doBeforeSend(FsMessageSendContext context);

    /**
     * 执行Producer拦截器
     */
    public void doAfterSend(FsMessageSendContext context, FsSendResult sendResult);
}
