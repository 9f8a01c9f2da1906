package com.valratix.ark.spring.boot.starter.mq.producer;

import com.valratix.ark.spring.boot.starter.annotation.mq.RocketMessage;
import com.valratix.ark.spring.boot.starter.annotation.mq.RocketProducer;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsSendResult;

/**
 * Its group is the GROUP_ID of a ProducerBean declared in the context.
 */
@RocketProducer(groupId = "GID_ark_reuse")
public interface ReuseProducer {

    @RocketMessage(topic = "${test.topic}", tag = "sync")
    FsSendResult send(String body);
}
