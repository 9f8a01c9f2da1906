package com.valratix.ark.spring.boot.starter.core.mq.rocketmq.producer.transaction;

import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsMessageSendContext;

import java.sql.Connection;

/**
 * 本地事务消息 Dao
 *
 */
public interface TransactionMessageDao {
    /**
     * 新增本地消息记录
     */
    public void insertTransactionMessage(Connection conn, FsMessageSendContext context);

    /**
     * 更新本地消息记录消息发送状态为成功
     */
    public void updateMsgSendStatusToSuccess(Connection conn, FsMessageSendContext context);
}
