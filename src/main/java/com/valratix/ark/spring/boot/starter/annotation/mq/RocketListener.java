package com.valratix.ark.spring.boot.starter.annotation.mq;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 消费者监听方法配置
 * 
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RocketListener {

  /**
   * tag名
   */
  String tags();

  /**
   * groupId
   *
   */
  String groupId();

  /**
   * 访问阿里云的账号key
   * 
   */
  String accessKey() default "${ark.aliyun.access-key:none}";

  /**
   * 访问阿里云的账号secretKey
   * 
   */
  String secretKey() default "${ark.aliyun.secret-key:none}";

  /**
   * nameServer 地址
   */
  String namesrvAddr() default "${ark.mq.name-server:}";



  /**
   * 消费者设定线程大小
   * 
   */
  String consumeThreadNums() default "${ark.mq.consume.default-thread-num:8}";

  /**
   * 消息最大重试次数
   *
   */
  String maxReconsumeTimes() default "${ark.mq.consume.default-max-reconsume-times:16}";

  /**
   * 消费超时时间
   *
   */
  String consumeTimeout() default "${ark.mq.consume.default-consume-timeout:15}";

  /**
   * MQ编碼
   */
  String msgContentCharset() default "${ark.mq.consume.content-charset:UTF-8}";
}
