/*
 * Adapts one listener method to the cloud SDK's MessageListener. Each message is converted to
 * FsMessage, the interceptor before-hook runs, an argument is built for the method's parameter
 * type, and the method is invoked reflectively. Its result is then mapped to an Action, and the
 * after-hook always runs. The model, method and target are fixed at construction, and no state is
 * kept between messages.
 */
package com.valratix.ark.spring.boot.starter.core.mq.rocketmq.consumer;

import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.ConsumeContext;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.MessageListener;
import com.valratix.ark.spring.boot.starter.core.mq.base.FsMessage;
import com.valratix.ark.spring.boot.starter.core.mq.base.consumer.FsConsumerModel;
import com.valratix.ark.spring.boot.starter.core.mq.rocketmq.interceptor.consumer.IConsumerInterceptorManagement;
import com.valratix.ark.spring.boot.starter.enums.ConsumerParamTypeEnum;
import com.valratix.ark.spring.boot.starter.enums.ConsumerReturnTypeEnum;
import com.valratix.ark.spring.boot.starter.exception.MQConsumerException;
import com.valratix.ark.spring.boot.starter.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rocket MQ代理
 */
public class RocketListenerProxy implements MessageListener {

	private static final Logger log = LoggerFactory.getLogger(RocketListenerProxy.class);

	/**
	 * 消费拦截器
	 */
	private IConsumerInterceptorManagement consumerInterceptorManagement;

	/**
	 * MQ消费者类配置
	 */
	private FsConsumerModel consumerModel;

	/**
	 * MQ消费者函数
	 */
	private Method m;

	/**
	 * MQ消费者类,消费者函数所属类
	 */
	private Object target;

	/**
	 * The interceptor management may be null, in which case both hooks are skipped in consume.
	 */
	public RocketListenerProxy(FsConsumerModel consumerModel, IConsumerInterceptorManagement consumerInterceptorManagement) {
		this.m = consumerModel.getListenerMethod();
		this.target = consumerModel.getTarget();
		this.consumerModel = consumerModel;
		this.consumerInterceptorManagement = consumerInterceptorManagement;
	}

	/**
	 * Redelivery is the default: any exception from the hooks or the listener is logged and
	 * swallowed, leaving ReconsumeLater as the result.
	 */
	@Override
	public Action consume(Message message, ConsumeContext context) {
		// 默认为重新消费
		Action action = Action.ReconsumeLater;
		// Conversion runs outside the try. A decoding failure therefore escapes consume without
		// either interceptor hook running.
		FsMessage fsMessage = this.convertMessage(message);
		try {
			// 拦截器前置方法执行
			if (consumerInterceptorManagement != null) {
				consumerInterceptorManagement.doBeforeConsume(fsMessage);
			}
			// 创建参数
			Object[] methodParam = this.createMethodParam(message, fsMessage);
			// 判断返回值为void的
			if (ConsumerReturnTypeEnum.VOID.equals(consumerModel.getReturnTypeEnum())) {
				// A void listener commits only by returning normally. To request a retry it must
				// throw.
				m.invoke(target, methodParam);
				action = Action.CommitMessage;
			} else if (ConsumerReturnTypeEnum.ALIYUN_ACTION.equals(consumerModel.getReturnTypeEnum())) {
				// The listener's Action is returned as is, including a null.
				action = (Action) m.invoke(target, methodParam);
			} else if (ConsumerReturnTypeEnum.BOOLEAN.equals(consumerModel.getReturnTypeEnum())) {
				// Only Boolean.TRUE commits. false or null maps to ReconsumeLater.
				Boolean bo = (Boolean) m.invoke(target, methodParam);
				action = Boolean.TRUE.equals(bo) ? Action.CommitMessage : Action.ReconsumeLater;
			}
		} catch (IllegalAccessException e) {
			LogUtil.error(log, "ark-spring-boot-starter >> 消费者方法调用失败，无访问权限！class={},m={}", e, target.getClass().getName(), m.getName());
		} catch (InvocationTargetException e) {
			// The listener's own exception is unwrapped, so the log shows the business error
			// rather than the reflection wrapper.
			LogUtil.error(log, "ark-spring-boot-starter >> 消费者业务异常！class={},m={}", e.getTargetException(), target.getClass().getName(), m.getName());
		} catch (Throwable e) {
			LogUtil.error(log, "ark-spring-boot-starter >> 消费者业务异常！class={},m={}", e, target.getClass().getName(), m.getName());
		} finally {
			// 拦截器后置方法执行
			if (consumerInterceptorManagement != null) {
				// The after-hook receives true only when the message is committed. An interceptor or
				// listener that threw leaves the action at ReconsumeLater, so it hears false.
				consumerInterceptorManagement.doAfterConsume(fsMessage, Action.CommitMessage.equals(action));
			}
		}
		return action;
	}

	/**
	 * 创建参数
	 * @param message 
	 * @param fsMessage
	 * @return
	 */
	private Object[] createMethodParam(Message message, FsMessage fsMessage) {
		// The parameter type was fixed when the model was created, so each message takes the same
		// branch. For example, a String parameter receives only the decoded body.
		if (ConsumerParamTypeEnum.ALIYUN_MESSAGE.equals(consumerModel.getParamTypeEnum())) {
			return new Object[] { message };
		} else if (ConsumerParamTypeEnum.FS_MESSAGE.equals(consumerModel.getParamTypeEnum())) {
			return new Object[] { fsMessage };
		} else if (ConsumerParamTypeEnum.MESSAGE_BODY_STRING.equals(consumerModel.getParamTypeEnum())) {
			return new Object[] { fsMessage.getContent() };
		}
		return null;
	}

	/**
	 * 转换message
	 * @param message
	 * @return
	 */
	private FsMessage convertMessage(Message message) {
		FsMessage fsMessage = new FsMessage();
		fsMessage.setTag(message.getTag());
		fsMessage.setTopic(message.getTopic());
		fsMessage.setReconsumeTimes(message.getReconsumeTimes());
		// A non-zero start-deliver time is used as the send time. A value of 0L falls back to the
		// born timestamp.
		fsMessage.setSendTime(message.getStartDeliverTime() != 0L ? message.getStartDeliverTime() : message.getBornTimestamp());
		try {
			// The body is decoded with the listener's msgContentCharset. An unsupported charset name
			// ends in the catch below.
			fsMessage.setContent(new String(message.getBody(), consumerModel.getConsumerProperties().getCharsetName()));
		} catch (UnsupportedEncodingException e) {
			LogUtil.error(log, "ark-spring-boot-starter >> 消费者方法调用失败，消息内容提取失败！message={},m={}.{}()", e, message, target.getClass().getName(), m.getName());
			throw new MQConsumerException("ark-spring-boot-starter >> 消费者方法调用失败，消息内容提取失败");
		}
		// User properties are carried over as the extend param, so the listener can read them from
		// FsMessage.
		fsMessage.setExtendParam(message.getUserProperties());
		return fsMessage;
	}
}
