package com.valratix.ark.spring.boot.starter.core.mq.base;

/**
 * 生产者代理工厂
 *
 */
public interface IProducerProxyFactory {

    /**
     * 创建rocketmq的生产者代理
     * @param proxyClass 代理接口
     * @param <T> 代理接口类型
     * @return 生产者代理对象
     */
    <T> T bulidRocketProducerProxy(Class<T> proxyClass);
}
