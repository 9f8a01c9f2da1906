/*
 * Callback for one message, returning a boolean consume outcome.
 */
package com.valratix.ark.spring.boot.starter.core.mq.base.consumer;

import com.valratix.ark.spring.boot.starter.core.mq.base.FsMessage;

public interface FsMessageListener {
	boolean consume(FsMessage msg);
}
