package com.valratix.ark.spring.boot.starter.core.mq.base.producer;

/**
 * @Description: 异步发送回调标记
 */
@FunctionalInterface
public interface FsSendCallback {

    /**
     * 回调
     *
     */
    void callback(FsSendResult result);


}
