package com.valratix.ark.spring.boot.starter.core.mq.rocketmq.producer.transaction;

import com.valratix.ark.spring.boot.starter.core.mq.base.FsMessageConvert;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsMessageSendContext;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsSendResult;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.TransactionCommitCallback;

import org.springframework.transaction.support.TransactionSynchronization;

/**
 * 默认实现的事务同步类
 *
 */
public class DefaultTransactionSynchronization implements TransactionSynchronization {

    private FsMessageSendContext fsMessageSendContext;

    // 事务完成回调
    private TransactionCommitCallback transactionCommitCallback;

    public DefaultTransactionSynchronization(FsMessageSendContext context, TransactionCommitCallback transactionCommitCallback) {
        this.fsMessageSendContext = context;
        this.transactionCommitCallback = transactionCommitCallback;
    }

    /**
     * This is called after commit or rollback. Only STATUS_COMMITTED yields a successful result;
     * rollback or an unknown outcome yields a failed one, and the callback receives it in either case. The transaction
     * has already finished, so database work in the callback does not join it.
     */
    @Override
    public void afterCompletion(int status) {
        boolean isSuccess = (STATUS_COMMITTED == status);
        FsSendResult fsSendResult = FsMessageConvert.buildSendResult(this.fsMessageSendContext.getFsMessage(), isSuccess);
        transactionCommitCallback.commitCallback(fsMessageSendContext, fsSendResult);
    }
}
