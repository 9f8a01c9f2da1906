/*
 * Adds interceptors and local transaction messages to the simple producer. Overriding the
 * beforeSend and afterSend hooks makes every inherited send path (synchronous, one-way and async)
 * run the producer interceptors. send with a context goes through TransactionMessageManage when a
 * transaction is active.
 */
package com.valratix.ark.spring.boot.starter.core.mq.rocketmq.producer;

import com.aliyun.openservices.ons.api.bean.ProducerBean;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsMessageSendContext;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsSendResult;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.TransactionMessageManage;
import com.valratix.ark.spring.boot.starter.core.mq.rocketmq.interceptor.ProducerInterceptorActuator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 阿里云消息服务生产者: 每次发送前后执行拦截器, 支持本地事务消息
 */
public class AliyunValratixProducerImpl extends SimpleValratixProducerImpl {
    private static final Logger log = LoggerFactory.getLogger(AliyunValratixProducerImpl.class);

    private final ProducerInterceptorActuator producerInterceptorActuator;

    /**
     * May be null; then send with a context always behaves as a plain synchronous send.
     */
    private final TransactionMessageManage transactionMessageManage;

    public AliyunValratixProducerImpl(ProducerBean producerBean, String charsetName,
                                      ProducerInterceptorActuator producerInterceptorActuator,
                                      TransactionMessageManage transactionMessageManage) {
        super(producerBean, charsetName);
        this.producerInterceptorActuator = producerInterceptorActuator;
        this.transactionMessageManage = transactionMessageManage;
    }

    /**
     * 在Spring事务中: 写入本地消息表, 事务提交后发送消息并更新发送状态; 回滚则不发送。
     * 不在事务中: 按普通同步消息发送
     */
    @Override
    public FsSendResult send(FsMessageSendContext context) {
        if (transactionMessageManage == null || !transactionMessageManage.isInTransaction()) {
            // The inherited send still runs the interceptor hooks through the overrides below.
            return send(context.getFsMessage());
        }
        return transactionMessageManage.sendTransactionMsg(context, (sendContext, transactionResult) -> {
            // Without a successful transaction result, nothing is sent and the callback returns
            // false.
            if (!transactionResult.isSuccess()) {
                log.info("ark-spring-boot-starter >> 本地事务未提交, 事务消息不发送 >> key={}", sendContext.getFsMessage().getKey());
                return false;
            }
            FsSendResult sendResult = send(sendContext.getFsMessage());
            // && short-circuits: the message table is updated only after a successful send, and a
            // failed send yields false without touching it.
            return sendResult.isSuccess() && transactionMessageManage.updateMsgSendStatusToSuccess(sendContext);
        });
    }

    @Override
    protected void beforeSend(FsMessageSendContext context) {
        // Shared by the sync, one-way and async paths of the parent class.
        producerInterceptorActuator.doBeforeSend(context);
    }

    @Override
    protected void afterSend(FsMessageSendContext context, FsSendResult sendResult) {
        producerInterceptorActuator.doAfterSend(context, sendResult);
    }
}
