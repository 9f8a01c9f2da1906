/*
 * Writes and updates rows of the local message table with plain JDBC on the connection the caller
 * passes in, leaving commit and connection lifetime to that caller. insertTransactionMessage
 * stores the message with a scheduled delivery time and copies the generated id back onto the
 * FsMessage. updateMsgSendStatusToSuccess then uses that id to set the row's retry state to
 * success. SQL errors are logged and rethrown as MQProducerException, while failures closing
 * statements are only logged.
 */
package com.valratix.ark.spring.boot.starter.core.mq.rocketmq.producer.transaction;

import com.aliyun.openservices.shade.org.apache.commons.lang3.time.DateFormatUtils;
import com.valratix.ark.spring.boot.starter.core.mq.base.FsMessage;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsMessageSendContext;
import com.valratix.ark.spring.boot.starter.enums.MsgTypeEnum;
import com.valratix.ark.spring.boot.starter.exception.MQProducerException;
import com.valratix.ark.spring.boot.starter.util.StrUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 事务消息 Dao实现
 * <p>
 * 依赖于本地消息表
 *
 */
public class TransactionMessageDaoImpl implements TransactionMessageDao {
    private static final Logger log = LoggerFactory.getLogger(TransactionMessageDaoImpl.class);

    private static final String INSERT_MQ_SQL = "INSERT INTO `tp_lifecircle_mq_retry`(`original_date`, `topic`, `msg_key`, "
            + "`tag`, `content`, `producer_group`, `msg_type`, `start_deliver_time`) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * MySQL returns the last auto-increment id generated on the same connection, so this query
     * must run on conn right after the insert.
     */
    private static final String QUERY_INSERT_ID = "SELECT LAST_INSERT_ID()";

    private static final String UPDATE_MSG_SEND_STATUS = "UPDATE `tp_lifecircle_mq_retry` SET RETRY_STATE = ? WHERE ID = ?";

    /**
     * This value is written to RETRY_STATE by the status update.
     */
    private static final int RETRY_STATE_SUCCESS = 1;

    @Override
    public void insertTransactionMessage(Connection conn, FsMessageSendContext context) {
        PreparedStatement pStatement = null;
        Statement statement = null;
        try {
            FsMessage fsMessage = context.getFsMessage();

            pStatement = conn.prepareStatement(INSERT_MQ_SQL);
            // Today's date as a yyyyMMdd number, formatted in the JVM's default time zone.
            pStatement.setLong(1, Long.parseLong(DateFormatUtils.format(new Date(), "yyyyMMdd")));
            pStatement.setString(2, StrUtil.ifNullDefaultEmpty(fsMessage.getTopic()));
            pStatement.setString(3, StrUtil.ifNullDefaultEmpty(fsMessage.getKey()));
            pStatement.setString(4, StrUtil.ifNullDefaultEmpty(fsMessage.getTag()));
            pStatement.setString(5, StrUtil.ifNullDefaultEmpty(fsMessage.getContent()));
            pStatement.setString(6, StrUtil.ifNullDefaultEmpty(
                    context.getRocketSendMessageMethodModel().getGroupId()));
            pStatement.setInt(7, MsgTypeEnum.TRANSACTION_MESSAGE.getValue());
            String transactionLocalTimeOut = context.getRocketSendMessageMethodModel()
                    .getTransactionMessageMethodModel().getTransactionLocalTimeOut();
            // The timeout string is read as milliseconds added to the current time, so "5000"
            // schedules delivery five seconds after the insert; a non-numeric value throws
            // NumberFormatException, which the SQLException handler does not wrap.
            pStatement.setLong(8, System.currentTimeMillis() + Long.parseLong(transactionLocalTimeOut));
            pStatement.executeUpdate();

            statement = conn.createStatement();
            // This result set is closed together with statement in the finally block.
            ResultSet resultSet = statement.executeQuery(QUERY_INSERT_ID);
            // If the query returns no row, the message id is left unchanged.
            if (resultSet.next()) {
                fsMessage.setTransactionMessageId(resultSet.getString(1));
            }
        } catch (SQLException e) {
            log.error("ark-spring-boot-starter >> 事务消息插入本地消息表失败!context={}", context, e);
            throw new MQProducerException("ark-spring-boot-starter >> 事务消息插入本地消息表失败！", e);
        } finally {
            // Each statement is closed in its own try, so a close failure on one still lets the
            // other close.
            if (pStatement != null) {
                try {
                    pStatement.close();
                } catch (SQLException e) {
                    log.error("ark-spring-boot-starter >> 事务消息pStatement关闭失败！context={}", context, e);
                }
            }

            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    log.error("ark-spring-boot-starter >> 事务消息pStatement关闭失败！context={}", context, e);
                }
            }
        }
    }

    @Override
    public void updateMsgSendStatusToSuccess(Connection conn, FsMessageSendContext context) {
        PreparedStatement pStatement = null;
        try {
            FsMessage fsMessage = context.getFsMessage();

            pStatement = conn.prepareStatement(UPDATE_MSG_SEND_STATUS);
            pStatement.setLong(1, RETRY_STATE_SUCCESS);
            // The id set by insertTransactionMessage is parsed as a long; a missing or non-numeric
            // id throws NumberFormatException, which DefaultTransactionMessageManageImpl catches
            // and reports as false.
            pStatement.setLong(2, Long.parseLong(fsMessage.getTransactionMessageId()));
            // An id that matches no row updates nothing and still returns normally.
            pStatement.executeUpdate();
        } catch (SQLException e) {
            log.error("ark-spring-boot-starter >> 事务消息更新发送状态失败!context={}", context, e);
            throw new MQProducerException("ark-spring-boot-starter >> 事务消息更新发送状态失败！", e);
        } finally {
            if (pStatement != null) {
                try {
                    pStatement.close();
                } catch (SQLException e) {
                    log.error("ark-spring-boot-starter >> 事务消息pStatement关闭失败！context={}", context, e);
                }
            }
        }
    }
}
