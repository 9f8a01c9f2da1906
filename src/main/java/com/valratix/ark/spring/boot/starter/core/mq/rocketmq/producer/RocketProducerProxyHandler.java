/*
 * Backs each producer interface proxy. invoke looks up the called method's
 * RocketSendMessageMethodModel and builds an FsMessage from it and the arguments. It then sends
 * the message one-way, asynchronously or synchronously, as that model says. The current
 * IValratixProducer sits in a volatile field. restart swaps it for a new one that the proxy
 * factory builds from the same producer model, so new calls made during a restart use either the
 * old producer or the new one.
 */
package com.valratix.ark.spring.boot.starter.core.mq.rocketmq.producer;

import cn.hutool.core.util.IdUtil;

import com.valratix.ark.spring.boot.starter.core.mq.base.FsMessage;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsMessageSendContext;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsProducerInvoke;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsProducerModel;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsSendErrorCallback;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsSendResult;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsSendSuccessCallback;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.IProducerConfigUpdateHandler;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.IValratixProducer;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.TransactionMessageManage;
import com.valratix.ark.spring.boot.starter.enums.ProducerReturnTypeEnum;
import com.valratix.ark.spring.boot.starter.enums.ProducerSendTypeEnum;
import com.valratix.ark.spring.boot.starter.enums.ProducerTypeEnum;
import com.valratix.ark.spring.boot.starter.exception.MQProducerException;
import com.valratix.ark.spring.boot.starter.util.StrUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 生产者接口代理: 按方法模型组装消息并发送, 支持配置变更后重启生产者
 */
public class RocketProducerProxyHandler implements InvocationHandler, IProducerConfigUpdateHandler, FsProducerInvoke {
    private static final Logger log = LoggerFactory.getLogger(RocketProducerProxyHandler.class);

    private volatile IValratixProducer producer;

    private final FsProducerModel fsProducerModel;

    private final TransactionMessageManage transactionMessageManage;

    private final AbstractProducerProxyFactory producerProxyFactory;

    public RocketProducerProxyHandler(IValratixProducer producer, FsProducerModel fsProducerModel,
                                      TransactionMessageManage transactionMessageManage, AbstractProducerProxyFactory producerProxyFactory) {
        this.producer = producer;
        this.fsProducerModel = fsProducerModel;
        this.transactionMessageManage = transactionMessageManage;
        this.producerProxyFactory = producerProxyFactory;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // toString/hashCode/equals 由Handler自身处理
        if (Object.class.equals(method.getDeclaringClass())) {
            // Invoked on the handler, not the proxy, so equality and hashing follow the handler
            // instance.
            return method.invoke(this, args);
        }
        // Keyed by Method, which matches on declaring class, name and parameter types.
        RocketSendMessageMethodModel methodModel = fsProducerModel.getSendMessageMethodModelMap().get(method);
        FsMessage fsMessage = buildFsMessage(methodModel, args);
        if (ProducerSendTypeEnum.ONEWAY.equals(methodModel.getSendTypeEnum())) {
            try {
                // A failed one-way send surfaces as MQProducerException. It is rethrown only when
                // the model asks for it; otherwise the call returns null.
                producer.sendOneway(fsMessage);
            } catch (MQProducerException e) {
                // 失败已由生产者记录, 默认不抛出
                if (methodModel.isSendErrorThrowEx()) {
                    throw e;
                }
            }
            return null;
        }
        if (ProducerSendTypeEnum.ASYNC.equals(methodModel.getSendTypeEnum())) {
            // Callbacks are taken from the arguments by type, and either may be null. The call
            // returns null without waiting for the send to finish.
            producer.sendAsync(fsMessage, buildFsSendSuccessCallback(methodModel, args), buildFsSendErrorCallback(methodModel, args));
            return null;
        }
        FsSendResult sendResult;
        // Only transaction-type methods go through send(context), which lets
        // AliyunValratixProducerImpl take the local transaction path; other methods use the plain
        // synchronous send.
        if (ProducerTypeEnum.TRANSACTION_MESSAGE_PRODUCER.equals(methodModel.getProducerTypeEnum())) {
            FsMessageSendContext context = new FsMessageSendContext();
            context.setFsMessage(fsMessage);
            context.setRocketSendMessageMethodModel(methodModel);
            context.setProducerSendTypeEnum(methodModel.getSendTypeEnum());
            context.setProducerTypeEnum(methodModel.getProducerTypeEnum());
            sendResult = producer.send(context);
        } else {
            sendResult = producer.send(fsMessage);
        }
        // A failed send throws only when configured. Otherwise the failure is visible only through
        // the returned result, or not at all when the method does not return FsSendResult.
        if (!sendResult.isSuccess() && methodModel.isSendErrorThrowEx()) {
            throw new MQProducerException("ark-spring-boot-starter >> 消息发送失败! method=" + method + ",key=" + fsMessage.getKey());
        }
        return ProducerReturnTypeEnum.FS_SEND_RESULT.equals(methodModel.getReturnTypeEnum()) ? sendResult : null;
    }

    /**
     * 由当前模型配置(如变更后的AK/SK)创建新的生产者, 再关闭旧生产者
     */
    @Override
    public void restart() {
        IValratixProducer oldProducer = producer;
        // The new producer is assigned before the old one is shut down, so new calls are routed to
        // the replacement.
        producer = producerProxyFactory.createIValratixProducer(fsProducerModel, transactionMessageManage, true);
        oldProducer.shutdown();
        log.info("ark-spring-boot-starter >> 生产者重启完成 >> groupId={}", fsProducerModel.getGroupId());
    }

    @Override
    public FsMessage buildFsMessage(RocketSendMessageMethodModel rocketSendMessageMethodModel, Object[] args) {
        FsMessage fsMessage = new FsMessage();
        fsMessage.setTopic(rocketSendMessageMethodModel.getTopic());
        fsMessage.setTag(rocketSendMessageMethodModel.getTag());
        // Each call appends a fresh UUID from IdUtil.fastSimpleUUID after the prefix, so two sends
        // with identical arguments still carry different keys.
        fsMessage.setKey(StrUtil.ifNullDefaultEmpty(rocketSendMessageMethodModel.getMsgKeyPrefix()) + IdUtil.fastSimpleUUID());
        // delayTime must parse as a long, or Long.parseLong throws NumberFormatException. "0"
        // gives delay 0, which is sent at once, while "5000" schedules delivery five seconds
        // later.
        fsMessage.setDelay(Long.parseLong(rocketSendMessageMethodModel.getDelayTime()));
        // An empty mutable map; any entries added before sending become user properties of the
        // outgoing message.
        fsMessage.setExtendParam(new HashMap<>());
        // The first String argument becomes the body; with none, content stays null.
        fsMessage.setContent(findArg(args, String.class));
        return fsMessage;
    }

    @Override
    public FsSendSuccessCallback buildFsSendSuccessCallback(RocketSendMessageMethodModel rocketSendMessageMethodModel, Object[] args) {
        return findArg(args, FsSendSuccessCallback.class);
    }

    @Override
    public FsSendErrorCallback buildFsSendErrorCallback(RocketSendMessageMethodModel rocketSendMessageMethodModel, Object[] args) {
        return findArg(args, FsSendErrorCallback.class);
    }

    /**
     * 入参中第一个该类型的参数, 没有则为null
     */
    private static <T> T findArg(Object[] args, Class<T> type) {
        // Arguments are scanned left to right and the first match wins; null arguments never
        // match, because isInstance returns false for null.
        for (Object arg : args) {
            if (type.isInstance(arg)) {
                return type.cast(arg);
            }
        }
        return null;
    }

    @Override
    public FsProducerModel getFsProducerModel() {
        return fsProducerModel;
    }

    @Override
    public IValratixProducer getProducer() {
        return producer;
    }

    @Override
    public TransactionMessageManage getTransactionMessageManage() {
        return transactionMessageManage;
    }
}
