/*
 * Declares one producer method for each send style the tests use: sync with a key prefix, one-way,
 * async through RocketMessageAsync with a success callback, and a sync send with delayTime "3000".
 * Every method sends to the topic in test.topic under its own tag, so a consumer can tell the
 * styles apart.
 */
package com.valratix.ark.spring.boot.starter.mq.producer;

import com.valratix.ark.spring.boot.starter.annotation.mq.RocketMessage;
import com.valratix.ark.spring.boot.starter.annotation.mq.RocketMessageAsync;
import com.valratix.ark.spring.boot.starter.annotation.mq.RocketProducer;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsSendResult;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsSendSuccessCallback;
import com.valratix.ark.spring.boot.starter.enums.ProducerSendTypeEnum;

@RocketProducer(groupId = "GID_ark_producer")
public interface TestProducer {

    /**
     * msgKeyPrefix comes from test.key-prefix, so the context must define that property as well as
     * test.topic.
     */
    @RocketMessage(topic = "${test.topic}", tag = "sync", msgKeyPrefix = "${test.key-prefix}")
    FsSendResult sendSync(String body);

    @RocketMessage(topic = "${test.topic}", tag = "oneway", sendType = ProducerSendTypeEnum.ONEWAY)
    void sendOneway(String body);

    @RocketMessageAsync(topic = "${test.topic}", tag = "async")
    void sendAsync(String body, FsSendSuccessCallback successCallback);

    @RocketMessage(topic = "${test.topic}", tag = "delay", delayTime = "3000")
    FsSendResult sendDelayed(String body);

    /**
     * Declared void and gives no sendType.
     */
    @RocketMessage(topic = "${test.topic}", tag = "shape")
    void sendShape(String body);
}
