/*
 * Pushes configuration changes into producer objects and restarts the producers they belong to.
 * reloadConfig first calls updateProxyConfig. That method looks up each changed key in the
 * factory's key-to-update-model map, writes the new value into each bound field by reflection when
 * it differs, and collects the handlers of the written fields. If any handler was collected, a
 * background task waits a random 0 to 9 seconds, restarts each handler, and then clears the
 * factory's producer cache. The caller returns once the fields are written, before any restart.
 */
package com.valratix.ark.spring.boot.starter.extend.mq.configlistener;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.RandomUtil;

import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsProducerConfigUpdateModel;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.IProducerConfigUpdateHandler;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.IProducerProxyFactory;
import com.valratix.ark.spring.boot.starter.exception.MQConsumerException;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @description: mq生产者配置变更监听器
 * 当生产者相关配置（如AK/SK）发生变更时，重置生产者实例
 **/
@Component
public class ProducerConfigChangeListener {

    private static final Logger log = LoggerFactory.getLogger(ProducerConfigChangeListener.class);

    private IProducerProxyFactory producerProxyFactory;

    /**
     * 构造器注入
     *
     * @param producerProxyFactory 生产者代理工厂
     */
    public ProducerConfigChangeListener(IProducerProxyFactory producerProxyFactory) {
        this.producerProxyFactory = producerProxyFactory;
    }


    public void reloadConfig(List<ConfigChangeModel> configChangeModels) {
        if (configChangeModels == null || configChangeModels.isEmpty()) {
            return;
        }

        log.info("ark-spring-boot-starter >> 开始处理生产者配置变更，变更项数量: {}", configChangeModels.size());

        // 1. 更新所有配置项，并收集受影响的Handler
        Set<IProducerConfigUpdateHandler> changedProxyHandlers = updateProxyConfig(configChangeModels);

        // 2. 没有受影响的Handler，则直接返回
        if (CollectionUtil.isEmpty(changedProxyHandlers)) {
            log.debug("ark-spring-boot-starter >> 本次配置变更不涉及阿里云AK/SK，跳过生产者更新");
            return;
        }

        // 3. 有受影响的Handler，才异步更新生产者实例
        CompletableFuture.runAsync(() -> {
            try {
                // 随机延迟
                int delaySeconds = RandomUtil.randomInt(10);
                log.info("ark-spring-boot-starter >> 将在{}秒后开始更新生产者实例", delaySeconds);
                TimeUnit.SECONDS.sleep(delaySeconds);
                updateProducersForAkSkChange(changedProxyHandlers);
            } catch (Exception e) {
                log.error("ark-spring-boot-starter >> 更新生产者实例时发生异常", e);
            }
        });
    }

    /**
     * 更新受配置变更影响的生产者实例
     *
     * @param producerConfigUpdateHandlerSet 受影响的生产者Handler集合
     */
    private void updateProducersForAkSkChange(Set<IProducerConfigUpdateHandler> producerConfigUpdateHandlerSet) {
        log.info("ark-spring-boot-starter >> 开始更新受AK/SK配置变更影响的生产者实例");

        if (producerConfigUpdateHandlerSet.isEmpty()) {
            log.info("ark-spring-boot-starter >> 未找到受影响的生产者代理Handler");
            return;
        }

        log.info("ark-spring-boot-starter >> 找到{}个受影响的生产者代理Handler，开始更新", producerConfigUpdateHandlerSet.size());

        int successCount = 0;
        int failureCount = 0;

        // 更新受影响的生产者
        for (IProducerConfigUpdateHandler handler : producerConfigUpdateHandlerSet) {
            // Each restart is isolated, so a failing handler does not stop the others; the two
            // counters feed only the summary log.
            try {
                // 使用ConfigUpdateHandler的restart方法更新实例
                handler.restart();
                successCount++;
                log.info("ark-spring-boot-starter >> 成功更新生产者实例");
            } catch (Exception e) {
                failureCount++;
                log.error("ark-spring-boot-starter >> 更新生产者实例时发生异常", e);
            }
        }

        // The cache is cleared after all restart attempts, even when some of them failed.
        producerProxyFactory.clearValratixProducerCache();

        log.info("ark-spring-boot-starter >> 生产者实例更新完成，成功: {}, 失败: {}", successCount, failureCount);
    }

    /**
     * 更新代理配置
     * 将所有变更的配置项应用到对应的字段和目标对象上
     *
     * @param configChangeModels 配置变更模型列表
     * @return 受影响的生产者代理Handler集合
     */
    private Set<IProducerConfigUpdateHandler> updateProxyConfig(List<ConfigChangeModel> configChangeModels) {
        // 使用Set避免重复
        Set<IProducerConfigUpdateHandler> allAffectedHandlers = ConcurrentHashMap.newKeySet();

        // 获取配置key与生产者配置更新模型的映射
        Map<String, Set<FsProducerConfigUpdateModel>> producerConfigUpdateModelMap = producerProxyFactory.getFsProducerConfigUpdateModelMap();

        // Unlike the consumer listener, there is no blank check, so null or empty new values are
        // written too.
        for (ConfigChangeModel config : configChangeModels) {

            Set<FsProducerConfigUpdateModel> updateModels = producerConfigUpdateModelMap.get(config.getKey());
            if (CollectionUtil.isEmpty(updateModels)) {
                continue;
            }

            for (FsProducerConfigUpdateModel model : updateModels) {
                Field f = model.getField();

                // Compares with the live field value; a null old value never counts as equal, so
                // an old null and a new null still writes null and marks the handler.
                String oldValue = getFieldValueStr(model.getTarget(), f);
                if (oldValue != null && oldValue.equals(config.getNewValue())) {
                    continue;
                }

                // A failed write leaves the handler out, so its producer is not restarted for this
                // field.
                boolean success = setFieldValueStr(config.getNewValue(), model.getTarget(), f);
                if (success) {
                    allAffectedHandlers.add(model.getConfigUpdateHandler());
                }
            }

        }

        return allAffectedHandlers;
    }


    public boolean setFieldValueStr(String value, Object target, Field field) {
        try {
            // Access is granted on every call, so callers need not prepare the field.
            field.setAccessible(true);
            // 修改字段值
            field.set(target, value);
            return true;
        } catch (IllegalAccessException e) {
            log.error("ark-spring-boot-starter >> mq消费者配置变更监听器异常 >> 动态加载变更配置异常 >> value={}", value);
            return false;
        }
    }

    public String getFieldValueStr(Object target, Field field) {
        try {
            field.setAccessible(true);
            Object value = field.get(target);
            return value == null ? null : value.toString();
        } catch (IllegalAccessException e) {
            log.error("ark-spring-boot-starter >> mq消费者配置变更监听器加载异常!", e);
            // Thrown from updateProxyConfig, this escapes reloadConfig on the caller's thread and
            // skips the remaining keys, while earlier writes stay in place.
            throw new MQConsumerException("ark-spring-boot-starter >> mq消费者配置变更监听器加载异常！");
        }
    }

}
