package com.valratix.ark.spring.boot.starter.core.sensitive.encrypt;

import com.valratix.ark.spring.boot.starter.core.sensitive.enums.AlgorithmTypeEnum;
import com.valratix.ark.spring.boot.starter.core.sensitive.model.SecretKeyModel;

/**
 * 数据库敏感字段 秘钥获取接口
 */
public interface SecretKeyManage {

    /**
     * 通过秘钥ID获取数据库敏感字段 密钥 用于加解密
     *
     * @param keyId              秘钥ID
     * @param algorithmTypeEnum  加密模式
     * @return 密钥
     */
    SecretKeyModel getSecretKey(String keyId, AlgorithmTypeEnum algorithmTypeEnum);

    /**
     * 通过秘钥名称获取数据库敏感字段 密钥 用于加解密
     *
     * @param secretName               秘钥名称
     * @return 密钥
     */
    SecretKeyModel getSecretKeyByName(String secretName);

    /**
     * 获取主加密密钥 （存储加密内容从此获取加密秘钥）
     */
    SecretKeyModel getMainEncryptSecretKey();

    /**
     * 获取搜索关键字 加密密钥（用于获取搜索关键字的key 【md5 算法】）
     */
    SecretKeyModel getSearchKeywordsSecret();

}
