package com.valratix.ark.spring.boot.starter.core.mq.rocketmq.producer;

/**
 * RocketProducer通用接口类型
 *
 */
public interface RocketProducerService {
}
