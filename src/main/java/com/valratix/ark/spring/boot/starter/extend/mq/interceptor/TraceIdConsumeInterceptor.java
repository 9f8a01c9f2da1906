/*
 * Puts a trace id into the SLF4J MDC of the consuming thread before a message is handled, so log
 * lines for that message share it, and removes it afterwards. The id comes from the message's
 * extension map when present; otherwise a new one is generated.
 */
package com.valratix.ark.spring.boot.starter.extend.mq.interceptor;

import com.valratix.ark.spring.boot.starter.constant.MQConstant;
import com.valratix.ark.spring.boot.starter.core.mq.base.FsMessage;
import com.valratix.ark.spring.boot.starter.core.mq.base.consumer.FsConsumerInterceptor;
import com.valratix.ark.spring.boot.starter.util.TraceIdGenerator;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.core.annotation.Order;

/**
 * 消费Trace记录
 *
 *
 */
@Order(1)
public class TraceIdConsumeInterceptor implements FsConsumerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(TraceIdConsumeInterceptor.class);

    @Override
    public void beforeConsume(FsMessage fsMessage) {
        Map<Object, Object> extendMap = fsMessage.getExtendParam();
        if (extendMap != null) {
            // A missing key or a null value both produce a fresh id; any other value is cast to
            // String.
            String traceId = extendMap.get(MQConstant.TRACE_ID) == null ? TraceIdGenerator.generate() : (String) extendMap.get(MQConstant.TRACE_ID);
            MDC.put(MQConstant.TRACE_ID, traceId);
        } else {
            // A message without any extension parameters gets a fresh id too.
            MDC.put(MQConstant.TRACE_ID, TraceIdGenerator.generate());
        }
    }

    @Override
    public void afterConsume(FsMessage fsMessage, boolean consumeResult) {
        // Cleared whatever consumeResult is, so a reused thread does not carry this id into the
        // next message's logs.
        MDC.remove(MQConstant.TRACE_ID);
    }
}
