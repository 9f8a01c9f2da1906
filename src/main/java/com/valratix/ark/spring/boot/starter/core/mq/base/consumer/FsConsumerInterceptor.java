/*
 * Hooks called around consuming one message: before it, and after it with whether consumption
 * succeeded.
 */
package com.valratix.ark.spring.boot.starter.core.mq.base.consumer;

import com.valratix.ark.spring.boot.starter.core.mq.base.FsMessage;

public interface FsConsumerInterceptor {
    /**
     * 消费前置
     *
     * @param fsMessage
     */
    void beforeConsume(FsMessage fsMessage);

    /**
     * 消费后置
     *
     * @param fsMessage
     */
    void afterConsume(FsMessage fsMessage, boolean success);
}
