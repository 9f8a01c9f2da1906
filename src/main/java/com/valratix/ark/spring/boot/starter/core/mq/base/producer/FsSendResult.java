package com.valratix.ark.spring.boot.starter.core.mq.base.producer;

import lombok.Data;

/**
 * 消息发送结果
 *
 */
@Data
public class FsSendResult {

    /**
     * 是否发送成功
     */
    private boolean success;

    /**
     * 消息id
     */
    private String messageId;

    /**
     * 消息唯一键
     */
    private String key;
}
