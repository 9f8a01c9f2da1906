/*
 * Holds what is needed to call one listener: the bean name and instance, the reflected method, and
 * its parameter and return kinds.
 */
package com.valratix.ark.spring.boot.starter.core.mq.base.consumer;

import com.valratix.ark.spring.boot.starter.enums.ConsumerParamTypeEnum;
import com.valratix.ark.spring.boot.starter.enums.ConsumerReturnTypeEnum;
import lombok.Data;

import java.lang.reflect.Method;

@Data
public class FsConsumerModel {
	private String beanName;
	private Object target;
	private Method listenerMethod;
	private ConsumerParamTypeEnum paramTypeEnum;
	private ConsumerReturnTypeEnum returnTypeEnum;
	/**
	 * Kept apart from consumerConfigKey below, even though that field's type extends this one.
	 */
	private FsConsumerModelProperties consumerProperties;

	private FsConsumerConfigKey consumerConfigKey;
}
