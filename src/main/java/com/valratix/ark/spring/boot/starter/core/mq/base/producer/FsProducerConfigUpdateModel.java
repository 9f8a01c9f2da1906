package com.valratix.ark.spring.boot.starter.core.mq.base.producer;

import lombok.Data;

import java.lang.reflect.Field;

/**
 * 生产者配置更新模型: 动态配置key 对应的模型字段与生产者Handler
 *
 */
@Data
public class FsProducerConfigUpdateModel {

    /**
     * 动态配置key
     */
    private String key;

    /**
     * 被更新的对象
     */
    private Object target;

    /**
     * 被更新的字段
     */
    private Field field;

    /**
     * 配置变更后负责重启的Handler
     */
    private IProducerConfigUpdateHandler configUpdateHandler;
}
