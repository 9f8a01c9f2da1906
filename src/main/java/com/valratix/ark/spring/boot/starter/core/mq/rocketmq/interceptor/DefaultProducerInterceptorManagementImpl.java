/*
 * Keeps producer interceptors in a list and acts as its own actuator. The management handed to the
 * proxy factory and the actuator used by producers therefore share one list, and hooks run in list
 * order.
 */
package com.valratix.ark.spring.boot.starter.core.mq.rocketmq.interceptor;

import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsMessageSendContext;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsProducerInterceptor;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsSendResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 默认Producer拦截器管理, 按注册顺序执行拦截器
 *
 */
public class DefaultProducerInterceptorManagementImpl implements IProducerInterceptorManagement, ProducerInterceptorActuator {

    /**
     * Copy-on-write: each forEach walks a snapshot, so a registration made during a send applies
     * from the next send.
     */
    private final List<FsProducerInterceptor> interceptorList = new CopyOnWriteArrayList<>();

    @Override
    public void registerInterceptor(FsProducerInterceptor fsProducerInterceptor) {
        interceptorList.add(fsProducerInterceptor);
    }

    @Override
    public List<FsProducerInterceptor> getAllInterceptor() {
        return interceptorList;
    }

    @Override
    public ProducerInterceptorActuator getProducerInterceptorActuator() {
        return this;
    }

    @Override
    public void doBeforeSend(FsMessageSendContext context) {
        // An exception from one interceptor stops the remaining ones and propagates to the sender.
        interceptorList.forEach(interceptor -> interceptor.beforeSend(context));
    }

    @Override
    public void doAfterSend(FsMessageSendContext context, FsSendResult sendResult) {
        interceptorList.forEach(interceptor -> interceptor.afterSend(context, sendResult));
    }
}
