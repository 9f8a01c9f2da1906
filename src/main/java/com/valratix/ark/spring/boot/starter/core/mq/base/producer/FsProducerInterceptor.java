/*
 * Hooks around a send: before it with the context, after it with the result.
 */
package com.valratix.ark.spring.boot.starter.core.mq.base.producer;

public interface FsProducerInterceptor {

	void beforeSend(FsMessageSendContext fsMessageSendContext);

	void afterSend(FsMessageSendContext fsMessageSendContext, FsSendResult sendResult);
}
