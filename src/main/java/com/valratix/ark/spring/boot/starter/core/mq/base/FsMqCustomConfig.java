/*
 * Holds the Aliyun access key and secret key for MQ setup; Lombok derives equals, hashCode and
 * toString from both fields.
 */
package com.valratix.ark.spring.boot.starter.core.mq.base;

import com.valratix.ark.spring.boot.starter.constant.CommonConfigConstant;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 自定义Config
 * 
 */
@EqualsAndHashCode
@ToString
public class FsMqCustomConfig {

  /**
   * Starts as the literal placeholder text with default none; nothing here resolves it, so the
   * getter returns that text until a setter replaces it.
   */
  private String aliyunAccessKey = CommonConfigConstant.ALIYUN_ACCESS_KEY;

  private String aliyunSecretKey = CommonConfigConstant.ALIYUN_SECRET_KEY;

  public String getAliyunAccessKey() {
    return aliyunAccessKey;
  }

  public String getAliyunSecretKey() {
    return aliyunSecretKey;
  }

  public void setAliyunAccessKey(String aliyunAccessKey) {
    this.aliyunAccessKey = aliyunAccessKey;
  }

  public void setAliyunSecretKey(String aliyunSecretKey) {
    this.aliyunSecretKey = aliyunSecretKey;
  }

}
