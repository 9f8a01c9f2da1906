/*
 * At startup, finds Spring beans annotated with @RocketConsumer and turns each of their
 * @RocketListener methods into a consumer model whose settings are resolved against the context.
 * Models are grouped by GROUP_ID into Aliyun ONS ConsumerBeans, reusing a ConsumerBean already
 * defined in the context when one has the same group. Each listener is bound as a subscription
 * (topic plus tag expression) that dispatches to a RocketListenerProxy. The beans are then started
 * and registered as singletons. Beans built here are tracked in consumeMap so that they can be
 * shut down when the container is destroyed.
 */
package com.valratix.ark.spring.boot.starter.core.mq.rocketmq.consumer;

import com.aliyun.openservices.ons.api.MessageListener;
import com.aliyun.openservices.ons.api.PropertyKeyConst;
import com.aliyun.openservices.ons.api.bean.ConsumerBean;
import com.aliyun.openservices.ons.api.bean.Subscription;
import com.valratix.ark.spring.boot.starter.annotation.mq.RocketConsumer;
import com.valratix.ark.spring.boot.starter.annotation.mq.RocketListener;
import com.valratix.ark.spring.boot.starter.core.mq.base.consumer.FsConsumerModel;
import com.valratix.ark.spring.boot.starter.core.mq.base.consumer.FsConsumerModelProperties;
import com.valratix.ark.spring.boot.starter.enums.ConsumerParamTypeEnum;
import com.valratix.ark.spring.boot.starter.enums.ConsumerReturnTypeEnum;
import com.valratix.ark.spring.boot.starter.exception.MQConsumerException;
import com.valratix.ark.spring.boot.starter.util.ConfigUtil;
import com.valratix.ark.spring.boot.starter.util.LogUtil;
import com.valratix.ark.spring.boot.starter.util.NumberUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * RocketMQ消费者
 */
public class RocketConsumerContainer implements ApplicationRunner, ApplicationContextAware {

    private final static Logger log = LoggerFactory.getLogger(RocketConsumerContainer.class);

    /**
     * Set by Spring's Aware callback during bean initialisation, before run() is called; every
     * step of run() reads it for bean lookup and placeholder resolution.
     */
    private ApplicationContext ctx;

    /**
     * GROUP_ID to ConsumerBean, holding only the beans this container created. It lets later
     * listeners of the same group join an existing bean, and it is the set that close() shuts
     * down.
     */
    private ConcurrentHashMap<String, ConsumerBean> consumeMap = new ConcurrentHashMap<>(16);

    /**
     * Called by Spring Boot once the context is refreshed. The steps must keep this order: an
     * invalid listener method throws MQConsumerException during step 2, before any consumer is
     * created or started, and subscriptions are all bound before start.
     */
    @Override
    public void run(ApplicationArguments args) throws Exception {
        // 1. 获取消费者类
        Map<String, Object> rocketConsumer = ctx.getBeansWithAnnotation(RocketConsumer.class);
        // With no annotated beans, nothing is created and the success line is not logged.
        if (rocketConsumer == null || rocketConsumer.size() == 0) {
            return;
        }

        // 2. 解析消费者对象
        List<FsConsumerModel> fsConsumerModelList = resolveRocketConsumeModel(rocketConsumer);

        // 3. 批量创建ConsumerBean
        List<ConsumerBean> consumerBeanList = batchCreateConsumeBean(fsConsumerModelList);

        // 4. 启动所有消费者
        consumeStart(consumerBeanList);

        // 5. 注册进spring容器
        registerSpringCtx(consumerBeanList);

        // 6. 应用成功启动日志
        log.info("ark-spring-boot-starter >> Rocket mq started successfully!");
    }

    /**
     * consumerBeanList is null when no listener methods were found. The cast assumes ctx is an
     * AbstractApplicationContext; any other context type fails with ClassCastException.
     */
    private void registerSpringCtx(List<ConsumerBean> consumerBeanList) {
        if (consumerBeanList == null) {
            return;
        }
        AbstractApplicationContext abstractApplicationContext = (AbstractApplicationContext) ctx;
        ConfigurableListableBeanFactory beanFactory = abstractApplicationContext.getBeanFactory();
        for (ConsumerBean consumerBean : consumerBeanList) {
            String groupId = consumerBean.getProperties().getProperty(PropertyKeyConst.GROUP_ID);
            // For example, group "GID_order" becomes "@mq-consume-GID_order". A context-defined
            // ConsumerBean that was reused also gets this second name.
            String beanName = "@mq-consume-" + groupId;
            // Spring's registerSingleton throws IllegalStateException if the name is already
            // taken.
            beanFactory.registerSingleton(beanName, consumerBean);
        }
    }

    /**
     * 解析Rocket消费者
     * @param rocketConsumer
     * @return
     */
    private List<FsConsumerModel> resolveRocketConsumeModel(Map<String, Object> rocketConsumer) {
        // Produces one model per annotated method, so a @RocketConsumer bean without listener
        // methods contributes nothing.
        List<FsConsumerModel> list = new ArrayList<>();
        if (rocketConsumer == null) {
            return list;
        }
        for (Map.Entry<String, Object> entry : rocketConsumer.entrySet()) {
            // 1. 遍历标注了@RocketConsumer的消费者
            Object target = entry.getValue();

            // 2. 获取RocketConsumer上的topic
            // 类代理上没有注解和监听方法, 从用户类读取
            Class<?> targetClass = ClassUtils.getUserClass(target);
            // getUserClass strips a CGLIB subclass. Without it, the annotation lookup on a proxied
            // bean would return null and the next line would throw NullPointerException.
            RocketConsumer classAnnotation = targetClass.getAnnotation(RocketConsumer.class);
            // The topic is taken from the class annotation and shared by every listener method of
            // the bean; it is still unresolved here and goes through ConfigUtil later.
            String topic = classAnnotation.topic();

            // 3. 查找@RocketConsumer中标注了@RocketListener的方法
            Method[] methods = targetClass.getDeclaredMethods();
            // getDeclaredMethods covers only methods declared on the class itself, so inherited
            // listener methods are not picked up.
            for (Method m: methods) {
                RocketListener annotation = m.getAnnotation(RocketListener.class);

                // 4. 使用@RocketListener参数来组建FsConsumerModel
                if (annotation != null) {
                    // The key is the bean name and the value is the bean instance from the
                    // context, not the unwrapped class.
                    list.add(createRocketConsumerModel(entry.getKey(), entry.getValue(), m, annotation, topic));
                }
            }
        }
        return list;
    }

    /**
     * 消费者方法参数校验
     *
     * @param target
     * @param listenerMethod
     */
    private void checkRocketListener(Object target, Method listenerMethod) {
        // Rules: exactly one parameter, and both the parameter type and the return type must match
        // an enum entry by fully qualified class name, so a subclass of an allowed type is
        // rejected. Every failure logs the offending class and method and then throws.
        if (listenerMethod.getParameterCount() != 1) {
            LogUtil.error(log, "ark-spring-boot-starter >> MQ消费函数参数数量必须为1,且类型必须为FsMessage、String、阿里云的Message其中之一! {}.{}", target.getClass().getName(), listenerMethod.getName());
            throw new MQConsumerException("ark-spring-boot-starter >> rocketmq消费者创建失败！");
        }
        Class<?> parameterType = listenerMethod.getParameterTypes()[0];
        ConsumerParamTypeEnum paramTypeEnum = ConsumerParamTypeEnum.getByValue(parameterType.getName());
        if (paramTypeEnum == null) {
            LogUtil.error(log, "ark-spring-boot-starter >> MQ消费函数参数数量必须为1,且类型必须为FsMessage、String、阿里云的Message其中之一! {}.{}", target.getClass().getName(), listenerMethod.getName());
            throw new MQConsumerException("ark-spring-boot-starter >> rocketmq消费者创建失败！");
        }
        Class<?> returnType = listenerMethod.getReturnType();
        ConsumerReturnTypeEnum returnTypeEnum = ConsumerReturnTypeEnum.getByValue(returnType.getName());
        if (returnTypeEnum == null) {
            LogUtil.error(log, "ark-spring-boot-starter >> MQ消费函数返回值类型必须为无返回值(通过异常来控制消息重新消费)或者阿里云的com.aliyun.openservices.ons.api.Action! {}.{}", target.getClass().getName(), listenerMethod.getName());
            throw new MQConsumerException("ark-spring-boot-starter >> rocketmq消费者创建失败！");
        }
    }

    /**
     * 批量创建消费者对象
     *
     * @param fsConsumerModelList
     */
    private List<ConsumerBean> batchCreateConsumeBean(List<FsConsumerModel> fsConsumerModelList) {
        // Returns null rather than an empty list; registerSpringCtx and consumeStart both check
        // for null.
        if (null == fsConsumerModelList || fsConsumerModelList.size() == 0) {
            return null;
        }
        // Context-defined beans are looked up once, keyed by their GROUP_ID.
        Map<String, ConsumerBean> consumerBeanMap = getConsumerBeanMapForCtx(ctx);
        List<ConsumerBean> consumerBeanList = new ArrayList<>();
        for (FsConsumerModel fsConsumerModel : fsConsumerModelList) {
            // A ConsumerBean already defined in the context with the same GROUP_ID, or one built
            // here for an earlier listener of that GROUP_ID, is reused, and this listener is added
            // to its subscriptions. Otherwise a new bean is built from the listener's properties.
            ConsumerBean consumerBean = consumerBeanMap.get(fsConsumerModel.getConsumerProperties().getGroupId());
            consumerBean = (consumerBean != null) ? consumerBean : consumeMap.get(fsConsumerModel.getConsumerProperties().getGroupId());
            consumerBean = (consumerBean != null) ? consumerBean : createConsumeBean(fsConsumerModel);
            // Binding happens on every pass, so a reused bean accumulates one subscription per
            // listener of its group.
            bindSubscriptionMethod(fsConsumerModel, consumerBean);
            // Each bean is listed once, so it is started and registered once.
            if (!consumerBeanList.contains(consumerBean)) {
                consumerBeanList.add(consumerBean);
            }
        }
        return consumerBeanList;
    }

    /**
     * Re-keys the context's ConsumerBeans from bean name to GROUP_ID and fails fast on a bean
     * without properties.
     */
    private Map<String, ConsumerBean> getConsumerBeanMapForCtx(ApplicationContext ctx) {
        Map<String, ConsumerBean> consumerBeanMap = ctx.getBeansOfType(ConsumerBean.class);
        if (consumerBeanMap == null || consumerBeanMap.size() == 0) {
            return new HashMap<>();
        }
        Map<String, ConsumerBean> groupConsumerBeanMap = new HashMap<>(consumerBeanMap.size());
        for (Map.Entry<String, ConsumerBean> entry : consumerBeanMap.entrySet()) {
            Properties properties = entry.getValue().getProperties();
            if (properties == null) {
                LogUtil.error(log, "ark-spring-boot-starter >> ConsumerBean的参数未设置! beanName={}", entry.getKey());
                throw new MQConsumerException("ark-spring-boot-starter >> rocketmq消费者创建失败！");
            }
            String key = properties.getProperty(PropertyKeyConst.GROUP_ID);
            // If two context beans share a GROUP_ID, the later one in iteration order replaces the
            // earlier one.
            groupConsumerBeanMap.put(key, entry.getValue());
        }
        return groupConsumerBeanMap;
    }

    /**
     * 将方法订阅到consumerBean中
     *
     * @param fsConsumerModel
     * @param consumerBean
     */
    private void bindSubscriptionMethod(FsConsumerModel fsConsumerModel, ConsumerBean consumerBean) {
        // 得到已订阅好的方法方法Map
        FsConsumerModelProperties fsConsumerModelProperties = fsConsumerModel.getConsumerProperties();
        // An existing table is mutated in place. A fresh map is made only when the bean has none
        // yet, which is why the table is set back on the bean afterwards.
        Map<Subscription, MessageListener> subscriptionTable = (consumerBean.getSubscriptionTable() == null) ? new HashMap<>() : consumerBean.getSubscriptionTable();
        Subscription subscription = new Subscription();
        subscription.setTopic(fsConsumerModelProperties.getTopic());
        subscription.setExpression(fsConsumerModelProperties.getTags());
        // Each subscription gets its own proxy built from this listener's model, so messages for
        // this topic and tag reach only this method.
        subscriptionTable.put(subscription, new RocketListenerProxy(fsConsumerModel, null));
        consumerBean.setSubscriptionTable(subscriptionTable);
    }

    /**
     * Properties is a Hashtable, which rejects null values. Any of these settings that resolved to
     * null therefore fails here with NullPointerException. The charset is not copied into the
     * properties; it remains only in the model.
     */
    private ConsumerBean createConsumeBean(FsConsumerModel consumerModel) {
        FsConsumerModelProperties fsConsumerModelProperties = consumerModel.getConsumerProperties();
        ConsumerBean consumerBean = new ConsumerBean();
        Properties properties = new Properties();
        properties.setProperty(PropertyKeyConst.GROUP_ID, fsConsumerModelProperties.getGroupId());
        properties.setProperty(PropertyKeyConst.AccessKey, fsConsumerModelProperties.getAccessKey());
        properties.setProperty(PropertyKeyConst.SecretKey, fsConsumerModelProperties.getSecretKey());
        properties.setProperty(PropertyKeyConst.NAMESRV_ADDR, fsConsumerModelProperties.getNamesrvAddr());
        properties.setProperty(PropertyKeyConst.MaxReconsumeTimes, fsConsumerModelProperties.getMaxReconsumeTimes());
        properties.setProperty(PropertyKeyConst.ConsumeThreadNums, getConsumeThreadNums(fsConsumerModelProperties));
        properties.setProperty(PropertyKeyConst.ConsumeTimeout, fsConsumerModelProperties.getConsumeTimeout());

        consumerBean.setProperties(properties);

        // Only beans created here are tracked, so close() shuts down these at destroy and not
        // ConsumerBeans defined elsewhere in the context.
        consumeMap.put(consumerModel.getConsumerProperties().getGroupId(), consumerBean);
        return consumerBean;
    }

    /**
     * 获取消费者线程数
     *
     * @param fsConsumerModelProperties
     * @return
     */
    private String getConsumeThreadNums(FsConsumerModelProperties fsConsumerModelProperties) {
        // An empty or non-numeric value falls back to twice the logical CPU count. For example, 4
        // processors give "8", and "abc" also gives "8" on that machine.
        String consumeThreadNums = fsConsumerModelProperties.getConsumeThreadNums();
        if (StringUtils.isEmpty(consumeThreadNums) || !NumberUtil.isNumber(consumeThreadNums)) {
            // 获取CPU的逻辑个数
            consumeThreadNums = Integer.toString(Runtime.getRuntime().availableProcessors() * 2);
        }
        return consumeThreadNums;
    }

    /**
     * 创建RocketMQ消费者模型
     * 与Spring中定义的方法、bean组成一个完整的消费者模型
     *
     * @param beanName
     * @param targetBean
     * @param listenerMethod
     * @param listenerAnnotation
     * @param topic
     * @return
     */
    private FsConsumerModel createRocketConsumerModel(String beanName, Object targetBean, Method listenerMethod, RocketListener listenerAnnotation, String topic) {
        // Validation runs first, so the two enum lookups below cannot return null.
        checkRocketListener(targetBean, listenerMethod);
        FsConsumerModel fsConsumerModel = new FsConsumerModel();
        fsConsumerModel.setBeanName(beanName);
        fsConsumerModel.setListenerMethod(listenerMethod);
        fsConsumerModel.setTarget(targetBean);
        ConsumerParamTypeEnum paramTypeEnum = ConsumerParamTypeEnum.getByValue(listenerMethod.getParameterTypes()[0].getName());
        fsConsumerModel.setParamTypeEnum(paramTypeEnum);
        ConsumerReturnTypeEnum returnTypeEnum = ConsumerReturnTypeEnum.getByValue(listenerMethod.getReturnType().getName());
        fsConsumerModel.setReturnTypeEnum(returnTypeEnum);

        FsConsumerModelProperties consumerProperties = new FsConsumerModelProperties();

        // The group and the other settings come from the method's @RocketListener, while the topic
        // comes from the class's @RocketConsumer; each value passes through ConfigUtil with the
        // context.
        consumerProperties.setGroupId(ConfigUtil.getProperty(listenerAnnotation.groupId(), ctx));
        consumerProperties.setTopic(ConfigUtil.getProperty(topic, ctx));
        consumerProperties.setTags(ConfigUtil.getProperty(listenerAnnotation.tags(), ctx));
        consumerProperties.setConsumeTimeout(ConfigUtil.getProperty(listenerAnnotation.consumeTimeout(), ctx));
        consumerProperties.setMaxReconsumeTimes(ConfigUtil.getProperty(listenerAnnotation.maxReconsumeTimes(), ctx));
        consumerProperties.setConsumeThreadNums(ConfigUtil.getProperty(listenerAnnotation.consumeThreadNums(), ctx));
        consumerProperties.setCharsetName(ConfigUtil.getProperty(listenerAnnotation.msgContentCharset(), ctx));
        consumerProperties.setAccessKey(ConfigUtil.getProperty(listenerAnnotation.accessKey(), ctx));
        consumerProperties.setSecretKey(ConfigUtil.getProperty(listenerAnnotation.secretKey(), ctx));
        consumerProperties.setNamesrvAddr(ConfigUtil.getProperty(listenerAnnotation.namesrvAddr(), ctx));
        fsConsumerModel.setConsumerProperties(consumerProperties);
        return fsConsumerModel;
    }

    /**
     * 多个消费者同时开启
     *
     * @param consumerBeanList
     */
    private void consumeStart(List<ConsumerBean> consumerBeanList) {
        if (consumerBeanList == null || consumerBeanList.size() == 0) {
            return;
        }
        // Beans are started concurrently on the common fork-join pool. If one start throws, the
        // exception leaves forEach and run() aborts, while other beans may already have started.
        consumerBeanList.parallelStream().forEach(consumerBean -> {
            consumerBean.start();
        });
    }

    /**
     * Invoked by Spring when the container bean is destroyed; it iterates consumeMap, so it covers
     * only the beans built in createConsumeBean.
     */
    @PreDestroy
    private void close() {
        for (ConsumerBean c : consumeMap.values()) {
            c.shutdown();
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.ctx = applicationContext;
    }
}
