/*
 * Single hook for setting up a consumer container, with no arguments or result.
 */
package com.valratix.ark.spring.boot.starter.core.mq.base.consumer;

public interface IConsumerContainer {

	void initConsumerContainer();
}
