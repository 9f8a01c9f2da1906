/*
 * Three ways to publish: send returns a result, sendOneway returns nothing, and sendAsync takes a
 * callback; each accepts a built message or topic, tag and body strings.
 */
package com.valratix.ark.spring.boot.starter.core.mq.base.producer;

import com.valratix.ark.spring.boot.starter.core.mq.base.FsMessage;

public interface FsProducer {

	FsSendResult send(FsMessage msg);
	FsSendResult send(String topic, String tag, String body);
	FsSendResult send(String topic, String tag, String body, long sendTimeoutMillis);

	void sendOneway(FsMessage msg);
	void sendOneway(String topic, String tag, String body);

	void sendAsync(FsMessage msg, FsSendCallback sendCallback);
	/**
	 * Unlike the FsMessage overload, these async forms also return an FsSendResult.
	 */
	FsSendResult sendAsync(String topic, String tag, String body, FsSendCallback sendCallback);
	FsSendResult sendAsync(String topic, String tag, String body, FsSendCallback sendCallback, long timeoutMillis);
}
