package com.valratix.ark.spring.boot.starter.core.mq.base.producer;

import java.util.Map;
import java.util.Set;

/**
 * 生成代理类的工厂
 *
 */
public interface IProducerProxyFactory {
    /**
     * 获取代理类
     *
     * @param mqProducerInterface 接口
     * @return mq的代理类
     */
    <T> T bulidRocketProducerProxy(Class<T> mqProducerInterface);

    /**
     * 获取生成类
     *
     * @param fsProducerModel          模型
     * @param transactionMessageManage 事务消息管理
     */
    IValratixProducer getValratixProducer(FsProducerModel fsProducerModel, TransactionMessageManage transactionMessageManage);

    /**
     * 生产者对应的配置更新模型
     *
     */
    Map<String, Set<FsProducerConfigUpdateModel>> getFsProducerConfigUpdateModelMap();

    /**
     * 清空生成类缓存
     */
    void clearValratixProducerCache();
}
