/*
 * Turns a send method's model and its call arguments into what a send needs: the message plus
 * success and error callbacks, whose types match FsMessageSendContext's fields.
 */
package com.valratix.ark.spring.boot.starter.core.mq.base.producer;

import com.valratix.ark.spring.boot.starter.core.mq.base.FsMessage;
import com.valratix.ark.spring.boot.starter.core.mq.rocketmq.producer.RocketSendMessageMethodModel;

public interface FsProducerInvoke {

	FsMessage buildFsMessage(RocketSendMessageMethodModel rocketSendMessageMethodModel, Object[] args);

	FsSendSuccessCallback buildFsSendSuccessCallback(RocketSendMessageMethodModel rocketSendMessageMethodModel, Object[] args);

	FsSendErrorCallback buildFsSendErrorCallback(RocketSendMessageMethodModel rocketSendMessageMethodModel, Object[] args);
}
