package com.valratix.ark.spring.boot.starter.core.sensitive.model;

import com.valratix.ark.spring.boot.starter.core.sensitive.enums.AlgorithmTypeEnum;

import lombok.Data;

/**
 * 加密秘钥model  （数据库敏感字段 加解密方法参数中用于获取秘钥）
 */
@Data
public class SecretKeyModel {

    /**
     * 秘钥名称
     */
    public String secretName;

    /**
     * 秘钥ID
     */
    public int keyId;

    /**
     * 加密算法类型
     */
    public AlgorithmTypeEnum algorithmType;

    /**
     * 公钥
     */
    public byte[] publicKey;

    /**
     * 私钥（内容）  |  SM4 密钥 | AES 密钥
     */
    public byte[] privateKey;

}
