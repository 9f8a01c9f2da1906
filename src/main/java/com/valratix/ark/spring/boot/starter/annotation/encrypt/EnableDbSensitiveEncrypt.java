package com.valratix.ark.spring.boot.starter.annotation.encrypt;

import com.valratix.ark.spring.boot.starter.configuration.DbSensitiveAutoConfig;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Component;

/**
 * 数据库敏感字段自动加解密
 * 
 */
@Component
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Import(DbSensitiveAutoConfig.class)
public @interface EnableDbSensitiveEncrypt {

}
