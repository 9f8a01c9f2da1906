package com.valratix.ark.spring.boot.starter.constant;

/**
 * 
 * starter 可以貫穿使用的公共常量
 * 
 */
public class CommonConstant {

  /**
   * dynamicpropertyprefix
   */
  public static final String DYNAMIC_PROPERTY_PREFIX = "${";

  /**
   * dynamicpropertyprefix2
   */
  public static final String DYNAMIC_PROPERTY_PREFIX2 = "#{";

  /**
   * dynamicpropertysuffix
   */
  public static final String DYNAMIC_PROPERTY_SUFFIX = "}";

  /**
   * 阿里云域名
   */
  public static final String ALIYUN_DOMAIN_NAME = "aliyuncs.com";

  /**
   * 默认没有配置属性值
   */
  public static final String NONE = "none";

  /**
   * true
   */
  public static final String BOOLEAN_TRUE = "true";

  /**
   * 密钥緩存key格式
   */
  public static final String SECRETKEY_CACHE_MAP_KEY = "{}_{}";

  /**
   * 加密文本前缀
   */
  public static final String CIPHERTEXT_PREFIX = "$fb$";

  /**
   * 加密文本分隔符
   */
  public static final String CIPHERTEXT_SEPARATOR = "$";

  /**
   * 進行敏感字段的無差別查詢，查詢明文最小位數
   */
  public static final int ENCRYPT_QUERY_MIN_LENGTH = 3;


}
