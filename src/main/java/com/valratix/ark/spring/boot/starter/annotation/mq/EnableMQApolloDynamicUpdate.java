package com.valratix.ark.spring.boot.starter.annotation.mq;

import com.valratix.ark.spring.boot.starter.extend.mq.configlistener.ApolloConfigServicesListener;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Component;

/**
 * 
 * 阿波罗動態更新
 * 
 */
@Component
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Import(ApolloConfigServicesListener.class)
public @interface EnableMQApolloDynamicUpdate {

}
