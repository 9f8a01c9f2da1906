/*
 * Lifecycle of one consumer: start, shut down or restart it, subscribe a listener to a topic and
 * tag, set its properties, read its model.
 */
package com.valratix.ark.spring.boot.starter.core.mq.base.consumer;

public interface IValratixConsumer {

	void start();

	void shutdown();

	void restart();

	void subscribe(String topic, String tag, FsMessageListener fsMessageListener);

	void setFsConsumerModelProperties(FsConsumerModelProperties fsConsumerModelProperties);

	FsConsumerModel getConsumerModel();

}
