/*
 * Sends FsMessage objects through an Aliyun ONS ProducerBean in synchronous, one-way and
 * asynchronous modes. Each path builds a send context, calls the beforeSend hook, converts and
 * sends the message, then calls afterSend with a result whose success flag reflects the outcome.
 * The hooks are empty here and exist for subclasses. Failures are handled differently per mode:
 * the synchronous send returns an unsuccessful result, one-way throws, and async reports through
 * the error callback.
 */
package com.valratix.ark.spring.boot.starter.core.mq.rocketmq.producer;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.OnExceptionContext;
import com.aliyun.openservices.ons.api.SendCallback;
import com.aliyun.openservices.ons.api.SendResult;
import com.aliyun.openservices.ons.api.bean.ProducerBean;
import com.valratix.ark.spring.boot.starter.core.mq.base.FsMessage;
import com.valratix.ark.spring.boot.starter.core.mq.base.FsMessageConvert;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsMessageSendContext;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsSendErrorCallback;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsSendExceptionHolder;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsSendResult;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsSendSuccessCallback;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.IValratixProducer;
import com.valratix.ark.spring.boot.starter.enums.ProducerSendTypeEnum;
import com.valratix.ark.spring.boot.starter.exception.MQProducerException;
import com.valratix.ark.spring.boot.starter.util.LogUtil;

import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于阿里云ProducerBean的简单生产者, 不执行拦截器, 不支持本地事务消息
 */
public class SimpleValratixProducerImpl implements IValratixProducer {
    private static final Logger log = LoggerFactory.getLogger(SimpleValratixProducerImpl.class);

    private final ProducerBean producerBean;

    private final Charset charset;

    public SimpleValratixProducerImpl(ProducerBean producerBean, String charsetName) {
        this.producerBean = producerBean;
        // Charset.forName fails here on a null or unsupported name, not on the first send.
        this.charset = Charset.forName(charsetName);
    }

    @Override
    public void start() {
        // Guarded, so calling start on an already started bean does nothing.
        if (!producerBean.isStarted()) {
            producerBean.start();
        }
    }

    @Override
    public void shutdown() {
        producerBean.shutdown();
    }

    @Override
    public FsSendResult send(FsMessage msg) {
        FsMessageSendContext context = buildContext(msg, ProducerSendTypeEnum.SYNC, null, null);
        beforeSend(context);
        FsSendResult fsSendResult;
        try {
            // Any exception is caught, logged and turned into success=false. Callers see
            // exceptions only from the hooks, never from the send itself.
            SendResult sendResult = producerBean.send(toAliyunMessage(msg));
            fsSendResult = FsMessageConvert.buildSendResult(msg, true);
            // messageId is set only on success; failures keep it null.
            fsSendResult.setMessageId(sendResult.getMessageId());
        } catch (Exception e) {
            LogUtil.error(log, "ark-spring-boot-starter >> 消息发送失败! topic={},tag={},key={}", e, msg.getTopic(), msg.getTag(), msg.getKey());
            fsSendResult = FsMessageConvert.buildSendResult(msg, false);
        }
        afterSend(context, fsSendResult);
        return fsSendResult;
    }

    @Override
    public void sendOneway(FsMessage msg) {
        FsMessageSendContext context = buildContext(msg, ProducerSendTypeEnum.ONEWAY, null, null);
        beforeSend(context);
        try {
            producerBean.sendOneway(toAliyunMessage(msg));
        } catch (Exception e) {
            LogUtil.error(log, "ark-spring-boot-starter >> 单向消息发送失败! topic={},tag={},key={}", e, msg.getTopic(), msg.getTag(), msg.getKey());
            // afterSend still runs before the throw, so interceptors see the failure.
            afterSend(context, FsMessageConvert.buildSendResult(msg, false));
            throw new MQProducerException("ark-spring-boot-starter >> 单向消息发送失败! key=" + msg.getKey());
        }
        afterSend(context, FsMessageConvert.buildSendResult(msg, true));
    }

    @Override
    public void sendAsync(FsMessage fsMessage, FsSendSuccessCallback successCallback, FsSendErrorCallback errorCallback) {
        FsMessageSendContext context = buildContext(fsMessage, ProducerSendTypeEnum.ASYNC, successCallback, errorCallback);
        beforeSend(context);
        SendCallback sendCallback = new SendCallback() {
            @Override
            public void onSuccess(SendResult sendResult) {
                FsSendResult fsSendResult = FsMessageConvert.buildSendResult(fsMessage, true);
                fsSendResult.setMessageId(sendResult.getMessageId());
                afterSend(context, fsSendResult);
                if (successCallback != null) {
                    successCallback.onSuccess(fsSendResult, context);
                }
            }

            @Override
            public void onException(OnExceptionContext exceptionContext) {
                // Client-reported failures and synchronous throws below both go through
                // asyncSendFailed, so either failure is logged and reported the same way.
                asyncSendFailed(context, exceptionContext.getException());
            }
        };
        try {
            producerBean.sendAsync(toAliyunMessage(fsMessage), sendCallback);
        } catch (Exception e) {
            // 发送前即失败(如无路由)时同样走异常回调
            asyncSendFailed(context, e);
        }
    }

    private void asyncSendFailed(FsMessageSendContext context, Throwable e) {
        FsMessage fsMessage = context.getFsMessage();
        LogUtil.error(log, "ark-spring-boot-starter >> 异步消息发送失败! topic={},tag={},key={}", e, fsMessage.getTopic(), fsMessage.getTag(), fsMessage.getKey());
        afterSend(context, FsMessageConvert.buildSendResult(fsMessage, false));
        // Read from the context, which holds the callback passed to sendAsync. When it is null,
        // the failure is only logged and passed to afterSend.
        if (context.getErrorCallback() != null) {
            context.getErrorCallback().onException(new FsSendExceptionHolder(e), context);
        }
    }

    @Override
    public void sendAsync(FsMessage fsMessage, FsSendSuccessCallback successCallback) {
        // The single-callback overloads pass null for the other callback, and the main method
        // checks for null before calling either.
        sendAsync(fsMessage, successCallback, null);
    }

    @Override
    public void sendAsync(FsMessage fsMessage, FsSendErrorCallback errorCallback) {
        sendAsync(fsMessage, null, errorCallback);
    }

    /**
     * 不支持本地事务, 按普通同步消息发送
     */
    @Override
    public FsSendResult send(FsMessageSendContext context) {
        // Ignores everything in the context except the message, and the new context built by send
        // records the send type as SYNC.
        return send(context.getFsMessage());
    }

    /**
     * 发送前置, 简单生产者不做处理
     */
    protected void beforeSend(FsMessageSendContext context) {
    }

    /**
     * 发送后置, 简单生产者不做处理
     */
    protected void afterSend(FsMessageSendContext context, FsSendResult sendResult) {
    }

    private FsMessageSendContext buildContext(FsMessage fsMessage, ProducerSendTypeEnum sendTypeEnum,
                                              FsSendSuccessCallback successCallback, FsSendErrorCallback errorCallback) {
        // Only the message, send type and callbacks are set here; the other context fields are
        // left unset.
        FsMessageSendContext context = new FsMessageSendContext();
        context.setFsMessage(fsMessage);
        context.setProducerSendTypeEnum(sendTypeEnum);
        context.setSuccessCallback(successCallback);
        context.setErrorCallback(errorCallback);
        return context;
    }

    /**
     * 转换为阿里云消息: 消息体按charset编码, 延迟消息设置定时投递时间, 扩展参数作为用户属性
     */
    private Message toAliyunMessage(FsMessage fsMessage) {
        // Content must be non-null, because it is encoded with the configured charset.
        Message message = new Message(fsMessage.getTopic(), fsMessage.getTag(), fsMessage.getKey(),
                fsMessage.getContent().getBytes(charset));
        // Example: a delay of 3000 sets startDeliverTime to now plus 3000 ms; null or 0 sends
        // immediately.
        if (fsMessage.getDelay() != null && fsMessage.getDelay() > 0) {
            message.setStartDeliverTime(System.currentTimeMillis() + fsMessage.getDelay());
        }
        if (fsMessage.getExtendParam() != null) {
            // Keys and values pass through String.valueOf, so a null value becomes the text
            // "null". For example, {1=true} becomes the user property 1=true.
            fsMessage.getExtendParam().forEach((k, v) -> message.putUserProperties(String.valueOf(k), String.valueOf(v)));
        }
        return message;
    }
}
