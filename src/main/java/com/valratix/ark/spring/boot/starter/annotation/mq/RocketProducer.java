package com.valratix.ark.spring.boot.starter.annotation.mq;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 支持使用Rocket进行发送消息
 * 
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface RocketProducer {

  /** groupId */
  String groupId() default "${ark.mq.producer.default-group:}";

  /** 发送消息超时时间 */
  String sendMsgTimeoutMillis() default "${ark.mq.producer.send-msg-timeout:10000}";

  /** nameServer 地址 */
  String namesrvAddr() default "${ark.mq.name-server:}";

  /**
   * 访问阿里云的账号key
   *
   */
  String accessKey() default "${ark.aliyun.access-key:none}";

  /**
   * 
   * 访问阿里云的账号secretKey
   * 
   */
  String secretKey() default "${ark.aliyun.secret-key:none}";


  /**
   * MQ编碼
   */
  String msgContentCharset() default "${ark.mq.producer.content-charset:UTF-8}";

}
