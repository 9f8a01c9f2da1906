package com.valratix.ark.spring.boot.starter.core.mq.rocketmq.interceptor.consumer;

import com.valratix.ark.spring.boot.starter.core.mq.base.FsMessage;
import com.valratix.ark.spring.boot.starter.core.mq.base.consumer.FsConsumerInterceptor;

import java.util.List;

/**
 * Consumer拦截器管理接口
 *
 */
public interface IConsumerInterceptorManagement {
    /**
     * 注册Consumer拦截器
     */
    public void registerInterceptor(FsConsumerInterceptor fsConsumerInterceptor);

    /**
     * 获取所有的Consumer拦截器
     */
    public List<FsConsumerInterceptor> getAllInterceptor();

    /**
     * 执行Consumer拦截器
     */
    public void doBeforeConsume(FsMessage fsMessage);

    /**
     * 执行Consumer拦截器
     */
    public void doAfterConsume(FsMessage fsMessage, boolean isSuccess);
}
