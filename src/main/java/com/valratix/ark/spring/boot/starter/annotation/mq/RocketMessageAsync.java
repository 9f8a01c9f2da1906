package com.valratix.ark.spring.boot.starter.annotation.mq;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 异步发送MQ配置
 * 
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.ANNOTATION_TYPE})
@Inherited
public @interface RocketMessageAsync {
  /** topic名 */
  String topic() default "";

  /** tag名 */
  String tag() default "";

  /** 延迟时间 */
  String delayTime() default "0";

  /** msgKey前缀 */
  String msgKeyPrefix() default "";
}
