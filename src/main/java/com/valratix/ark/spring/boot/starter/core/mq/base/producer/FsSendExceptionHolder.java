package com.valratix.ark.spring.boot.starter.core.mq.base.producer;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 异步发送失败的异常持有者
 *
 */
@Data
@AllArgsConstructor
public class FsSendExceptionHolder {

    /**
     * 发送异常
     */
    private Throwable exception;
}
