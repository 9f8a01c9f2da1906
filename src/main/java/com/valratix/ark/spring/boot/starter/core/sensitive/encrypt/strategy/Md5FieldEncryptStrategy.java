/*
 * Turns a field's plaintext into an MD5 digest so that equal inputs always give equal stored
 * bytes, which can then be matched when searching. The key model is ignored in both directions. A
 * digest cannot be reversed, so decrypt hands its input back unchanged.
 */
package com.valratix.ark.spring.boot.starter.core.sensitive.encrypt.strategy;

import cn.hutool.crypto.digest.DigestUtil;

import com.valratix.ark.spring.boot.starter.core.sensitive.encrypt.IFieldEncryptStrategy;
import com.valratix.ark.spring.boot.starter.core.sensitive.enums.AlgorithmTypeEnum;
import com.valratix.ark.spring.boot.starter.core.sensitive.model.SecretKeyModel;
import com.valratix.ark.spring.boot.starter.exception.DbSensitiveException;
import com.valratix.ark.spring.boot.starter.util.LogUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 将敏感字段原文将字段做 摘要。用于搜索敏感字段
 */
@Component

public class Md5FieldEncryptStrategy implements IFieldEncryptStrategy {

    private static final Logger log = LoggerFactory.getLogger(Md5FieldEncryptStrategy.class);

    @Override
    public byte[] encrypt(byte[] plaintext, SecretKeyModel secretKeyModel) {
        try {
            // secretKeyModel is unused, and the result is always 16 bytes whatever the input
            // length; even an empty array yields a 16-byte digest.
            return DigestUtil.md5(plaintext);
        } catch (Exception e) {
            LogUtil.error(log, "ark-spring-boot-starter >>  数据库敏感字段加密 >> 数据加密异常 ", e);
            throw new DbSensitiveException("ark-spring-boot-starter >> 数据库敏感字段加密 >> 数据加密异常");
        }
    }

    @Override
    public byte[] decrypt(byte[] ciphertext, SecretKeyModel secretKeyModel) {
        // The same array is returned, not a copy, so a caller gets the digest back rather than the
        // original text.
        return ciphertext;
    }

    @Override
    public AlgorithmTypeEnum getAlgorithmTypeEnum() {
        return AlgorithmTypeEnum.MD5;
    }
}
