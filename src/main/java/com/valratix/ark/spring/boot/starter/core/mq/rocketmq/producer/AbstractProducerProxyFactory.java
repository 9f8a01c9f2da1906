/*
 * Turns a RocketMQ producer interface into a working proxy object. bulidRocketProducerProxy reads
 * the interface's @RocketProducer annotation and each method's @RocketMessage or
 * @RocketMessageAsync (plus an optional @TransactionMessage), resolves their values through
 * ConfigUtil against the Spring context, and validates the result as an FsProducerModel. It then
 * looks up an optional TransactionMessageManage bean, gets a producer keyed by groupId, and hands
 * producer creation and proxy construction to subclasses. Last, it records which dynamic
 * configuration keys feed the proxy's access and secret keys, so later config changes can be
 * written into the model that the proxy handler holds.
 */
package com.valratix.ark.spring.boot.starter.core.mq.rocketmq.producer;

import cn.hutool.core.util.ReflectUtil;

import com.valratix.ark.spring.boot.starter.annotation.mq.RocketMessage;
import com.valratix.ark.spring.boot.starter.annotation.mq.RocketMessageAsync;
import com.valratix.ark.spring.boot.starter.annotation.mq.RocketProducer;
import com.valratix.ark.spring.boot.starter.annotation.mq.TransactionMessage;
import com.valratix.ark.spring.boot.starter.constant.CommonConfigConstant;
import com.valratix.ark.spring.boot.starter.core.mq.base.FsMqCustomConfig;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsProducerConfigUpdateModel;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsProducerModel;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.IValratixProducer;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.IProducerConfigUpdateHandler;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.IProducerProxyFactory;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.TransactionMessageManage;
import com.valratix.ark.spring.boot.starter.core.mq.rocketmq.producer.transaction.TransactionMessageMethodModel;
import com.valratix.ark.spring.boot.starter.enums.ProducerParamTypeEnum;
import com.valratix.ark.spring.boot.starter.enums.ProducerReturnTypeEnum;
import com.valratix.ark.spring.boot.starter.enums.ProducerSendTypeEnum;
import com.valratix.ark.spring.boot.starter.enums.ProducerTypeEnum;
import com.valratix.ark.spring.boot.starter.exception.MQProducerException;
import com.valratix.ark.spring.boot.starter.util.ConfigUtil;
import com.valratix.ark.spring.boot.starter.util.NumberUtil;
import com.valratix.ark.spring.boot.starter.util.StrUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 默认producer代理工厂
 *
 */
@Slf4j
@RocketProducer
public abstract class AbstractProducerProxyFactory implements IProducerProxyFactory, ApplicationContextAware {

    /**
     * Spring sets this through setApplicationContext. Every resolve, bean lookup and validation in
     * this class reads it, so a proxy built before injection would have no context to resolve
     * against.
     */
    protected ApplicationContext applicationContext;

    /**
     * 已实例化的生产者实例 groupId与其一一对应
     */
    protected final Map<String, IValratixProducer> fsProducerCacheMap = new ConcurrentHashMap<>();

    /**
     * 管理生产者代理Handler的配置映射关系，用于动态配置变更
     * key是动态配置key，value是对应的配置更新模型集合
     */
    private final Map<String, Set<FsProducerConfigUpdateModel>> configKeyToProxyHandlerMap = new ConcurrentHashMap<>();

    /**
     * 获取配置key与生产者配置更新模型之间的映射关系
     *
     * @return
     */
    @Override
    public Map<String, Set<FsProducerConfigUpdateModel>> getFsProducerConfigUpdateModelMap() {
        // Returns the live map, not a copy, so callers see every mapping that later builds
        // register.
        return configKeyToProxyHandlerMap;
    }

    /**
     * 注册配置key与配置更新模型之间的映射
     *
     * @param configKey
     * @param producerConfigUpdateModel
     */
    private void registerConfigKeyMapping(String configKey, FsProducerConfigUpdateModel producerConfigUpdateModel) {
        // Each config key gets a concurrent set on first use. Several proxies, or the access and
        // secret key of one proxy, can register under the same key and all are kept. Because it is
        // a Set, models that are equal under FsProducerConfigUpdateModel's equals collapse into
        // one entry.
        configKeyToProxyHandlerMap.computeIfAbsent(configKey, k -> ConcurrentHashMap.newKeySet()).add(producerConfigUpdateModel);
    }

    /**
     * 构建rocketmq 生产者代理
     *
     * @param producerInterface
     * @param <T>
     * @return
     */
    @Override
    public <T> T bulidRocketProducerProxy(Class<T> producerInterface) {
        // 解析生产者接口
        FsProducerModel producerModel = resolveProducerInterface(producerInterface, applicationContext);
        // May be null when no TransactionMessageManage bean exists. Transaction methods were
        // already rejected during the resolve above in that case, so only producers without
        // transaction methods reach this point with a null manager.
        TransactionMessageManage transactionMessageManage = getTransactionMessageManage(applicationContext);
        // Returns the producer already cached for the model's groupId; otherwise the subclass
        // creates one with isNewProducer set to false.
        IValratixProducer valratixProducer = getValratixProducer(producerModel, transactionMessageManage);
        // The subclass builds the proxy. registerConfigKeyMapping below calls
        // Proxy.getInvocationHandler on it, so the result must be a JDK dynamic proxy or that call
        // throws IllegalArgumentException.
        T instance = buildProducerProxy(valratixProducer, transactionMessageManage, producerModel, producerInterface);
        // 注册配置变更关系
        registerConfigKeyMapping(instance);
        // The cache is emptied after every build. A later build with the same groupId therefore
        // finds no cached entry and gets a freshly created producer.
        clearValratixProducerCache();
        return instance;
    }

    /**
     * Registers config-update mappings only for a proxy whose handler implements
     * IProducerConfigUpdateHandler; proxies with any other handler are skipped without a log. The
     * argument must be a java.lang.reflect.Proxy instance.
     */
    public <T> void registerConfigKeyMapping(T instance) {
        // 获取代理对象的 InvocationHandler
        InvocationHandler handler = Proxy.getInvocationHandler(instance);
        if (handler instanceof IProducerConfigUpdateHandler) {
            IProducerConfigUpdateHandler proxyHandler = (IProducerConfigUpdateHandler) handler;
            // The model comes from the handler, not from the build, so updates write into the very
            // model object the handler returns.
            FsProducerModel producerModel = proxyHandler.getFsProducerModel();
            // 将 accessKey 和其映射关系注册到 Map 中
            if (ConfigUtil.isDynamicProperty(producerModel.getOriginalAccessKey())) {
                // 创建 accessKey 的配置更新模型
                FsProducerConfigUpdateModel accessKeyModel = new FsProducerConfigUpdateModel();
                // Only keys that ConfigUtil reports as dynamic are registered, because a literal
                // value has no config key to watch. The stored key is the one ConfigUtil extracts
                // from the original placeholder text, not the resolved value.
                accessKeyModel.setKey(ConfigUtil.getDynamicKey(producerModel.getOriginalAccessKey()));
                accessKeyModel.setTarget(producerModel);
                // The reflected Field is the model's field named "accessKey", so an update writes
                // the new value directly onto producerModel. Renaming that field in
                // FsProducerModel would break this lookup.
                accessKeyModel.setField(ReflectUtil.getField(producerModel.getClass(), "accessKey"));
                // The handler is stored with the field and target, so code that applies an update
                // can reach this proxy's handler as well as the model field.
                accessKeyModel.setConfigUpdateHandler(proxyHandler);
                // The dynamic key is derived again here. It must match the key stored in the model
                // above, or a lookup by key would not find this entry.
                registerConfigKeyMapping(ConfigUtil.getDynamicKey(producerModel.getOriginalAccessKey()), accessKeyModel);
            }
            // 将 secretKey 和其映射关系注册到 Map 中
            if (ConfigUtil.isDynamicProperty(producerModel.getOriginalSecretKey())) {
                // 创建 secretKey 的配置更新模型
                FsProducerConfigUpdateModel secretKeyModel = new FsProducerConfigUpdateModel();
                // Uses the same derivation as the access key, applied to the original secret-key
                // text. If both placeholders name the same config key, both models land in one
                // set.
                secretKeyModel.setKey(ConfigUtil.getDynamicKey(producerModel.getOriginalSecretKey()));
                secretKeyModel.setTarget(producerModel);
                // Bound to the field named "secretKey". It shares the resolved producerModel as target
                // with the accessKey entry, so both updates write into the same object the handler
                // holds.
                secretKeyModel.setField(ReflectUtil.getField(producerModel.getClass(), "secretKey"));
                secretKeyModel.setConfigUpdateHandler(proxyHandler);
                registerConfigKeyMapping(ConfigUtil.getDynamicKey(producerModel.getOriginalSecretKey()), secretKeyModel);
            }
            // Logs the original access-key text, which may be a placeholder or a literal value.
            log.debug("ark-spring-boot-starter >> 已注册生产者代理Handler的配置映射关系: {}", producerModel.getOriginalAccessKey());
        }
    }


    /**
     * 获取当前事务消息管理器
     *
     * @param ctx
     * @return
     */
    public TransactionMessageManage getTransactionMessageManage(ApplicationContext ctx) {
        // Any exception from the bean lookup counts as "no manager". Transaction messages are then
        // unavailable, but this method does not fail.
        try {
            Map<String, TransactionMessageManage> map = ctx.getBeansOfType(TransactionMessageManage.class);
            // An empty bean map also yields null, but without the warning log.
            if (map.size() == 0) {
                return null;
            }
            // If there are several manager beans, the entry the returned map iterates first is
            // used and the others are ignored.
            return map.entrySet().iterator().next().getValue();
        } catch (Exception e) {
            log.warn("ark-spring-boot-starter >> 当前应用未配置TransactionMessageManage,暂无法使用事务消息功能！");
            return null;
        }
    }

    /**
     * 获取FshowsProducer
     * 1、防止生产者重复创建 groupId一样的实例
     *
     * @param fsProducerModel
     * @param transactionMessageManage
     * @return
     */
    @Override
    public IValratixProducer getValratixProducer(FsProducerModel fsProducerModel, TransactionMessageManage transactionMessageManage) {
        if (fsProducerCacheMap.containsKey(fsProducerModel.getGroupId())) {
            return fsProducerCacheMap.get(fsProducerModel.getGroupId());
        }
        // 初始化FshowsProducer
        IValratixProducer valratixProducer = createIValratixProducer(fsProducerModel, transactionMessageManage, false);
        // The producer is stored under the resolved groupId. Two models that resolve to the same
        // groupId share one producer while the cache holds it.
        fsProducerCacheMap.put(fsProducerModel.getGroupId(), valratixProducer);
        return valratixProducer;
    }

    /**
     * Called at the end of every bulidRocketProducerProxy. Only the groupId lookup is dropped;
     * producers handed out earlier are not shut down here.
     */
    @Override
    public void clearValratixProducerCache() {
        this.fsProducerCacheMap.clear();
    }

    /**
     * Subclass hook that creates a producer from a model alone, without a transaction manager. No
     * method in this class calls it.
     */
    public abstract IValratixProducer createSimpleValratixProducer(FsProducerModel fsProducerModel);

    /**
     * Subclass hook that wraps the producer in an implementation of producerInterface. The result
     * must be a java.lang.reflect.Proxy, because registerConfigKeyMapping reads its invocation
     * handler.
     */
    public abstract <T> T buildProducerProxy(IValratixProducer valratixProducer, TransactionMessageManage transactionMessageManage, FsProducerModel producerModel, Class<T> producerInterface);

    /**
     * Subclass hook for the actual producer creation. getValratixProducer always passes false for
     * isNewProducer.
     */
    protected abstract IValratixProducer createIValratixProducer(FsProducerModel fsProducerModel, TransactionMessageManage transactionMessageManage, boolean isNewProducer);

    /**
     * 解析producer接口配置
     *
     * @param producerInterface
     * @param ctx
     * @return
     */
    @SuppressWarnings("rawtypes")
    protected FsProducerModel resolveProducerInterface(Class producerInterface, ApplicationContext ctx) {
        // The interface must carry @RocketProducer. Its values are raw annotation strings that
        // ConfigUtil.getProperty resolves against the context below.
        RocketProducer producerAnnotation = (RocketProducer) producerInterface.getAnnotation(RocketProducer.class);
        // 如果配置了FsMqCustomConfig类，将使用它设置的值，否则使用读取starter默认配置策略
        FsMqCustomConfig fsMqCustomConfig = ConfigUtil.getFsMqCustomConfig(ctx);
        // The custom config overrides the annotation only when the annotation's accessKey still
        // equals CommonConfigConstant.ALIYUN_ACCESS_KEY. Example: with a custom config bean
        // present and accessKey equal to that constant, aliyunAccessKey takes the custom config's
        // value. If accessKey is any other string, or there is no custom config, the annotation
        // string is kept and resolved later through ConfigUtil.
        String aliyunAccessKey = fsMqCustomConfig != null && CommonConfigConstant.ALIYUN_ACCESS_KEY.equals(producerAnnotation.accessKey()) ? fsMqCustomConfig.getAliyunAccessKey() : producerAnnotation.accessKey();
        // Same rule for the secret key, compared against ALIYUN_SECRET_KEY. The two choices are
        // independent, so one key can come from the custom config and the other from the
        // annotation.
        String aliyunSecretKey = fsMqCustomConfig != null && CommonConfigConstant.ALIYUN_SECRET_KEY.equals(producerAnnotation.secretKey()) ? fsMqCustomConfig.getAliyunSecretKey() : producerAnnotation.secretKey();

        if (fsMqCustomConfig != null && CommonConfigConstant.ALIYUN_ACCESS_KEY.equals(producerAnnotation.accessKey())) {
            log.debug("ark-spring-boot-starter >> 使用自定义全局aliyunAccessKey,初始化生产者 >> aliyunAccessKey={}", aliyunAccessKey);
        }
        FsProducerModel fsProducerModel = new FsProducerModel();
        fsProducerModel.setProducerClass(producerInterface);
        // The groupId, timeout, charset and name server are all resolved through ConfigUtil. Empty
        // or non-numeric results are not rejected here; checkFsProducerModel catches them after
        // the model is built.
        fsProducerModel.setGroupId(ConfigUtil.getProperty(producerAnnotation.groupId(), ctx));
        fsProducerModel.setSendMsgTimeoutMillis(ConfigUtil.getProperty(producerAnnotation.sendMsgTimeoutMillis(), ctx));
        fsProducerModel.setCharsetName(ConfigUtil.getProperty(producerAnnotation.msgContentCharset(), ctx));
        fsProducerModel.setAccessKey(ConfigUtil.getProperty(aliyunAccessKey, ctx));
        fsProducerModel.setSecretKey(ConfigUtil.getProperty(aliyunSecretKey, ctx));
        // 保存原始配置名称，无论是否为动态配置
        fsProducerModel.setOriginalAccessKey(aliyunAccessKey);
        fsProducerModel.setOriginalSecretKey(aliyunSecretKey);
        // 不读配置的接口级别超时时间，用于更新
        fsProducerModel.setOriginalSendMsgTimeoutMillis(producerAnnotation.sendMsgTimeoutMillis());
        fsProducerModel.setNamesrvAddr(ConfigUtil.getProperty(producerAnnotation.namesrvAddr(), ctx));

        Map<Method, RocketSendMessageMethodModel> sendMessageMethodModelMap = new HashMap<>();
        // For an interface, getMethods returns every public method, including those inherited from
        // superinterfaces, and each one needs a send annotation or the build fails.
        Method[] methods = producerInterface.getMethods();
        for (Method m : methods) {
            // @RocketMessage is tried first. A method carrying both annotations is resolved as
            // @RocketMessage, and its @RocketMessageAsync is ignored.
            RocketSendMessageMethodModel messageMethodModel = resolveRocketMessage(ctx, producerAnnotation, m);
            if (messageMethodModel == null) {
                messageMethodModel = resolveRocketMessageAsync(ctx, producerAnnotation, m);
            }
            // A method with neither annotation aborts the whole build with MQProducerException
            // before any producer or proxy is created.
            if (messageMethodModel == null) {
                log.error("ark-spring-boot-starter >> {}方法没有标注@RocketMessage或者@RocketMessageAsync注解,生产者自动化配置失败", m);
                throw new MQProducerException("ark-spring-boot-starter >> 检测到" + m + "方法没有标注@RocketMessage或者@RocketMessageAsync注解的方法");
            }
            sendMessageMethodModelMap.put(m, messageMethodModel);
        }
        // For an interface with no methods this map is empty, and checkFsProducerModel accepts
        // that.
        fsProducerModel.setSendMessageMethodModelMap(sendMessageMethodModelMap);
        // 校验解析完配置的生产者是否合法
        checkFsProducerModel(fsProducerModel, ctx);
        return fsProducerModel;
    }

    /**
     * 校验fsProducerModel配置是否OK
     *
     * @param fsProducerModel
     * @param ctx
     */
    protected void checkFsProducerModel(FsProducerModel fsProducerModel, ApplicationContext ctx) {
        String className = fsProducerModel.getProducerClass().getName();
        if (StrUtil.isEmpty(fsProducerModel.getGroupId())) {
            log.error("ark-spring-boot-starter >> {}接口标注没有设置groupId", className);
            throw new MQProducerException("ark-spring-boot-starter >> 检测到" + className + "类的@RocketProducer注解没有设置groupId或配置项未配置");
        }
        if (StrUtil.isEmpty(fsProducerModel.getNamesrvAddr())) {
            log.error("ark-spring-boot-starter >> 检测到mq name server地址配置项'ark.mq.name-server'未配置");
            throw new MQProducerException("ark-spring-boot-starter >> 检测到mq name server地址配置项'ark.mq.name-server'未配置");
        }
        // Only checks that the resolved timeout is something NumberUtil accepts as a number; this
        // method enforces no range.
        if (!NumberUtil.isNumber(fsProducerModel.getSendMsgTimeoutMillis())) {
            log.error("ark-spring-boot-starter >> 检测到生产者'{}'类的sendMsgTimeoutMillis属性为非数字", className);
            throw new MQProducerException("ark-spring-boot-starter >> 检测到生产者'" + className + "'类的sendMsgTimeoutMillis属性为非数字");
        }
        Map<Method, RocketSendMessageMethodModel> sendMessageMethodModelMap = fsProducerModel.getSendMessageMethodModelMap();
        // A null or empty map means there are no methods to check. resolveProducerInterface always
        // sets a map, so the empty case comes from interfaces without methods.
        if (sendMessageMethodModelMap == null || sendMessageMethodModelMap.size() == 0) {
            return;
        }
        // When several methods are misconfigured, the HashMap's iteration order decides which one
        // is reported.
        for (Map.Entry<Method, RocketSendMessageMethodModel> entry : sendMessageMethodModelMap.entrySet()) {
            RocketSendMessageMethodModel messageMethodModel = entry.getValue();
            Method interfaceMethod = messageMethodModel.getInterfaceMethod();
            // methodPath uses only the method name, so overloaded methods produce the same path in
            // errors.
            String methodPath = className + "." + interfaceMethod.getName();
            if (StrUtil.isEmpty(messageMethodModel.getTopic())) {
                log.error("ark-spring-boot-starter >> 检测到生产者方法'{}'的topic属性未设置", methodPath);
                throw new MQProducerException("ark-spring-boot-starter >> 检测到生产者方法'" + methodPath + "'的topic属性未设置或配置项未配置");
            }
            if (StrUtil.isEmpty(messageMethodModel.getTag())) {
                log.error("ark-spring-boot-starter >> 检测到生产者方法'{}'的tag属性未设置", methodPath);
                throw new MQProducerException("ark-spring-boot-starter >> 检测到生产者方法'" + methodPath + "'的tag属性未设置或配置项未配置");
            }
            // Every method's delayTime must resolve to a value NumberUtil accepts, whatever its
            // send type.
            if (!NumberUtil.isNumber(messageMethodModel.getDelayTime())) {
                log.error("ark-spring-boot-starter >> 检测到生产者方法'{}'的delayTime属性为非数字", methodPath);
                throw new MQProducerException("ark-spring-boot-starter >> 检测到生产者方法'" + methodPath + "'的delayTime属性为非数");
            }
            // 校验事务消息相关配置
            checkTransactionMsgConfig(messageMethodModel, methodPath, ctx);
        }
    }

    /**
     * 检测事务配置是否合法
     *
     * @param messageMethodModel
     * @param methodPath
     */
    private void checkTransactionMsgConfig(RocketSendMessageMethodModel messageMethodModel, String methodPath, ApplicationContext ctx) {
        // 如果ProducerTypeEnum不等于TRANSACTION_MESSAGE_PRODUCER则直接返回
        if (!ProducerTypeEnum.TRANSACTION_MESSAGE_PRODUCER.equals(messageMethodModel.getProducerTypeEnum())) {
            // Methods that are not transactional skip every check below, including the manager
            // lookup.
            return;
        }
        // 事务消息仅支持同步发送
        if (!ProducerSendTypeEnum.SYNC.equals(messageMethodModel.getSendTypeEnum())) {
            // resolveRocketMessageAsync always sets ASYNC, so any @RocketMessageAsync method that
            // also carries @TransactionMessage fails here. With @RocketMessage, the sendType
            // attribute must be SYNC.
            log.error("ark-spring-boot-starter >> 事务消息只支持ProducerSendTypeEnum.SYNC(同步发送方式),方法'{}'配置有误", methodPath);
            throw new MQProducerException("ark-spring-boot-starter >> 事务消息只支持ProducerSendTypeEnum.SYNC(同步发送方式),方法'" + methodPath + "'配置有误");
        }

        // 检测事务配置相关的配置是否配置
        if (messageMethodModel.getTransactionMessageMethodModel() == null || !NumberUtil.isNumber(messageMethodModel.getTransactionMessageMethodModel().getTransactionLocalTimeOut())) {
            // Thrown when localTimeOut did not resolve to a number, for example when it names a
            // config item that is not set.
            log.error("ark-spring-boot-starter >> 检测到生产者事务消息方法'{}'的transactionLocalTimeOut属性未设置", methodPath);
            throw new MQProducerException("ark-spring-boot-starter >> 检测到生产者方法'" + methodPath + "'的transactionLocalTimeOut属性未设置或配置项未配置");
        } else {
            // 检测事务消息管理器是否配置
            TransactionMessageManage transactionMessageManage = getTransactionMessageManage(ctx);
            // The manager is looked up again at check time. A transaction method fails the build
            // when no TransactionMessageManage bean exists or the lookup throws.
            if (transactionMessageManage == null) {
                log.error("ark-spring-boot-starter >> 因事务消息管理器未配置,'{}'上的@TransactionMessage注解配置无效,", methodPath);
                throw new MQProducerException("ark-spring-boot-starter >> '" + methodPath + "'上的@TransactionMessage注解配置无法生效,事务管理器未配置");
            }
        }
    }

    /**
     * 解析生产者方法RocketMessage注解信息
     */
    protected RocketSendMessageMethodModel resolveRocketMessage(ApplicationContext ctx, RocketProducer producerAnnotation, Method m) {
        RocketMessage rocketMessage = m.getAnnotation(RocketMessage.class);
        if (rocketMessage == null) {
            return null;
        }
        // The parameter and return checks use the annotation's sendType, so the same signature can
        // be valid for one send type and rejected for another.
        ProducerParamTypeEnum paramTypeEnum = getAndCheckMethodParam(m, rocketMessage.sendType());
        // 方法返回值检测
        ProducerReturnTypeEnum returnTypeEnum = getAndCheckMethodReturn(m, rocketMessage.sendType());
        //解析事务消息部分
        TransactionMessageMethodModel transactionMessageMethodModel = resolveTransactionMessage(ctx, m);
        //如果标注了RocketMessage同时配置了TransactionMessage注解，则表示当前为事务消息
        ProducerTypeEnum producerTypeEnum = transactionMessageMethodModel == null ? ProducerTypeEnum.DEFAULT_NOMAL_PRODUCER : ProducerTypeEnum.TRANSACTION_MESSAGE_PRODUCER;
        // The groupId is resolved again from the producer annotation for each method, so every
        // method model carries the resolved value.
        RocketSendMessageMethodModel messageMethodModel = RocketSendMessageMethodModel.builder()
                .groupId(ConfigUtil.getProperty(producerAnnotation.groupId(), ctx))
                .topic(ConfigUtil.getProperty(rocketMessage.topic(), ctx))
                .tag(ConfigUtil.getProperty(rocketMessage.tag(), ctx))
                .msgKeyPrefix(ConfigUtil.getProperty(rocketMessage.msgKeyPrefix(), ctx))
                .delayTime(ConfigUtil.getProperty(rocketMessage.delayTime(), ctx))
                .sendErrorThrowEx(rocketMessage.sendErrorThrowEx())
                .sendTypeEnum(rocketMessage.sendType())
                .interfaceMethod(m)
                .paramTypeEnum(paramTypeEnum)
                .returnTypeEnum(returnTypeEnum)
                .producerTypeEnum(producerTypeEnum)
                .transactionMessageMethodModel(transactionMessageMethodModel)
                .build();
        return messageMethodModel;
    }

    /**
     * 解析事务消息注解信息
     *
     * @param ctx
     * @param m
     * @return
     */
    private TransactionMessageMethodModel resolveTransactionMessage(ApplicationContext ctx, Method m) {
        TransactionMessage transactionMessage = m.getAnnotation(TransactionMessage.class);
        if (transactionMessage == null) {
            return null;
        }
        // localTimeOut is resolved but not validated here; checkTransactionMsgConfig later
        // requires it to be numeric.
        TransactionMessageMethodModel transactionMessageMethodModel = TransactionMessageMethodModel.builder()
                .transactionLocalTimeOut(ConfigUtil.getProperty(transactionMessage.localTimeOut(), ctx))
                .build();
        return transactionMessageMethodModel;
    }

    /**
     * 解析生产者方法RocketMessageAsync注解信息
     */
    protected RocketSendMessageMethodModel resolveRocketMessageAsync(ApplicationContext ctx, RocketProducer producerAnnotation, Method m) {
        RocketMessageAsync rocketMessage = m.getAnnotation(RocketMessageAsync.class);
        if (rocketMessage == null) {
            return null;
        }
        // The send type is fixed to ASYNC for this annotation, so both the parameter shape and the
        // return type must allow ASYNC.
        ProducerParamTypeEnum paramTypeEnum = getAndCheckMethodParam(m, ProducerSendTypeEnum.ASYNC);
        // 方法返回值检测
        ProducerReturnTypeEnum returnTypeEnum = getAndCheckMethodReturn(m, ProducerSendTypeEnum.ASYNC);
        //解析事务消息部分
        TransactionMessageMethodModel transactionMessageMethodModel = resolveTransactionMessage(ctx, m);
        //如果标注了RocketMessageAsync同时配置了TransactionMessage注解，则表示当前为事务消息
        ProducerTypeEnum producerTypeEnum = transactionMessageMethodModel == null ? ProducerTypeEnum.DEFAULT_NOMAL_PRODUCER : ProducerTypeEnum.TRANSACTION_MESSAGE_PRODUCER;

        // Unlike resolveRocketMessage, this builder call does not set sendErrorThrowEx, so async
        // method models keep whatever default the builder gives that field.
        RocketSendMessageMethodModel messageMethodModel = RocketSendMessageMethodModel.builder()
                .groupId(ConfigUtil.getProperty(producerAnnotation.groupId(), ctx))
                .topic(ConfigUtil.getProperty(rocketMessage.topic(), ctx))
                .tag(ConfigUtil.getProperty(rocketMessage.tag(), ctx))
                .delayTime(ConfigUtil.getProperty(rocketMessage.delayTime(), ctx))
                .sendTypeEnum(ProducerSendTypeEnum.ASYNC)
                .msgKeyPrefix(ConfigUtil.getProperty(rocketMessage.msgKeyPrefix(), ctx))
                .interfaceMethod(m)
                .paramTypeEnum(paramTypeEnum)
                .returnTypeEnum(returnTypeEnum)
                .producerTypeEnum(producerTypeEnum)
                .transactionMessageMethodModel(transactionMessageMethodModel)
                .build();
        return messageMethodModel;
    }

    /**
     * 方法参数校验
     *
     * @param m
     * @param sendTypeEnum
     */
    protected ProducerParamTypeEnum getAndCheckMethodParam(Method m, ProducerSendTypeEnum sendTypeEnum) {
        Class[] paramTypes = m.getParameterTypes();
        // getByParamsClass maps the method's parameter type array to an enum constant. Null means
        // the signature matches no supported shape.
        ProducerParamTypeEnum producerParamTypeEnum = ProducerParamTypeEnum.getByParamsClass(paramTypes);
        if (producerParamTypeEnum == null) {
            log.error("ark-spring-boot-starter >> {}方法的参数列表不合法,无法自动化配置mq生产者实例！", m);
            throw new MQProducerException("ark-spring-boot-starter >> 检测到" + m + "方法的参数列表不合法");
        }
        // 检测sendTypeEnum是否和ProducerParamTypeEnum支持的发送方式匹配
        ProducerSendTypeEnum[] paramAllowSendType = producerParamTypeEnum.getSendTypeEnum();
        // The send type must appear in the matched constant's allowed list; findFirst serves only
        // as an existence test.
        Optional<ProducerSendTypeEnum> paramSendTypeOptional = Arrays.stream(paramAllowSendType).filter(e -> e.equals(sendTypeEnum)).findFirst();
        if (!paramSendTypeOptional.isPresent()) {
            log.error("ark-spring-boot-starter >> {}方法的参数列表不合法！", m);
            throw new MQProducerException("ark-spring-boot-starter >> 检测到" + m + "方法的参数列表不合法");
        }
        return producerParamTypeEnum;
    }

    /**
     * 方法返回值校验
     *
     * @param m
     * @param sendTypeEnum
     */
    protected ProducerReturnTypeEnum getAndCheckMethodReturn(Method m, ProducerSendTypeEnum sendTypeEnum) {
        // The lookup uses the return type's fully qualified name. A void method yields "void", and
        // the error text below lists void and FsSendResult as the accepted types.
        ProducerReturnTypeEnum returnTypeEnum = ProducerReturnTypeEnum.getByValue(m.getReturnType().getName());
        if (returnTypeEnum == null) {
            log.error("ark-spring-boot-starter >> {}方法的返回值不合法！目前返回值仅支持void, com.valratix.ark.spring.boot.starter.core.mq.base.FsSendResult类型", m);
            throw new MQProducerException("ark-spring-boot-starter >> 检测到" + m + "方法的返回值不合法");
        }
        // 检测sendTypeEnum是否和ProducerReturnTypeEnum支持的发送方式匹配
        ProducerSendTypeEnum[] returnAllowSendType = returnTypeEnum.getSendTypeEnum();
        // Same membership test as for parameters. For example, a return type whose constant lists
        // only SYNC is rejected for an ASYNC method.
        Optional<ProducerSendTypeEnum> returnSendTypeOptional = Arrays.stream(returnAllowSendType).filter(e -> e.equals(sendTypeEnum)).findFirst();
        if (!returnSendTypeOptional.isPresent()) {
            log.error("ark-spring-boot-starter >> {}方法的返回值不合法！当前发送方式不支持'{}'类型", m, m.getReturnType().getName());
            throw new MQProducerException("ark-spring-boot-starter >> 检测到" + m + "方法的返回值不合法");
        }
        return returnTypeEnum;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Spring calls this before the factory is used. The stored context feeds every annotation
        // resolve, bean lookup and validation in this class.
        this.applicationContext = applicationContext;
    }
}
