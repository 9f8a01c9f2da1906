/*
 * Runs one subscription group on an Aliyun ONS ConsumerBean. start builds a fresh bean from the
 * model's current properties plus any subscriptions added through subscribe, and then starts it;
 * shutdown stops it, and restart does both. Changed properties or new subscriptions therefore take
 * effect only on the next start. The lifecycle methods are synchronized on this object and share
 * the started flag and the bean reference. The primary topic is dispatched through a
 * RocketListenerProxy built with the interceptor management.
 */
package com.valratix.ark.spring.boot.starter.core.mq.rocketmq.consumer;

import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.MessageListener;
import com.aliyun.openservices.ons.api.PropertyKeyConst;
import com.aliyun.openservices.ons.api.bean.ConsumerBean;
import com.aliyun.openservices.ons.api.bean.Subscription;
import com.valratix.ark.spring.boot.starter.core.mq.base.FsMessage;
import com.valratix.ark.spring.boot.starter.core.mq.base.consumer.FsConsumerModel;
import com.valratix.ark.spring.boot.starter.core.mq.base.consumer.FsConsumerModelProperties;
import com.valratix.ark.spring.boot.starter.core.mq.base.consumer.FsMessageListener;
import com.valratix.ark.spring.boot.starter.core.mq.base.consumer.IValratixConsumer;
import com.valratix.ark.spring.boot.starter.core.mq.rocketmq.interceptor.consumer.IConsumerInterceptorManagement;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 阿里云消息服务消费者: 按消费者模型的配置创建ConsumerBean, 订阅topic/tags并由RocketListenerProxy调用监听方法
 */
public class AliyunValratixConsumerImpl implements IValratixConsumer {

	private static final Logger log = LoggerFactory.getLogger(AliyunValratixConsumerImpl.class);

	private final FsConsumerModel consumerModel;

	private final IConsumerInterceptorManagement consumerInterceptorManagement;

	/**
	 * 通过subscribe追加的订阅, 重启后保留
	 */
	private final Map<Subscription, MessageListener> extraSubscriptionTable = new ConcurrentHashMap<>();

	/**
	 * Replaced on each start; volatile so that readers outside the lock see the latest bean.
	 */
	private volatile ConsumerBean consumerBean;

	/**
	 * Makes start a no-op while running; shutdown clears it even when no bean was ever built.
	 */
	private volatile boolean started;

	public AliyunValratixConsumerImpl(FsConsumerModel consumerModel, IConsumerInterceptorManagement consumerInterceptorManagement) {
		this.consumerModel = consumerModel;
		this.consumerInterceptorManagement = consumerInterceptorManagement;
	}

	@Override
	public synchronized void start() {
		if (started) {
			return;
		}
		consumerBean = createConsumerBean();
		consumerBean.start();
		started = true;
		log.info("ark-spring-boot-starter >> 消费者启动成功 >> groupId={},topic={},tags={}", consumerModel.getConsumerProperties().getGroupId(),
				consumerModel.getConsumerProperties().getTopic(), consumerModel.getConsumerProperties().getTags());
	}

	@Override
	public synchronized void shutdown() {
		// Null only before the first start; after that, the stopped bean is kept until start
		// replaces it.
		if (consumerBean != null) {
			consumerBean.shutdown();
		}
		started = false;
	}

	/**
	 * 按当前配置(可能已被动态配置改写)重新创建消费者
	 */
	@Override
	public synchronized void restart() {
		// Shutting down first resets started; otherwise start would return without rebuilding the
		// bean.
		shutdown();
		start();
	}

	@Override
	public void subscribe(String topic, String tag, FsMessageListener fsMessageListener) {
		// Only recorded here: a running consumer does not see it until the next start copies the
		// table.
		Subscription subscription = new Subscription();
		subscription.setTopic(topic);
		subscription.setExpression(tag);
		extraSubscriptionTable.put(subscription, (message, context) -> {
			FsMessage fsMessage = new FsMessage();
			fsMessage.setTopic(message.getTopic());
			fsMessage.setTag(message.getTag());
			fsMessage.setKey(message.getKey());
			// The body is decoded as UTF-8. A true result commits the message, and false returns
			// ReconsumeLater so the broker redelivers it. These listeners get no interceptor
			// management, unlike the primary subscription.
			fsMessage.setContent(new String(message.getBody(), StandardCharsets.UTF_8));
			fsMessage.setReconsumeTimes(message.getReconsumeTimes());
			fsMessage.setExtendParam(message.getUserProperties());
			return fsMessageListener.consume(fsMessage) ? Action.CommitMessage : Action.ReconsumeLater;
		});
	}

	@Override
	public void setFsConsumerModelProperties(FsConsumerModelProperties fsConsumerModelProperties) {
		// Replaces the model's properties only; call restart to build a consumer from them.
		consumerModel.setConsumerProperties(fsConsumerModelProperties);
	}

	@Override
	public FsConsumerModel getConsumerModel() {
		return consumerModel;
	}

	private ConsumerBean createConsumerBean() {
		FsConsumerModelProperties consumerProperties = consumerModel.getConsumerProperties();
		Properties properties = new Properties();
		// Properties is a Hashtable, so each of these getters must return non-null, or setProperty
		// throws NullPointerException.
		properties.setProperty(PropertyKeyConst.GROUP_ID, consumerProperties.getGroupId());
		properties.setProperty(PropertyKeyConst.AccessKey, consumerProperties.getAccessKey());
		properties.setProperty(PropertyKeyConst.SecretKey, consumerProperties.getSecretKey());
		properties.setProperty(PropertyKeyConst.NAMESRV_ADDR, consumerProperties.getNamesrvAddr());
		properties.setProperty(PropertyKeyConst.MaxReconsumeTimes, consumerProperties.getMaxReconsumeTimes());
		properties.setProperty(PropertyKeyConst.ConsumeThreadNums, consumerProperties.getConsumeThreadNums());
		properties.setProperty(PropertyKeyConst.ConsumeTimeout, consumerProperties.getConsumeTimeout());

		Subscription subscription = new Subscription();
		subscription.setTopic(consumerProperties.getTopic());
		// tags is a RocketMQ expression such as tagA||tagB, or * for all tags.
		subscription.setExpression(consumerProperties.getTags());
		// Extras are copied first and the primary subscription is put last, so if an extra uses an
		// equal key, the primary listener replaces it.
		Map<Subscription, MessageListener> subscriptionTable = new ConcurrentHashMap<>(extraSubscriptionTable);
		subscriptionTable.put(subscription, new RocketListenerProxy(consumerModel, consumerInterceptorManagement));

		ConsumerBean bean = new ConsumerBean();
		bean.setProperties(properties);
		bean.setSubscriptionTable(subscriptionTable);
		return bean;
	}
}
