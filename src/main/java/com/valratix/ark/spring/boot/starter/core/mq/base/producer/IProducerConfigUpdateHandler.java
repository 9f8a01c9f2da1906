package com.valratix.ark.spring.boot.starter.core.mq.base.producer;

/**
 * 动态刷新配置，调用的接口
 *
 */
public interface IProducerConfigUpdateHandler {
    /**
     * 重启
     */
    void restart();

    /**
     * 获取消息模型
     *
     * @return 消息模型
     */
    FsProducerModel getFsProducerModel();

    /**
     * 获取生产者
     *
     * @return 生产者
     */
    IValratixProducer getProducer();

    /**
     * 事务消息管理器
     *
     */
    TransactionMessageManage getTransactionMessageManage();
}
