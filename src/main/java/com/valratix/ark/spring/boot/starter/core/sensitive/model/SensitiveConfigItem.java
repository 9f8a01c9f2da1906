package com.valratix.ark.spring.boot.starter.core.sensitive.model;

import lombok.Data;

/**
 * 敏感字段 秘钥配置模型
 */
@Data
public class SensitiveConfigItem {

    /**
     * 秘钥名称
     */
    public String secretName;

    /**
     * 秘钥ID
     */
    private String keyId;

    /**
     * 算法类型 AES,SM4
     */
    private String algorithmType;

    /**
     * 种子
     */
    private String seed;

}
