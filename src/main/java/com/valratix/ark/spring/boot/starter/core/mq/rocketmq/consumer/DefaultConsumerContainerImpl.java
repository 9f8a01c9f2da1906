/*
 * Supplies the container's factory hook: each consumer model becomes an Aliyun ONS consumer that
 * shares the container's consumer interceptor management.
 */
package com.valratix.ark.spring.boot.starter.core.mq.rocketmq.consumer;

import com.valratix.ark.spring.boot.starter.core.mq.base.consumer.FsConsumerModel;
import com.valratix.ark.spring.boot.starter.core.mq.base.consumer.IValratixConsumer;

/**
 * 默认消费者容器, 其实现是阿里云消息服务
 */
public class DefaultConsumerContainerImpl extends AbstractConsumerContainer {

	@Override
	protected IValratixConsumer doCreateIValratixConsumer(FsConsumerModel fsConsumerModel) {
		return new AliyunValratixConsumerImpl(fsConsumerModel, consumerInterceptorManagement);
	}
}
