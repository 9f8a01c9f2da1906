/*
 * At startup, finds every bean annotated @RocketConsumer and checks the name-server and cloud key
 * settings. It then turns each @RocketListener method into an FsConsumerModel that holds resolved
 * properties and per-field dynamic-key flags. A subclass builds one consumer per group id through
 * doCreateIValratixConsumer, and the consumers are started in parallel. The shared state is the
 * group-id map: it removes duplicate groups at creation, it is what close shuts down, and
 * getValratixConsumerList returns a copy of it. Spring must call setApplicationContext before run,
 * because every config lookup reads ctx.
 */
package com.valratix.ark.spring.boot.starter.core.mq.rocketmq.consumer;

import com.valratix.ark.spring.boot.starter.annotation.mq.RocketConsumer;
import com.valratix.ark.spring.boot.starter.annotation.mq.RocketListener;
import com.valratix.ark.spring.boot.starter.constant.CommonConfigConstant;
import com.valratix.ark.spring.boot.starter.constant.CommonConstant;
import com.valratix.ark.spring.boot.starter.constant.MqConfigConstant;
import com.valratix.ark.spring.boot.starter.core.mq.base.FsMqCustomConfig;
import com.valratix.ark.spring.boot.starter.core.mq.base.consumer.FsConsumerConfigKey;
import com.valratix.ark.spring.boot.starter.core.mq.base.consumer.FsConsumerModel;
import com.valratix.ark.spring.boot.starter.core.mq.base.consumer.FsConsumerModelProperties;
import com.valratix.ark.spring.boot.starter.core.mq.base.consumer.IValratixConsumer;
import com.valratix.ark.spring.boot.starter.core.mq.rocketmq.interceptor.consumer.IConsumerInterceptorManagement;
import com.valratix.ark.spring.boot.starter.enums.ConsumerParamTypeEnum;
import com.valratix.ark.spring.boot.starter.enums.ConsumerReturnTypeEnum;
import com.valratix.ark.spring.boot.starter.exception.MQConsumerException;
import com.valratix.ark.spring.boot.starter.util.ConfigUtil;
import com.valratix.ark.spring.boot.starter.util.LogUtil;
import com.valratix.ark.spring.boot.starter.util.StrUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.ClassUtils;

/**
 * 抽象消费者解析器
 */
public abstract class AbstractConsumerContainer implements ApplicationRunner, ApplicationContextAware {

	private final static Logger log = LoggerFactory.getLogger(AbstractConsumerContainer.class);

	/**
	 * Set once by Spring through setApplicationContext, before run. Every ConfigUtil lookup in
	 * this class resolves against it.
	 */
	private ApplicationContext ctx;

	/**
	 * 消费拦截器
	 */
	protected IConsumerInterceptorManagement consumerInterceptorManagement;

	/**
	 * 所有MQ消费者集合
	 */
	private ConcurrentHashMap<String, IValratixConsumer> valratixConsumerMap = new ConcurrentHashMap<>(16);

	/**
	 * Runs as an ApplicationRunner, so it runs only after the context is refreshed. Any
	 * MQConsumerException thrown by the checks below propagates out of run and fails startup.
	 */
	@Override
	public void run(ApplicationArguments args) throws Exception {
		// 获取到Rocket消费者类
		Map<String, Object> rocketConsumer = ctx.getBeansWithAnnotation(RocketConsumer.class);
		// With no @RocketConsumer bean, nothing is checked or started, so missing MQ settings
		// cause no failure in that case.
		if (rocketConsumer == null || rocketConsumer.size() == 0) {
			return;
		}
		// 校验配置
		this.checkMetaConfig();
		// 解析 RocketConsumeModel
		List<FsConsumerModel> fsConsumerModelList = resolveRocketConsumeModel(rocketConsumer);
		// A consumer bean whose class declares no @RocketListener method contributes nothing, so
		// an empty list ends startup quietly.
		if (fsConsumerModelList == null || fsConsumerModelList.size() == 0) {
			return;
		}
		// 创建 Consumer
		List<IValratixConsumer> consumerBeanList = fsConsumerModelList.stream().map(e -> this.createIValratixConsumer(e)).collect(Collectors.toList());
		// 开始消费
		this.consumeStart(consumerBeanList);
		// 打印日志
		log.info("ark-spring-boot-starter >> Rocket mq started successfully!");
	}

	/**
	 * 校验MQ配置
	 * 启动前,配置做初步校验
	 */
	public void checkMetaConfig() {
		// The name server address is required for any consumer. A null or empty value stops
		// startup before any model is built.
		String mqNameServer = ConfigUtil.getProperty(MqConfigConstant.NAME_SERVER_ADDR, ctx);
		if (mqNameServer == null || mqNameServer.length() == 0) {
			LogUtil.error(log, "ark-spring-boot-starter >> 配置项${ark.mq.name-server}MQ Name Server地址未配置, 启动失败！");
			throw new MQConsumerException("ark-spring-boot-starter >> MQNameServer地址未配置！");
		}
		// Only addresses containing the cloud domain constant need keys. Either key equal to the
		// NONE constant, ignoring case, fails startup.
		if (mqNameServer.contains(CommonConstant.ALIYUN_DOMAIN_NAME)) {
			String accessKey = ConfigUtil.getProperty(CommonConfigConstant.ALIYUN_ACCESS_KEY, ctx);
			String secretKey = ConfigUtil.getProperty(CommonConfigConstant.ALIYUN_SECRET_KEY, ctx);
			if (CommonConstant.NONE.equalsIgnoreCase(accessKey) || CommonConstant.NONE.equalsIgnoreCase(secretKey)) {
				LogUtil.error(log, "ark-spring-boot-starter >> 启动失败 >> 检测到使用阿里云MQ服务器,必须配置${ark.aliyun.access-key}和${ark.aliyun.secret-key}配置项！");
				throw new MQConsumerException("ark-spring-boot-starter >> rocketmq消费者创建失败！");
			}
		}
	}

	/**
	 * 开启消费
	 * @param consumerBeanList
	 */
	protected void consumeStart(List<IValratixConsumer> consumerBeanList) {
		if (consumerBeanList == null || consumerBeanList.size() == 0) {
			return;
		}
		// Starts the consumers concurrently on the common fork-join pool. An exception thrown by
		// any start is rethrown from forEach and so out of run.
		consumerBeanList.parallelStream().forEach(consumerBean -> consumerBean.start());
	}

	/**
	 * 创建IValratixConsumer（抽象）
	 * 相同的消费组只能有一个
	 */
	protected IValratixConsumer createIValratixConsumer(FsConsumerModel fsConsumerModel) {
		FsConsumerModelProperties consumerProperties = fsConsumerModel.getConsumerProperties();
		// The map is keyed by the resolved group id. A second listener method with the same group
		// gets back the consumer built from the first model, and its own model is not used to
		// create anything here.
		IValratixConsumer valratixConsumer = valratixConsumerMap.get(consumerProperties.getGroupId());
		if (valratixConsumer != null) {
			return valratixConsumer;
		}
		// 创建Consumer
		valratixConsumer = this.doCreateIValratixConsumer(fsConsumerModel); // 子类实现
		// The check and the put are not one atomic step. run calls this from a sequential stream,
		// so the calls do not overlap there.
		valratixConsumerMap.put(consumerProperties.getGroupId(), valratixConsumer);
		return valratixConsumer;
	}

	/**
	 * 创建IValratixConsumer
	 * 相同的消费组只能有一个
	 * 子类重写的函数
	 * @param fsConsumerModel
	 * @return
	 */
	protected abstract IValratixConsumer doCreateIValratixConsumer(FsConsumerModel fsConsumerModel);

	/**
	 * 解析解析@RocketConsumer注解
	 * @param rocketConsumer
	 * @return
	 */
	protected List<FsConsumerModel> resolveRocketConsumeModel(Map<String, Object> rocketConsumer) {
		// A null map gives an empty list, which run treats as nothing to start.
		List<FsConsumerModel> list = new ArrayList<>();
		if (rocketConsumer == null) {
			return list;
		}
		for (Map.Entry<String, Object> entry : rocketConsumer.entrySet()) {
			// The value is the bean as the context holds it, possibly a proxy. Calls therefore go
			// through the proxy, while the annotations and methods are read from the user class.
			final Object target = entry.getValue();
			// A class-based proxy carries neither the annotations nor the listener methods, so both
			// are read from the user class. The class-level topic applies to every @RocketListener
			// method of this bean.
			Class<?> targetClass = ClassUtils.getUserClass(target);
			RocketConsumer classAnnotation = targetClass.getAnnotation(RocketConsumer.class);
			String topic = classAnnotation.topic(); // 消费类上的topic配置
			// getDeclaredMethods returns only methods declared on the user class itself, so
			// listener methods inherited from a superclass are not picked up.
			Method[] methods = targetClass.getDeclaredMethods();
			// 获取类下所有方法
			for (Method m : methods) {
				// 处理MQ监听注解
				RocketListener annotation = m.getAnnotation(RocketListener.class);
				if (annotation == null) {
					continue;
				}
				// Each annotated method gets its own model, validated and resolved in
				// createRocketConsumerModel. The first invalid method throws and aborts the whole
				// scan.
				list.add(createRocketConsumerModel(entry.getKey(), entry.getValue(), m, annotation, topic));
			}
		}
		return list;
	}

	/**
	 * 初始化检测@RocketListener
	 * @param target 
	 * @param listenerMethod
	 */
	protected void checkRocketListener(Object target, Method listenerMethod) {
		// 判断参数个数
		if (listenerMethod.getParameterCount() != 1) {
			// Exactly one parameter is required. Methods with zero or two parameters are rejected
			// here, before the type checks.
			LogUtil.error(log, "ark-spring-boot-starter >> MQ消费函数参数数量必须为1,且类型必须为FsMessage、String、阿里云的Message其中之一! {}.{}", target.getClass().getName(), listenerMethod.getName());
			throw new MQConsumerException("ark-spring-boot-starter >> rocketmq消费者创建失败！");
		}
		// 判断第一个参数类型
		Class<?> parameterType = listenerMethod.getParameterTypes()[0];
		// The lookup uses the fully qualified class name, so only the exact types listed in
		// ConsumerParamTypeEnum match. A subtype or a type with the same simple name does not.
		if (ConsumerParamTypeEnum.getByValue(parameterType.getName()) == null) {
			LogUtil.error(log, "ark-spring-boot-starter >> MQ消费函数参数数量必须为1,且类型必须为FsMessage、String、阿里云的Message其中之一! {}.{}", target.getClass().getName(), listenerMethod.getName());
			throw new MQConsumerException("ark-spring-boot-starter >> rocketmq消费者创建失败！");
		}
		// 判断方法返回值
		Class<?> returnType = listenerMethod.getReturnType();
		// A void method reports the name "void" here, so it is accepted only through a matching
		// ConsumerReturnTypeEnum entry.
		if (ConsumerReturnTypeEnum.getByValue(returnType.getName()) == null) {
			LogUtil.error(log, "ark-spring-boot-starter >> MQ消费函数返回值类型必须为无返回值(通过异常来控制消息重新消费)或者阿里云的com.aliyun.openservices.ons.api.Action! {}.{}", target.getClass().getName(), listenerMethod.getName());
			throw new MQConsumerException("ark-spring-boot-starter >> rocketmq消费者创建失败！");
		}
	}

	/**
	 * 创建RocketConsumerModel
	 * @param beanName
	 * @param targetBean
	 * @param listenerMethod
	 * @param listenerAnnotation
	 * @param topic
	 * @return
	 */
	protected FsConsumerModel createRocketConsumerModel(String beanName, Object targetBean, Method listenerMethod, RocketListener listenerAnnotation, String topic) {
		// 1.检测@RocketListener注解
		this.checkRocketListener(targetBean, listenerMethod);
		// 2.属性
		String aliyunAccessKey;
		// Each key is chosen on its own. When the annotation value equals the constant key name
		// and a custom global config exists, that config's key is used. Otherwise the annotation
		// value is kept and resolved through ConfigUtil below.
		String aliyunSecretKey;
		// 检查自定义全局属性是否存在aliyunAccessKey, aliyunSecretKey, 存在则使用该Key
		FsMqCustomConfig fsMqCustomConfig = ConfigUtil.getFsMqCustomConfig(ctx);
		if (fsMqCustomConfig != null && CommonConfigConstant.ALIYUN_ACCESS_KEY.equals(listenerAnnotation.accessKey())) {
			aliyunAccessKey = fsMqCustomConfig.getAliyunAccessKey();
		} else {
			aliyunAccessKey = listenerAnnotation.accessKey();
		}
		if (fsMqCustomConfig != null && CommonConfigConstant.ALIYUN_SECRET_KEY.equals(listenerAnnotation.secretKey())) {
			aliyunSecretKey = fsMqCustomConfig.getAliyunSecretKey();
		} else {
			aliyunSecretKey = listenerAnnotation.secretKey();
		}
		// This repeats the access-key condition above only to log which source was used. The
		// secret key is never logged.
		if (fsMqCustomConfig != null && CommonConfigConstant.ALIYUN_ACCESS_KEY.equals(listenerAnnotation.accessKey())) {
			log.debug("ark-spring-boot-starter >> 使用自定义全局aliyunAccessKey,初始化消费者 >> aliyunAccessKey={}", aliyunAccessKey);
		}
		FsConsumerModel fsConsumerModel = new FsConsumerModel();
		fsConsumerModel.setBeanName(beanName);
		fsConsumerModel.setListenerMethod(listenerMethod);
		fsConsumerModel.setTarget(targetBean);
		// checkRocketListener has already confirmed that both lookups return non-null values.
		ConsumerParamTypeEnum paramTypeEnum = ConsumerParamTypeEnum.getByValue(listenerMethod.getParameterTypes()[0].getName());
		fsConsumerModel.setParamTypeEnum(paramTypeEnum);
		ConsumerReturnTypeEnum returnTypeEnum = ConsumerReturnTypeEnum.getByValue(listenerMethod.getReturnType().getName());
		fsConsumerModel.setReturnTypeEnum(returnTypeEnum);
		// 配置属性
		FsConsumerModelProperties consumerProperties = new FsConsumerModelProperties();
		// Every raw annotation value is resolved against the context's configuration. The topic
		// comes from the class annotation, so all listener methods of one bean share it.
		consumerProperties.setGroupId(ConfigUtil.getProperty(listenerAnnotation.groupId(), ctx));
		consumerProperties.setTopic(ConfigUtil.getProperty(topic, ctx));
		consumerProperties.setTags(ConfigUtil.getProperty(listenerAnnotation.tags(), ctx));
		consumerProperties.setConsumeTimeout(ConfigUtil.getProperty(listenerAnnotation.consumeTimeout(), ctx));
		consumerProperties.setMaxReconsumeTimes(ConfigUtil.getProperty(listenerAnnotation.maxReconsumeTimes(), ctx));
		consumerProperties.setConsumeThreadNums(ConfigUtil.getProperty(listenerAnnotation.consumeThreadNums(), ctx));
		consumerProperties.setCharsetName(ConfigUtil.getProperty(listenerAnnotation.msgContentCharset(), ctx));
		consumerProperties.setAccessKey(ConfigUtil.getProperty(aliyunAccessKey, ctx));
		consumerProperties.setSecretKey(ConfigUtil.getProperty(aliyunSecretKey, ctx));
		consumerProperties.setNamesrvAddr(ConfigUtil.getProperty(listenerAnnotation.namesrvAddr(), ctx));
		fsConsumerModel.setConsumerProperties(consumerProperties);
		// 基础验证
		this.checkConsumerModelProperties(consumerProperties, fsConsumerModel, listenerAnnotation);
		// 将动态字段计算出来
		FsConsumerConfigKey consumerConfigKey = new FsConsumerConfigKey();
		// The flags are computed from the raw, unresolved values, or for the keys from the value
		// chosen above. They record which fields came from a dynamic config key rather than a
		// literal.
		consumerConfigKey.setGroupId(ConfigUtil.isDynamicConfigKey(listenerAnnotation.groupId()));
		consumerConfigKey.setTopic(ConfigUtil.isDynamicConfigKey(topic));
		consumerConfigKey.setTags(ConfigUtil.isDynamicConfigKey(listenerAnnotation.tags()));
		consumerConfigKey.setConsumeTimeout(ConfigUtil.isDynamicConfigKey(listenerAnnotation.consumeTimeout()));
		consumerConfigKey.setMaxReconsumeTimes(ConfigUtil.isDynamicConfigKey(listenerAnnotation.maxReconsumeTimes()));
		consumerConfigKey.setConsumeThreadNums(ConfigUtil.isDynamicConfigKey(listenerAnnotation.consumeThreadNums()));
		consumerConfigKey.setCharsetName(ConfigUtil.isDynamicConfigKey(listenerAnnotation.msgContentCharset()));
		consumerConfigKey.setAccessKey(ConfigUtil.isDynamicConfigKey(aliyunAccessKey));
		consumerConfigKey.setSecretKey(ConfigUtil.isDynamicConfigKey(aliyunSecretKey));
		consumerConfigKey.setNamesrvAddr(ConfigUtil.isDynamicConfigKey(listenerAnnotation.namesrvAddr()));
		fsConsumerModel.setConsumerConfigKey(consumerConfigKey);
		return fsConsumerModel;
	}

	/**
	 * 校验消费者配置
	 * @param consumerProperties
	 */
	protected void checkConsumerModelProperties(FsConsumerModelProperties consumerProperties, FsConsumerModel fsConsumerModel, RocketListener listenerAnnotation) {
		// Validation runs on the resolved values, so a placeholder that resolves to blank also
		// fails. Only group id and tags are checked here.
		if (StrUtil.isBlank(consumerProperties.getGroupId())) {
			LogUtil.error(log, "ark-spring-boot-starter >> mq消费者groupId不能为空！ >> {}.{}", fsConsumerModel.getBeanName(), fsConsumerModel.getListenerMethod());
			throw new MQConsumerException("ark-spring-boot-starter >> mq消费者groupId不能为空！");
		}
		if (StrUtil.isBlank(consumerProperties.getTags())) {
			LogUtil.error(log, "ark-spring-boot-starter >> mq消费者tag不能为空！ >> {}.{}", fsConsumerModel.getBeanName(), fsConsumerModel.getListenerMethod());
			throw new MQConsumerException("ark-spring-boot-starter >> mq消费者tag不能为空！");
		}

	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		// Spring calls this before run, since the bean implements ApplicationContextAware.
		this.ctx = applicationContext;
	}

	/**
	 * This class only stores the interceptor management and never reads it. Subclasses can pass it
	 * on when they build consumers.
	 */
	public void setConsumerInterceptorManagement(IConsumerInterceptorManagement consumerInterceptorManagement) {
		this.consumerInterceptorManagement = consumerInterceptorManagement;
	}

	/**
	 * 容器销毁时关闭所有消费者
	 */
	@PreDestroy
	public void close() {
		// Called by the container on destroy. The map holds one consumer per group id, so each
		// consumer is shut down once.
		valratixConsumerMap.values().forEach(IValratixConsumer::shutdown);
	}

	public List<IValratixConsumer> getValratixConsumerList(){
		// Returns a new list, so callers cannot add to or remove from the group map.
		return new ArrayList<IValratixConsumer>(valratixConsumerMap.values());
	}
}
