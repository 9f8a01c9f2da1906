/*
 * Declares an interface marked as a producer, with one method annotated for asynchronous sending
 * of a string argument; the interface holds no code of its own.
 */
package com.valratix.ark.spring.boot.starter.exception;

import com.valratix.ark.spring.boot.starter.annotation.mq.RocketMessageAsync;
import com.valratix.ark.spring.boot.starter.annotation.mq.RocketProducer;

@RocketProducer(groupId = "{xxxx.xxx.xxx}")
public interface TestProdeucer {

    @RocketMessageAsync(topic = "xxxxx.xxx}", tag = "33333")
    void msgB(String json);

}
