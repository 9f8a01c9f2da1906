package com.valratix.ark.spring.boot.starter.core.mq.base;

import lombok.Data;

import java.util.Map;

/**
 * 消息
 *
 */
@Data
public class FsMessage {

    /**
     * topic
     */
    private String topic;

    /**
     * tag
     */
    private String tag;

    /**
     * 消息唯一键
     */
    private String key;

    /**
     * 消息体
     */
    private String content;

    /**
     * 延迟时间(毫秒), 大于0时按延迟消息投递
     */
    private Long delay;

    /**
     * 重新消费次数
     */
    private int reconsumeTimes;

    /**
     * 发送时间, 延迟消息为定时投递时间
     */
    private long sendTime;

    /**
     * 扩展参数, 随消息以用户属性传递
     */
    private Map<Object, Object> extendParam;

    /**
     * 本地消息表中的消息id(事务消息)
     */
    private String transactionMessageId;
}
