/*
 * Callback given an exception context when sending a message fails.
 */
package com.valratix.ark.spring.boot.starter.core.mq.base;

/**
 * 消息发送错误回调
 */
@FunctionalInterface
public interface FsSendErrorCallback {

    void onException(FsSendExceptionContext context);
}
