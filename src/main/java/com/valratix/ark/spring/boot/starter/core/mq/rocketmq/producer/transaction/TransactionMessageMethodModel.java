package com.valratix.ark.spring.boot.starter.core.mq.rocketmq.producer.transaction;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * 发送消息时，携带的事务信息
 *
 */
@Getter
@ToString
@Builder
public class TransactionMessageMethodModel {
    // 本地事务超时时间
    private String transactionLocalTimeOut;
}
