package com.valratix.ark.spring.boot.starter.extend.mq.interceptor;

import com.valratix.ark.spring.boot.starter.constant.MQConstant;
import com.valratix.ark.spring.boot.starter.core.mq.base.FsMessage;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsMessageSendContext;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsProducerInterceptor;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsSendResult;
import com.valratix.ark.spring.boot.starter.util.TraceIdGenerator;

import java.util.HashMap;

import org.slf4j.MDC;
import org.springframework.core.annotation.Order;

/**
 * 发送Trace记录: 将当前线程的traceId随消息发出
 *
 */
@Order(1)
public class TraceIdProducerInterceptor implements FsProducerInterceptor {

    @Override
    public void beforeSend(FsMessageSendContext fsMessageSendContext) {
        FsMessage fsMessage = fsMessageSendContext.getFsMessage();
        if (fsMessage.getExtendParam() == null) {
            fsMessage.setExtendParam(new HashMap<>());
        }
        // 当前线程没有traceId时生成一个新的
        String traceId = MDC.get(MQConstant.TRACE_ID);
        fsMessage.getExtendParam().put(MQConstant.TRACE_ID, traceId == null ? TraceIdGenerator.generate() : traceId);
    }

    @Override
    public void afterSend(FsMessageSendContext fsMessageSendContext, FsSendResult sendResult) {
    }
}
