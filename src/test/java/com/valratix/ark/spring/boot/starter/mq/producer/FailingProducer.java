/*
 * Gives tests a pair of methods for each of the sync and one-way send modes, one with
 * sendErrorThrowEx set to true and one left at the default, so the two failure paths can be
 * compared; an async method takes both callbacks. The name server comes from test.dead-namesrv.
 * The 2000 ms send timeout limits how long each sync attempt can block.
 */
package com.valratix.ark.spring.boot.starter.mq.producer;

import com.valratix.ark.spring.boot.starter.annotation.mq.RocketMessage;
import com.valratix.ark.spring.boot.starter.annotation.mq.RocketProducer;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsSendErrorCallback;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsSendResult;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsSendSuccessCallback;
import com.valratix.ark.spring.boot.starter.enums.ProducerSendTypeEnum;

/**
 * Its name server is a loopback port where nothing listens, so every send fails.
 */
@RocketProducer(groupId = "GID_ark_failing", namesrvAddr = "${test.dead-namesrv}", sendMsgTimeoutMillis = "2000")
public interface FailingProducer {

    /**
     * Same as send, except that sendErrorThrowEx is true.
     */
    @RocketMessage(topic = "${test.topic}", tag = "sync", sendErrorThrowEx = true)
    FsSendResult sendOrThrow(String body);

    @RocketMessage(topic = "${test.topic}", tag = "sync")
    FsSendResult send(String body);

    /**
     * The one-way counterpart of sendOrThrow; sendOneway below leaves the flag at its default.
     */
    @RocketMessage(topic = "${test.topic}", tag = "oneway", sendType = ProducerSendTypeEnum.ONEWAY, sendErrorThrowEx = true)
    void sendOnewayOrThrow(String body);

    @RocketMessage(topic = "${test.topic}", tag = "oneway", sendType = ProducerSendTypeEnum.ONEWAY)
    void sendOneway(String body);

    /**
     * Takes an error callback alongside the success callback.
     */
    @RocketMessage(topic = "${test.topic}", tag = "async", sendType = ProducerSendTypeEnum.ASYNC)
    void sendAsync(String body, FsSendSuccessCallback successCallback, FsSendErrorCallback errorCallback);
}
