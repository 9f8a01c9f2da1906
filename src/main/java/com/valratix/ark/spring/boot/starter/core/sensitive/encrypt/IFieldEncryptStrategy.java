package com.valratix.ark.spring.boot.starter.core.sensitive.encrypt;

import com.valratix.ark.spring.boot.starter.core.sensitive.enums.AlgorithmTypeEnum;
import com.valratix.ark.spring.boot.starter.core.sensitive.model.SecretKeyModel;

/**
 * 字段加密策略接口
 */
public interface IFieldEncryptStrategy {

    /**
     * 加密数据
     *
     * @param plaintext 明文
     * @return 密文
     */
    byte[] encrypt(byte[] plaintext, SecretKeyModel secretKeyModel);

    /**
     * 解密数据
     *
     * @param ciphertext 密文
     * @return 明文
     */
    byte[] decrypt(byte[] ciphertext, SecretKeyModel secretKeyModel);

    /**
     * 返回属于什么类型字段加密策略
     *
     * @return 算法类型枚举
     */
    AlgorithmTypeEnum getAlgorithmTypeEnum();
}
