package com.valratix.ark.spring.boot.starter.constant;

/**
 * 貫穿starter 的公共配置
 * 
 */
public class CommonConfigConstant {


  /**
   * AccessKey
   */
  public static final String ALIYUN_ACCESS_KEY = "${ark.aliyun.access-key:none}";

  /**
   * SecretKey
   */
  public static final String ALIYUN_SECRET_KEY = "${ark.aliyun.secret-key:none}";


}
