/*
 * Spring factory bean that turns one producer interface into an instance built by the injected
 * IProducerProxyFactory; the container exposes that object, typed as the interface, under this
 * bean's name.
 */
package com.valratix.ark.spring.boot.starter.core.mq.rocketmq.producer;

import com.valratix.ark.spring.boot.starter.core.mq.base.producer.IProducerProxyFactory;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 生产者工厂
 *
 * @param <T> producer接口{@link RocketProducerService}
 */

public class RocketProducerFactoryBean<T> implements FactoryBean<T> {

    @Autowired
    private IProducerProxyFactory producerProxyFactory;

    private Class<T> producerInterface;

    public RocketProducerFactoryBean() {
    }

    public RocketProducerFactoryBean(Class<T> producerInterface) {
        this.producerInterface = producerInterface;
    }

    /**
     * Each call asks the proxy factory again; isSingleton returning true lets Spring cache the
     * first result.
     */
    @Override
    public T getObject() throws Exception {
        T instance = producerProxyFactory.bulidRocketProducerProxy(producerInterface);
        return instance;
    }

    @Override
    public Class<?> getObjectType() {
        return this.producerInterface;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

}
