package com.valratix.ark.spring.boot.starter.core.mq.base.producer;

import com.valratix.ark.spring.boot.starter.core.mq.base.FsMessage;

/**
 * @Description: 消息发送接口类
 */
public interface IValratixProducer {

	/**
	 * Starts the producer before any of the send methods below are used; pairs with shutdown.
	 */
	void start();

	/**
	 * Stops the producer started by start; this interface has no other lifecycle method.
	 */
	void shutdown();

	/**
	 * 发送消息 默认使用同步模式
	 */
	FsSendResult send(FsMessage msg);

	/**
	 * 发送单程消息，没有返回值
	 */
	void sendOneway(FsMessage msg);

	/**
	 * 发送异步消息
	 *
	 * @param fsMessage           FsMessage
	 * @param successCallback 成功回调
	 * @param errorCallback   异常回调
	 */
	void sendAsync(FsMessage fsMessage, FsSendSuccessCallback successCallback, FsSendErrorCallback errorCallback);

	/**
	 * 发送异步消息
	 *
	 * @param fsMessage           FsMessage
	 * @param successCallback 成功回调
	 */
	void sendAsync(FsMessage fsMessage, FsSendSuccessCallback successCallback);

	/**
	 * 发送异步消息
	 *
	 * @param fsMessage 发送消息的上下文
	 * @param errorCallback 异常回调
	 */
	void sendAsync(FsMessage fsMessage, FsSendErrorCallback errorCallback);

	/**
	 * 发送事务消息
	 * 1.本地事务+发送消息与MQ事务
	 *
	 * @param context         消息上下文
	 */
	FsSendResult send(FsMessageSendContext context);


}
