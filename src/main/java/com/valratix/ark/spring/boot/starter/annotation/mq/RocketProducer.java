package com.valratix.ark.spring.boot.starter.annotation.mq;

import com.valratix.ark.spring.boot.starter.constant.CommonConfigConstant;
import com.valratix.ark.spring.boot.starter.constant.MqConfigConstant;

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
  String groupId() default MqConfigConstant.PRODUCER_DEFAULT_GROUP;

  /** 发送消息超时时间 */
  String sendMsgTimeoutMillis() default MqConfigConstant.PRODUCER_SEND_MSG_TIMEOUT;

  /** nameServer 地址 */
  String namesrvAddr() default MqConfigConstant.NAME_SERVER_ADDR;

  /**
   * 访问阿里云的账号key
   *
   */
  String accessKey() default CommonConfigConstant.ALIYUN_ACCESS_KEY;

  /**
   * 
   * 访问阿里云的账号secretKey
   * 
   */
  String secretKey() default CommonConfigConstant.ALIYUN_SECRET_KEY;


  /**
   * MQ编碼
   */
  String msgContentCharset() default MqConfigConstant.PRODUCER_CONTENT_CHARSET;

}
