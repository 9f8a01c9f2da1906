/*
 * Scans packages for interfaces that carry the producer annotation. It rewrites each definition
 * found so the bean is produced by a producer factory bean that receives the interface name.
 * registerFilters must be called before scanning: the constructor turns off Spring's default
 * component filters, and without an include filter nothing matches.
 */
package com.valratix.ark.spring.boot.starter.core.mq.rocketmq.producer;

import com.valratix.ark.spring.boot.starter.annotation.mq.RocketProducer;

import java.lang.annotation.Annotation;
import java.util.Set;

import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/**
 * 扫描标注了@RocketProducer(或annotationClass)的接口, 注册为RocketProducerFactoryBean
 *
 */
public class ClassPathProducerScanner extends ClassPathBeanDefinitionScanner {

    private Class<? extends Annotation> annotationClass;

    /**
     * Replaceable, so a subclass of RocketProducerFactoryBean can build the proxies.
     */
    @SuppressWarnings("rawtypes")
    private Class<? extends RocketProducerFactoryBean> producerFactoryBeanClass = RocketProducerFactoryBean.class;

    public ClassPathProducerScanner(BeanDefinitionRegistry registry) {
        super(registry, false);
    }

    public void setAnnotationClass(Class<? extends Annotation> annotationClass) {
        this.annotationClass = annotationClass;
    }

    @SuppressWarnings("rawtypes")
    public void setProducerFactoryBeanClass(Class<? extends RocketProducerFactoryBean> producerFactoryBeanClass) {
        this.producerFactoryBeanClass = producerFactoryBeanClass;
    }

    /**
     * 只扫描标注了指定注解的类
     */
    public void registerFilters() {
        addIncludeFilter(new AnnotationTypeFilter(annotationClass != null ? annotationClass : RocketProducer.class));
    }

    /**
     * 扫描到的接口定义改为生产者工厂bean, 接口类作为构造参数
     */
    @Override
    protected Set<BeanDefinitionHolder> doScan(String... basePackages) {
        Set<BeanDefinitionHolder> holders = super.doScan(basePackages);
        for (BeanDefinitionHolder holder : holders) {
            AbstractBeanDefinition definition = (AbstractBeanDefinition) holder.getBeanDefinition();
            // The class name is added before the bean class is swapped, because afterwards
            // getBeanClassName would return the factory class. Example: com.acme.OrderProducer
            // becomes a RocketProducerFactoryBean definition with "com.acme.OrderProducer" as its
            // constructor argument.
            definition.getConstructorArgumentValues().addGenericArgumentValue(definition.getBeanClassName());
            definition.setBeanClass(producerFactoryBeanClass);
        }
        return holders;
    }

    /**
     * 只接受接口
     */
    @Override
    protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
        // The default check only admits concrete classes, so without this override no interface
        // would match; isIndependent excludes non-static inner classes.
        return beanDefinition.getMetadata().isInterface() && beanDefinition.getMetadata().isIndependent();
    }
}
