/*
 * Keeps consumer interceptors in registration order and calls each one's before and after hooks in
 * that order. Duplicates are not filtered, so registering one interceptor twice runs it twice.
 */
package com.valratix.ark.spring.boot.starter.core.mq.rocketmq.interceptor.consumer;

import com.valratix.ark.spring.boot.starter.core.mq.base.FsMessage;
import com.valratix.ark.spring.boot.starter.core.mq.base.consumer.FsConsumerInterceptor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 默认Consumer拦截器管理, 按注册顺序执行拦截器
 *
 */
public class DefaultConsumerInterceptorManagementImpl implements IConsumerInterceptorManagement {

    private final List<FsConsumerInterceptor> interceptorList = new CopyOnWriteArrayList<>();

    @Override
    public void registerInterceptor(FsConsumerInterceptor fsConsumerInterceptor) {
        interceptorList.add(fsConsumerInterceptor);
    }

    @Override
    public List<FsConsumerInterceptor> getAllInterceptor() {
        // Returns the live list, so adding to it changes which interceptors run.
        return interceptorList;
    }

    @Override
    public void doBeforeConsume(FsMessage fsMessage) {
        interceptorList.forEach(interceptor -> interceptor.beforeConsume(fsMessage));
    }

    @Override
    public void doAfterConsume(FsMessage fsMessage, boolean isSuccess) {
        // Every interceptor gets the same flag, and a throwing interceptor skips those after it.
        interceptorList.forEach(interceptor -> interceptor.afterConsume(fsMessage, isSuccess));
    }
}
