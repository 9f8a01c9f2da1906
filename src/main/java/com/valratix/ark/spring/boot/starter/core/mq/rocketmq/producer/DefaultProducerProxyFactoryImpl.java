/*
 * Builds producers backed by the Aliyun ONS client and wraps producer interfaces in JDK dynamic
 * proxies. Both create methods resolve a ProducerBean by group id. They look first among
 * ProducerBean instances already in the Spring context, which are collected once and cached in
 * aliyunProducerBeanMap. Otherwise they configure a new bean from the FsProducerModel, then start
 * the bean and wrap it. createIValratixProducer adds the interceptor actuator and the transaction
 * manager, while createSimpleValratixProducer wraps the bean alone. The interceptor management
 * must be set before createIValratixProducer is called.
 */
package com.valratix.ark.spring.boot.starter.core.mq.rocketmq.producer;

import com.aliyun.openservices.ons.api.PropertyKeyConst;
import com.aliyun.openservices.ons.api.bean.ProducerBean;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsProducerModel;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.IValratixProducer;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.TransactionMessageManage;
import com.valratix.ark.spring.boot.starter.core.mq.rocketmq.interceptor.IProducerInterceptorManagement;
import com.valratix.ark.spring.boot.starter.exception.MQConsumerException;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * 默认实现的消息生产者代理，其实现是阿里云消息服务
 */
public class DefaultProducerProxyFactoryImpl extends AbstractProducerProxyFactory {
    private static final Logger log = LoggerFactory.getLogger(DefaultProducerProxyFactoryImpl.class);

    private IProducerInterceptorManagement producerInterceptorManagement;

    /**
     * Maps group id to ProducerBean for beans defined in the Spring context; it stays null until
     * the first create call fills it, and beans added to the context after that are not picked up.
     */
    private Map<String, ProducerBean> aliyunProducerBeanMap = null;

    /**
     * The proxy implements only producerInterface, so that type must be an interface; every call
     * on it goes to a RocketProducerProxyHandler that holds this factory, the producer model and
     * the transaction manager.
     */
    @Override
    public <T> T buildProducerProxy(IValratixProducer valratixProducer, TransactionMessageManage transactionMessageManage,
                                    FsProducerModel producerModel, Class<T> producerInterface) {
        RocketProducerProxyHandler producerProxyHandler = new RocketProducerProxyHandler(valratixProducer, producerModel,
                transactionMessageManage, this);

        @SuppressWarnings("unchecked")
        T instance = (T) Proxy.newProxyInstance(producerInterface.getClassLoader(),
                new Class<?>[]{producerInterface}, producerProxyHandler);

        return instance;
    }

    @Override
    public IValratixProducer createIValratixProducer(FsProducerModel fsProducerModel, TransactionMessageManage transactionMessageManage,
                                                 boolean isNewProducer) {
        // applicationContext comes from the parent class and must be set before the first create
        // call.
        if (aliyunProducerBeanMap == null) {// 刷新spring容器中配置的producer
            aliyunProducerBeanMap = this.getProducerBeanMapForCtx(applicationContext);
        }

        ProducerBean producerBean = aliyunProducerBeanMap.get(fsProducerModel.getGroupId());
        // isNewProducer forces a separate bean even when the context already holds one for the
        // same group id; the new bean is not added to the cached map.
        if (producerBean == null || isNewProducer) {
            producerBean = this.createProducerBean(fsProducerModel);
        }

        // Start is called here for every bean returned, whether it was taken from the context or
        // newly built, so a context bean reused by several calls is started by each of them.
        producerBean.start();

        log.info("ark-spring-boot-starter >> createIValratixProducer >> [实际]生产者bean创建成功 >> groupId={}", fsProducerModel.getGroupId());

        // Calls getProducerInterceptorActuator on the injected management object, which is why
        // setProducerInterceptorManagement must have run first.
        IValratixProducer iValratixProducer = new AliyunValratixProducerImpl(producerBean, fsProducerModel.getCharsetName(),
                producerInterceptorManagement.getProducerInterceptorActuator(), transactionMessageManage);

        return iValratixProducer;
    }

    @Override
    public IValratixProducer createSimpleValratixProducer(FsProducerModel fsProducerModel) {
        if (aliyunProducerBeanMap == null) {// 刷新spring容器中配置的producer
            aliyunProducerBeanMap = this.getProducerBeanMapForCtx(applicationContext);
        }

        ProducerBean producerBean = aliyunProducerBeanMap.get(fsProducerModel.getGroupId());
        // Unlike createIValratixProducer, an existing context bean for the group is always reused
        // here, and the result carries no interceptors or transaction manager.
        if (producerBean == null) {
            producerBean = this.createProducerBean(fsProducerModel);
        }

        producerBean.start();

        IValratixProducer iValratixProducer = new SimpleValratixProducerImpl(producerBean, fsProducerModel.getCharsetName());

        return iValratixProducer;
    }

    /**
     * Properties.setProperty rejects null values with NullPointerException, so the group id,
     * credentials, name server address and send timeout must all be non-null in the model; the
     * timeout is passed as the model's string.
     */
    private ProducerBean createProducerBean(FsProducerModel fsProducerModel) {
        ProducerBean producerBean = new ProducerBean();
        final Properties properties = new Properties();
        properties.setProperty(PropertyKeyConst.GROUP_ID, fsProducerModel.getGroupId());
        properties.setProperty(PropertyKeyConst.AccessKey, fsProducerModel.getAccessKey());
        properties.setProperty(PropertyKeyConst.SecretKey, fsProducerModel.getSecretKey());
        properties.setProperty(PropertyKeyConst.NAMESRV_ADDR, fsProducerModel.getNamesrvAddr());
        properties.setProperty(PropertyKeyConst.SendMsgTimeoutMillis, fsProducerModel.getSendMsgTimeoutMillis());

        producerBean.setProperties(properties);

        return producerBean;
    }

    /**
     * <p>
     * 获取springContext中的ProducerBean信息
     * </p>
     *
     * @param ctx the spring context
     * @return map key 是groupId
     */
    private Map<String, ProducerBean> getProducerBeanMapForCtx(ApplicationContext ctx) {
        // getBeansOfType keys its result by bean name; the loop below re-keys each bean by its
        // configured group id.
        Map<String, ProducerBean> producerBeanMap = ctx.getBeansOfType(ProducerBean.class);
        if (producerBeanMap == null || producerBeanMap.size() == 0) {
            return new ConcurrentHashMap<>();
        }

        Map<String, ProducerBean> groupProducerBeanMap = new ConcurrentHashMap<String, ProducerBean>(
                producerBeanMap.size());
        for (Map.Entry<String, ProducerBean> entry : producerBeanMap.entrySet()) {
            Properties properties = entry.getValue().getProperties();
            if (properties == null) {
                log.error("ark-spring-boot-starter >> 自定义producerBean的参数未设置! beanName={}", entry.getKey());
                // A context ProducerBean without properties aborts the whole lookup, so no
                // producer can be created until that bean is configured.
                throw new MQConsumerException("ark-spring-boot-starter >> rocketmq生产者者创建失败！");
            }

            // GROUP_ID takes precedence over ProducerId; if a bean sets neither, the key is null
            // and ConcurrentHashMap.put throws NullPointerException.
            String key = properties.getProperty(PropertyKeyConst.GROUP_ID) == null ? properties.getProperty(PropertyKeyConst.ProducerId)
                    : properties.getProperty(PropertyKeyConst.GROUP_ID);

            // Two beans with the same group id overwrite each other, so the one iterated last is
            // kept.
            groupProducerBeanMap.put(key, entry.getValue());
        }

        return groupProducerBeanMap;
    }

    public void setProducerInterceptorManagement(IProducerInterceptorManagement producerInterceptorManagement) {
        this.producerInterceptorManagement = producerInterceptorManagement;
    }
}
