/*
 * Reads @RocketProducerScan on the importing class and registers one ProducerScannerConfigurer
 * definition that carries the packages to scan. The definition is named after that class, so each
 * annotated class gets its own configurer.
 */
package com.valratix.ark.spring.boot.starter.core.mq.rocketmq.producer;

import com.valratix.ark.spring.boot.starter.annotation.mq.RocketProducerScan;

import java.util.Map;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * 根据@RocketProducerScan注册producer接口扫描器
 *
 */
public class ProducerScannerRegistrar implements ImportBeanDefinitionRegistrar {

    @Override
    public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {
        Map<String, Object> attributes = importingClassMetadata.getAnnotationAttributes(RocketProducerScan.class.getName());
        // basePackages is read as a String[]; an empty array triggers the fallback to the
        // annotated class's package.
        String[] basePackages = (String[]) attributes.get("basePackages");
        // 未配置扫描包时, 扫描注解所在类的包
        String basePackage = basePackages.length > 0 ? StringUtils.arrayToCommaDelimitedString(basePackages)
                : ClassUtils.getPackageName(importingClassMetadata.getClassName());
        // Example: basePackages {"a.b", "c.d"} gives "a.b,c.d", and none on com.acme.App gives
        // "com.acme".
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(ProducerScannerConfigurer.class);
        builder.addPropertyValue("basePackage", basePackage);
        // Example bean name: com.acme.App#ProducerScannerConfigurer.
        registry.registerBeanDefinition(importingClassMetadata.getClassName() + "#" + ProducerScannerConfigurer.class.getSimpleName(),
                builder.getBeanDefinition());
    }
}
