/*
 * Contract for a consumer container, set up through one initialization method.
 */
package com.valratix.ark.spring.boot.starter.core.mq.base;

public interface IConsumerContainer {

    /**
     * 初始化消费者容器
     */
    void initConsumerContainer();

}
