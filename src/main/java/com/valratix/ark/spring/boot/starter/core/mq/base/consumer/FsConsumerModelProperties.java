/*
 * Holds one consumer's connection and subscription settings as strings, which the consumer copies
 * straight into the client Properties and subscription when it builds a ConsumerBean.
 */
package com.valratix.ark.spring.boot.starter.core.mq.base.consumer;

import lombok.Data;

/**
 * 消费者配置, 字段均为字符串, 可被动态配置直接改写
 */
@Data
public class FsConsumerModelProperties {

	private String groupId;

	private String topic;

	private String tags;

	private String consumeTimeout;

	private String maxReconsumeTimes;

	private String consumeThreadNums;

	private String charsetName;

	private String accessKey;

	private String secretKey;

	private String namesrvAddr;
}
