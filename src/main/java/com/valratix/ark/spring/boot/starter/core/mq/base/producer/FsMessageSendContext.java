/*
 * Bundles everything about one outgoing send so interceptors receive it as a single argument: the
 * message, the send-method model it came from, success and error callbacks, and the send and
 * producer kinds.
 */
package com.valratix.ark.spring.boot.starter.core.mq.base.producer;

import com.valratix.ark.spring.boot.starter.core.mq.base.FsMessage;
import com.valratix.ark.spring.boot.starter.core.mq.rocketmq.producer.RocketSendMessageMethodModel;
import com.valratix.ark.spring.boot.starter.enums.ProducerSendTypeEnum;
import com.valratix.ark.spring.boot.starter.enums.ProducerTypeEnum;
import lombok.Data;

@Data
public class FsMessageSendContext {

	private FsMessage fsMessage;
	private RocketSendMessageMethodModel rocketSendMessageMethodModel;
	private FsSendSuccessCallback successCallback;
	private FsSendErrorCallback errorCallback;
	private ProducerSendTypeEnum producerSendTypeEnum;
	private ProducerTypeEnum producerTypeEnum;
}
