package com.valratix.ark.spring.boot.starter.extend.mq.configlistener;

import com.ctrip.framework.apollo.ConfigChangeListener;
import com.ctrip.framework.apollo.ConfigService;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.IProducerProxyFactory;
import com.valratix.ark.spring.boot.starter.core.mq.rocketmq.consumer.AbstractConsumerContainer;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * @description: 监听应用的阿波罗配置, 配置变更时刷新mq消费者与生产者
 **/
@Configuration
public class ApolloConfigServicesListener {

    private static final Logger log = LoggerFactory.getLogger(ApolloConfigServicesListener.class);

    @Bean
    public ConsumeConfigChangeListener consumeConfigChangeListener(AbstractConsumerContainer consumerContainer) {
        return new ConsumeConfigChangeListener(consumerContainer);
    }

    @Bean
    public ProducerConfigChangeListener producerConfigChangeListener(IProducerProxyFactory producerProxyFactory) {
        return new ProducerConfigChangeListener(producerProxyFactory);
    }

    /**
     * 每次变更事件转为ConfigChangeModel列表, 交给消费者与生产者配置变更监听器
     */
    @Bean
    public ConfigChangeListener mqApolloConfigChangeListener(ConsumeConfigChangeListener consumeConfigChangeListener,
                                                             ProducerConfigChangeListener producerConfigChangeListener) {
        ConfigChangeListener listener = changeEvent -> {
            List<ConfigChangeModel> configChangeModelList = changeEvent.changedKeys().stream()
                    .map(key -> new ConfigChangeModel(key, changeEvent.getChange(key).getNewValue()))
                    .collect(Collectors.toList());
            log.info("ark-spring-boot-starter >> 检测到阿波罗配置变更 >> keys={}", changeEvent.changedKeys());
            consumeConfigChangeListener.reloadConfig(configChangeModelList);
            producerConfigChangeListener.reloadConfig(configChangeModelList);
        };
        ConfigService.getAppConfig().addChangeListener(listener);
        return listener;
    }
}
