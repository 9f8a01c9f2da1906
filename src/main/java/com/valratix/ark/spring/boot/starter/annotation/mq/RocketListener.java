package com.valratix.ark.spring.boot.starter.annotation.mq;

import com.valratix.ark.spring.boot.starter.constant.CommonConfigConstant;
import com.valratix.ark.spring.boot.starter.constant.MqConfigConstant;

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
  String accessKey() default CommonConfigConstant.ALIYUN_ACCESS_KEY;

  /**
   * 访问阿里云的账号secretKey
   * 
   */
  String secretKey() default CommonConfigConstant.ALIYUN_SECRET_KEY;

  /**
   * nameServer 地址
   */
  String namesrvAddr() default MqConfigConstant.NAME_SERVER_ADDR;



  /**
   * 消费者设定线程大小
   * 
   */
  String consumeThreadNums() default MqConfigConstant.CONSUME_DEFAULT_THREAD_NUM;

  /**
   * 消息最大重试次数
   *
   */
  String maxReconsumeTimes() default MqConfigConstant.CONSUME_DEFAULT_MAX_RECONSUME_TIMES;

  /**
   * 消费超时时间
   *
   */
  String consumeTimeout() default MqConfigConstant.CONSUME_DEFAULT_TIMEOUT;

  /**
   * MQ编碼
   */
  String msgContentCharset() default MqConfigConstant.CONSUME_CONTENT_CHARSET;
}
