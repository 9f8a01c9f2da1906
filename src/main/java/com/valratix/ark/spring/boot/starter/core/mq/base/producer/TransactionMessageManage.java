package com.valratix.ark.spring.boot.starter.core.mq.base.producer;

/**
 * 事务消息管理
 *
 */
public interface TransactionMessageManage {

    /**
     * 发送事务消息
     *
     * @param context        事务消息上下文
     * @param commitCallback 业务回调
     * @return 发送结果
     */
    FsSendResult sendTransactionMsg(FsMessageSendContext context, TransactionCommitCallback commitCallback);

    /**
     * 更新消息的变为成功
     *
     * @param messageSendContext 消息上下文
     * @return 操作结果
     */
    boolean updateMsgSendStatusToSuccess(FsMessageSendContext messageSendContext);


    /**
     * 是不是被 Spring Transaction 管理的事务的业务方法
     */
    boolean isInTransaction();

}
