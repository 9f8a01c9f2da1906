package com.valratix.ark.spring.boot.starter.annotation.mq;

import com.valratix.ark.spring.boot.starter.configuration.MqAutoConfig;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Component;

/**
 * 总开关
 *
 */
@Component
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Import(MqAutoConfig.class)
public @interface EnableMQ {


}
