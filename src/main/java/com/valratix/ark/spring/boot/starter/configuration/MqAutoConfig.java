/*
 * Wires the MQ starter's beans. Interceptor beans found in the context are gathered into one
 * producer interceptor management and one consumer interceptor management. The producer proxy
 * factory and the consumer container each get the matching management through a setter. A local
 * message table DAO is exposed as a plain bean. Because the managements arrive as arguments of the
 * factory and container bean methods, they are already populated when those beans are built.
 */
package com.valratix.ark.spring.boot.starter.configuration;

import com.valratix.ark.spring.boot.starter.core.mq.base.consumer.FsConsumerInterceptor;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsProducerInterceptor;
import com.valratix.ark.spring.boot.starter.core.mq.rocketmq.consumer.DefaultConsumerContainerImpl;
import com.valratix.ark.spring.boot.starter.core.mq.rocketmq.interceptor.DefaultProducerInterceptorManagementImpl;
import com.valratix.ark.spring.boot.starter.core.mq.rocketmq.interceptor.IProducerInterceptorManagement;
import com.valratix.ark.spring.boot.starter.core.mq.rocketmq.interceptor.consumer.DefaultConsumerInterceptorManagementImpl;
import com.valratix.ark.spring.boot.starter.core.mq.rocketmq.interceptor.consumer.IConsumerInterceptorManagement;
import com.valratix.ark.spring.boot.starter.core.mq.rocketmq.producer.DefaultProducerProxyFactoryImpl;
import com.valratix.ark.spring.boot.starter.core.mq.rocketmq.producer.transaction.TransactionMessageDaoImpl;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 
 * MQ配置: 拦截器管理、生产者代理工厂、消费者容器、本地消息表Dao
 */
@Configuration
public class MqAutoConfig {

    /**
     * 按@Order顺序注册所有生产者拦截器
     */
    @Bean
    public IProducerInterceptorManagement producerInterceptorManagement(ObjectProvider<FsProducerInterceptor> interceptors) {
        IProducerInterceptorManagement management = new DefaultProducerInterceptorManagementImpl();
        // orderedStream sorts by Ordered or @Order, and registerInterceptor appends, so hooks run
        // in that sorted order. With no interceptor beans, the management stays empty and sends
        // run without hooks.
        interceptors.orderedStream().forEach(management::registerInterceptor);
        return management;
    }

    /**
     * 按@Order顺序注册所有消费者拦截器
     */
    @Bean
    public IConsumerInterceptorManagement consumerInterceptorManagement(ObjectProvider<FsConsumerInterceptor> interceptors) {
        IConsumerInterceptorManagement management = new DefaultConsumerInterceptorManagementImpl();
        // The same ordering rule applies here: doBeforeConsume and doAfterConsume walk the
        // consumer interceptors in this sorted order.
        interceptors.orderedStream().forEach(management::registerInterceptor);
        return management;
    }

    @Bean
    public DefaultProducerProxyFactoryImpl producerProxyFactory(IProducerInterceptorManagement producerInterceptorManagement) {
        DefaultProducerProxyFactoryImpl producerProxyFactory = new DefaultProducerProxyFactoryImpl();
        producerProxyFactory.setProducerInterceptorManagement(producerInterceptorManagement);
        return producerProxyFactory;
    }

    @Bean
    public DefaultConsumerContainerImpl consumerContainer(IConsumerInterceptorManagement consumerInterceptorManagement) {
        DefaultConsumerContainerImpl consumerContainer = new DefaultConsumerContainerImpl();
        // The container keeps this reference, and DefaultConsumerContainerImpl hands it to each
        // consumer it creates.
        consumerContainer.setConsumerInterceptorManagement(consumerInterceptorManagement);
        return consumerContainer;
    }

    @Bean
    public TransactionMessageDaoImpl transactionMessageDao() {
        return new TransactionMessageDaoImpl();
    }
}
