package com.valratix.ark.spring.boot.starter.core.mq.rocketmq.interceptor;

import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsProducerInterceptor;

import java.util.List;

/**
 * Producer拦截器管理接口
 *
 */
public interface IProducerInterceptorManagement {
    /**
     * 注册Producer拦截器
     */
    public void registerInterceptor(FsProducerInterceptor fsProducerInterceptor);

    /**
     * 获取所有的Producer拦截器
     */
    public List<FsProducerInterceptor> getAllInterceptor();

    /**
     * 获取执行拦截器执行器
     */
    public ProducerInterceptorActuator getProducerInterceptorActuator();
}
