/*
 * Ties message sending to the caller's Spring-managed JDBC transaction. sendTransactionMsg writes
 * a row to the local message table on the transaction's own connection and registers a
 * DefaultTransactionSynchronization. As a result, the row commits or rolls back with the business
 * data, and the callback runs once the transaction ends. updateMsgSendStatusToSuccess later marks
 * that row as sent, and isInTransaction tells whether a bound connection exists. All three methods
 * use the same DataSource, which must be the one the transaction manager binds.
 */
package com.valratix.ark.spring.boot.starter.core.mq.rocketmq.producer.transaction;

import com.valratix.ark.spring.boot.starter.core.mq.base.FsMessageConvert;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsMessageSendContext;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsSendResult;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.TransactionCommitCallback;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.TransactionMessageManage;

import java.sql.Connection;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.datasource.ConnectionHolder;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * 默认实现，本地事务消息管理
 * <p>
 * 单例
 *
 */
public class DefaultTransactionMessageManageImpl implements TransactionMessageManage {
    private static final Logger log = LoggerFactory.getLogger(DefaultTransactionMessageManageImpl.class);

    private DataSource dataSource;

    @Autowired
    private TransactionMessageDao transactionMessageDao;

    public DefaultTransactionMessageManageImpl(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Requires a ConnectionHolder bound to dataSource on the current thread, which is what
     * isInTransaction checks; a failed insert throws before the synchronization is registered, so
     * no callback runs for that message.
     */
    @Override
    public FsSendResult sendTransactionMsg(FsMessageSendContext context, TransactionCommitCallback transactionCommitCallback) {
        // 获取spring封装的当前事务连接
        ConnectionHolder conHolder = (ConnectionHolder) TransactionSynchronizationManager.getResource(dataSource);
        Connection conn = conHolder.getConnection();
        // Sets the new row id on the FsMessage, and the later status update reads that id.
        transactionMessageDao.insertTransactionMessage(conn, context);

        TransactionSynchronizationManager
                .registerSynchronization(new DefaultTransactionSynchronization(context, transactionCommitCallback));

        // Success here only means the row was written; nothing is sent to the broker in this
        // method.
        return FsMessageConvert.buildSendResult(context.getFsMessage(), true);
    }

    /**
     * The update runs on the connection bound to the current transaction, or on a fresh one when
     * none is bound (e.g. an async send callback); only a bound connection is committed here.
     * Failures are logged and reported as false, never rethrown.
     */
    @Override
    public boolean updateMsgSendStatusToSuccess(FsMessageSendContext context) {
        Connection conn = null;
        try {
            conn = DataSourceUtils.getConnection(dataSource);
            transactionMessageDao.updateMsgSendStatusToSuccess(conn, context);
            if (DataSourceUtils.isConnectionTransactional(conn, dataSource)) {
                conn.commit();
            }
        } catch (Exception e) {
            log.error("ark-spring-boot-starter >> 更新本地消息表消息发送状态更新失败! message={}", context.getFsMessage(), e);
            return false;
        } finally {
            // A transaction-bound connection is left open for its transaction, any other
            // connection is closed, and a null conn, left when getConnection failed, is ignored.
            DataSourceUtils.releaseConnection(conn, dataSource);
        }

        return true;
    }

    /**
     * Both checks are needed because registerSynchronization throws IllegalStateException when
     * synchronization is not active, even if a transaction is.
     */
    @Override
    public boolean isInTransaction() {
        // 事务
        if (TransactionSynchronizationManager.isActualTransactionActive()
                && TransactionSynchronizationManager.isSynchronizationActive()) {
            // 获取spring封装的当前事务连接
            ConnectionHolder conHolder = (ConnectionHolder) TransactionSynchronizationManager.getResource(dataSource);
            // 保证connection不为null
            if (conHolder == null) {
                return false;
            }
            Connection conn = conHolder.getConnection();
            if (conn != null) {
                return true;
            }
        }

        return false;
    }
}
