package com.valratix.ark.spring.boot.starter.core.mq.base.producer;

/**
 * @Description: 事务提交回调
 */
@FunctionalInterface
public interface TransactionCommitCallback {

    /**
     * 提交回调提供方法
     */
    boolean commitCallback(FsMessageSendContext context, FsSendResult sendResult);

}
