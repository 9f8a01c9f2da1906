package com.valratix.ark.spring.boot.starter.annotation.mq;

import com.valratix.ark.spring.boot.starter.enums.ProducerSendTypeEnum;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 发送MQ配置。可用于方法或者注解上
 * 
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.ANNOTATION_TYPE})
@Inherited
public @interface RocketMessage {
  /** topic名 */
  String topic() default "";

  /** msgKey前缀 */
  String msgKeyPrefix() default "";

  /** tag名 */
  String tag() default "";

  /** 延迟时间 */
  String delayTime() default "0";

  /**
   * 发送MQ的失败是否抛出异常,调用默认不抛出异常
   */
  boolean sendErrorThrowEx() default false;

  /**
   * 發送型別,默認同步
   */
  ProducerSendTypeEnum sendType() default ProducerSendTypeEnum.SYNC;
}
