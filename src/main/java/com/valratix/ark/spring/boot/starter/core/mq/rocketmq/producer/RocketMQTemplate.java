/*
 * A Spring bean type that joins the container's startup and shutdown callbacks, doing nothing in
 * either.
 */
package com.valratix.ark.spring.boot.starter.core.mq.rocketmq.producer;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class RocketMQTemplate implements InitializingBean, DisposableBean {


    /**
     * Spring calls this when the container disposes of the bean.
     */
    @Override
    public void destroy() throws Exception {

    }

    /**
     * Spring calls this once properties are set, before the bean is used.
     */
    @Override
    public void afterPropertiesSet() throws Exception {

    }
}
