/*
 * Registers Spring bean definitions for producer interfaces found under the configured packages.
 * This happens at the bean definition registry stage, before ordinary beans are created. The scan
 * is delegated to a ClassPathProducerScanner configured with the annotation filter, the
 * application context as resource loader, and RocketProducerFactoryBean as the class behind each
 * definition. Spring injects the properties and the context and runs afterPropertiesSet before it
 * invokes postProcessBeanDefinitionRegistry, so a missing basePackage fails at startup.
 */
package com.valratix.ark.spring.boot.starter.core.mq.rocketmq.producer;

import java.lang.annotation.Annotation;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.BeanNameGenerator;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * producer接口扫描器
 *
 */
public class ProducerScannerConfigurer
        implements BeanDefinitionRegistryPostProcessor, InitializingBean, ApplicationContextAware, BeanNameAware {

    // producer接口所在的包
    private String basePackage;

    /**
     * When set, this is passed to the scanner as the annotation that candidate interfaces are
     * filtered by.
     */
    private Class<? extends Annotation> annotationClass;

    /**
     * The scanner uses this class for each registered definition; it defaults to
     * RocketProducerFactoryBean, which obtains a proxy for the interface from the proxy factory.
     */
    @SuppressWarnings("rawtypes")
    private Class<? extends RocketProducerFactoryBean> producerFactoryBeanClass = RocketProducerFactoryBean.class;

    private ApplicationContext applicationContext;

    private String beanName;

    private BeanNameGenerator nameGenerator;

    public void setBeanName(String name) {
        this.beanName = name;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        Assert.notNull(this.basePackage, "Property 'basePackage' is required");
    }

    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
        ClassPathProducerScanner scanner = new ClassPathProducerScanner(registry);
        scanner.setAnnotationClass(this.annotationClass);
        scanner.setResourceLoader(this.applicationContext);
        scanner.setBeanNameGenerator(this.nameGenerator);
        scanner.setProducerFactoryBeanClass(this.producerFactoryBeanClass);

        scanner.registerFilters();
        // basePackage is split on commas, semicolons and whitespace, so "a.b, c.d" scans both a.b
        // and c.d.
        scanner.scan(StringUtils.tokenizeToStringArray(this.basePackage, ConfigurableApplicationContext.CONFIG_LOCATION_DELIMITERS));
    }

    /**
     * No work is needed after the registry stage, because all definitions are added in
     * postProcessBeanDefinitionRegistry.
     */
    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }


    public void setBasePackage(String basePackage) {
        this.basePackage = basePackage;
    }


    public void setAnnotationClass(Class<? extends Annotation> annotationClass) {
        this.annotationClass = annotationClass;
    }
}
