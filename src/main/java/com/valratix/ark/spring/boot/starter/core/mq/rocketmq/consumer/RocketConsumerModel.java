/*
 * Describes one message listener: the bean that owns it, the Method to call, how its parameter and
 * return types are classified, and its consumer settings.
 */
package com.valratix.ark.spring.boot.starter.core.mq.rocketmq.consumer;

import com.valratix.ark.spring.boot.starter.core.mq.base.consumer.FsConsumerModelProperties;
import com.valratix.ark.spring.boot.starter.enums.ConsumerParamTypeEnum;
import com.valratix.ark.spring.boot.starter.enums.ConsumerReturnTypeEnum;
import lombok.Data;

import java.lang.reflect.Method;

@Data
public class RocketConsumerModel {

    /**
     * 用于标识当前消费者, bean名称
     */
    private String beanName;

    /**
     * 消费者对象
     */
    private Object target;

    /**
     * consumer的方法对象
     */
    private Method listenerMethod;

    /**
     * 参数类型
     */
    private ConsumerParamTypeEnum paramTypeEnum;

    /**
     * 方法返回类型
     */
    private ConsumerReturnTypeEnum returnTypeEnum;

    /**
     * 消费者配置
     */
    private FsConsumerModelProperties consumerProperties;


}
