package com.valratix.ark.spring.boot.starter.extend.mq.configlistener;

import com.valratix.ark.spring.boot.starter.core.mq.base.consumer.IValratixConsumer;

import java.lang.reflect.Field;

import lombok.Data;

/**
 * 动态配置key 与消费者配置字段的映射
 **/
@Data
public class MQPropertyModel {

    /**
     * 被更新的消费者配置对象
     */
    private Object target;

    /**
     * 被更新的字段
     */
    private Field field;

    /**
     * 动态配置key
     */
    private String key;

    /**
     * 当前值
     */
    private String value;

    /**
     * 所属消费者
     */
    private IValratixConsumer valratixConsumer;
}
