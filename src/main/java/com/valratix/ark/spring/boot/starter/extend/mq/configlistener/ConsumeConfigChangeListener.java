/*
 * Applies dynamic configuration changes to running message consumers and restarts those whose
 * settings changed. On first use, init walks every consumer in the container. For each declared
 * field of FsConsumerModelProperties, it resolves the value on the consumer's config-key object
 * through ConfigUtil.getDynamicKey, and maps each non-null key to the same field on the live
 * properties object, with its current value. reloadConfig looks up each changed key, writes the
 * new string into the bound fields by reflection, and restarts each affected consumer once after a
 * random delay.
 */
package com.valratix.ark.spring.boot.starter.extend.mq.configlistener;

import com.valratix.ark.spring.boot.starter.core.mq.base.consumer.FsConsumerModel;
import com.valratix.ark.spring.boot.starter.core.mq.base.consumer.FsConsumerModelProperties;
import com.valratix.ark.spring.boot.starter.core.mq.base.consumer.IValratixConsumer;
import com.valratix.ark.spring.boot.starter.core.mq.rocketmq.consumer.AbstractConsumerContainer;
import com.valratix.ark.spring.boot.starter.exception.MQConsumerException;
import com.valratix.ark.spring.boot.starter.util.ConfigUtil;
import com.valratix.ark.spring.boot.starter.util.StrUtil;
import com.valratix.ark.spring.boot.starter.util.ThreadUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * @description: mq消费者配置变更监听器
 **/
public class ConsumeConfigChangeListener {

    private static final Logger log = LoggerFactory.getLogger(ConsumeConfigChangeListener.class);

    @Autowired
    private AbstractConsumerContainer consumerContainer;

    /**
     * 重启最大延迟时间
     */
    @Value("${ark.mq.consume.restart.max-delay-time:60}")
    private Integer restartMaxDelayTime;

    /**
     * Maps a dynamic config key to every field bound to it; one key can feed several fields or
     * several consumers.
     */
    private ConcurrentHashMap<String, List<MQPropertyModel>> map = new ConcurrentHashMap<>();

    public ConsumeConfigChangeListener(AbstractConsumerContainer consumerContainer) {
        this.consumerContainer = consumerContainer;
    }

    public void init() {
        // Fields are made accessible once here; getFieldValueStr and setFieldValueStr depend on
        // this and never call setAccessible themselves.
        Field[] fieldList = FsConsumerModelProperties.class.getDeclaredFields();
        Arrays.stream(fieldList).forEach(f -> f.setAccessible(true));

        List<IValratixConsumer> list = consumerContainer.getValratixConsumerList();
        for (IValratixConsumer consumer : list) {
            FsConsumerModel consumerModel = consumer.getConsumerModel();
            FsConsumerModelProperties consumerConfigKey = consumerModel.getConsumerConfigKey();
            FsConsumerModelProperties consumerModelProperties = consumerModel.getConsumerProperties();

            for (Field field : fieldList) {
                // A null key means the field is not bound to a dynamic key and is skipped.
                String key = ConfigUtil.getDynamicKey(getFieldValueStr(consumerConfigKey, field));
                if (key != null) {
                    // The cached value comes from the live properties object, not the key object,
                    // and is what later changes are compared against.
                    String value = getFieldValueStr(consumerModelProperties, field);
                    MQPropertyModel propertyModel = new MQPropertyModel();
                    propertyModel.setTarget(consumerModelProperties);
                    propertyModel.setField(field);
                    propertyModel.setKey(key);
                    propertyModel.setValue(value);
                    propertyModel.setValratixConsumer(consumer);

                    put(key, propertyModel);
                }
            }
        }
    }

    public String getFieldValueStr(Object target, Field field) {
        try {
            Object value = field.get(target);
            return value == null ? null : value.toString();
        } catch (IllegalAccessException e) {
            log.error("ark-spring-boot-starter >> mq消费者配置变更监听器加载异常!", e);
            throw new MQConsumerException("ark-spring-boot-starter >> mq消费者配置变更监听器加载异常！");
        }
    }

    /**
     * Appends rather than replaces, so several fields sharing a key all stay bound to it.
     */
    private void put(String key, MQPropertyModel mqPropertyModel) {
        List<MQPropertyModel> propertyModelList = map.get(key);
        if (propertyModelList == null) {
            propertyModelList = new ArrayList<>();
        }
        propertyModelList.add(mqPropertyModel);
        map.put(key, propertyModelList);
    }

    public void reloadConfig(List<ConfigChangeModel> configChangeModelList) {
        if (configChangeModelList == null) {
            return;
        }

        // The map is built lazily; if no field is bound to a dynamic key, it stays empty and init
        // runs again on every call.
        if (map.size() == 0) {
            init();
        }

        // A set, so a consumer hit by several changed keys, say two keys both bound to consumer A,
        // restarts only once.
        Set<IValratixConsumer> reloadConsumerSet = new HashSet<>();

        for (ConfigChangeModel configChangeModel : configChangeModelList) {
            reloadConsumerSet.addAll(setMQPropertyNewVaule(configChangeModel));
        }

        if (reloadConsumerSet.size() == 0) {
            log.info("ark-spring-boot-starter >> 未将测到mq相关配置更新, 本次配置变更不刷新consumer实例！");
            return;
        }

        // Random.nextInt draws from 0 to restartMaxDelayTime minus one, so the default 60 gives 0
        // to 59; a value of 0 or less makes nextInt throw IllegalArgumentException.
        int restartDelayTime = new Random().nextInt(restartMaxDelayTime);
        log.info("ark-spring-boot-starter >> 检测到配置更新,{}秒钟后开始重启consumer实例！", restartDelayTime);
        // The wait runs on the calling thread, so reloadConfig returns only after every restart
        // has finished.
        ThreadUtil.sleep(restartDelayTime);
        reloadConsumerSet.forEach(IValratixConsumer::restart);
        log.info("ark-spring-boot-starter >> consumer实例重启完成！");
    }

    public List<IValratixConsumer> setMQPropertyNewVaule(ConfigChangeModel configChangeModel) {
        // A blank new value is ignored, so a dynamic property cannot be cleared this way.
        if (StrUtil.isBlank(configChangeModel.getNewValue())) {
            return new ArrayList<>();
        }

        String key = configChangeModel.getKey();
        List<MQPropertyModel> list = map.get(key);
        if (list == null) {
            // 当前key不在此监听器
            return new ArrayList<>();
        }

        List<IValratixConsumer> updateConsumer = new ArrayList<>();
        for (MQPropertyModel mqPropertyModel : list) {
            // Compares with the cached value, not the live field; a cached "4" and a new "4" skips
            // the field.
            if (configChangeModel.getNewValue().equals(mqPropertyModel.getValue())) {
                // 值未改变，无需更新
                continue;
            }

            // Assigns the raw String, which Field.set accepts only for fields able to hold a
            // String; any other field type throws IllegalArgumentException, which is not caught
            // here.
            boolean success = setFieldValueStr(configChangeModel.getNewValue(), mqPropertyModel.getTarget(),
                    mqPropertyModel.getField());
            // On failure the cache keeps the old value and the consumer is not restarted, so the
            // same change is tried again next time.
            if (success) {
                // 刷新mqPropertyModel value值
                mqPropertyModel.setValue(configChangeModel.getNewValue());
                // 收集需要刷新的consumer
                updateConsumer.add(mqPropertyModel.getValratixConsumer());
            }
        }
        return updateConsumer;
    }

    public boolean setFieldValueStr(String value, Object target, Field field) {
        try {
            // 修改字段值
            field.set(target, value);
            return true;
        } catch (IllegalAccessException e) {
            log.error("ark-spring-boot-starter >> mq消费者配置变更监听器异常 >> 动态加载变更配置异常 >> value={}", value);
            // Returns false rather than throwing, so one failed field does not stop the rest of
            // the list.
            return false;
        }
    }

}
