package com.valratix.ark.spring.boot.starter.configuration;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * 
 * 数据库敏感内容加密配置
 */
@Configuration
@ComponentScan("com.valratix.ark.spring.boot.starter.core.sensitive")
public class DbSensitiveAutoConfig {

}
