package com.valratix.ark.spring.boot.starter.constant;

/**
 * mq公共常量
 * 
 */
public class MQConstant {

  /**
   * 阿里云原始消息key
   * 
   */
  public static final String ALIYUN_ORIGINAL_MESSAGE = "@@@ALIYUN_ORIGINAL_MESSAGE@@@";

  /**
   * traceid.name
   * 
   */
  public static final String TRACE_ID = "TRACE_ID";


}
