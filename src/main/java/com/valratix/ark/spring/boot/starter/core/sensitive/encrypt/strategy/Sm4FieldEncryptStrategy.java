/*
 * Encrypts and decrypts field bytes with SM4 by passing them to Sm4Util, using the model's
 * privateKey bytes as the key. Both directions share the same error handling: the exception is
 * logged and replaced by a DbSensitiveException that carries only a message. getAlgorithmTypeEnum
 * reports SM4 for this strategy.
 */
package com.valratix.ark.spring.boot.starter.core.sensitive.encrypt.strategy;

import com.valratix.ark.spring.boot.starter.core.sensitive.encrypt.IFieldEncryptStrategy;
import com.valratix.ark.spring.boot.starter.core.sensitive.enums.AlgorithmTypeEnum;
import com.valratix.ark.spring.boot.starter.core.sensitive.model.SecretKeyModel;
import com.valratix.ark.spring.boot.starter.exception.DbSensitiveException;
import com.valratix.ark.spring.boot.starter.util.LogUtil;
import com.valratix.ark.spring.boot.starter.util.Sm4Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * SM4 对称加密
 */
@Component
public class Sm4FieldEncryptStrategy implements IFieldEncryptStrategy {
    private static final Logger log = LoggerFactory.getLogger(Sm4FieldEncryptStrategy.class);

    @Override
    public byte[] encrypt(byte[] plaintext, SecretKeyModel secretKeyModel) {
        try {
            // A null model throws when getPrivateKey is read inside the try, so that case is also
            // reported as an encryption error.
            return Sm4Util.encrypt(plaintext, secretKeyModel.getPrivateKey());
        } catch (Exception e) {
            // Only the log records the original exception; the thrown DbSensitiveException gets a
            // fixed message and no cause.
            LogUtil.error(log, "ark-spring-boot-starter >>  数据库敏感字段加密 >> 数据加密异常 ", e);
            throw new DbSensitiveException("ark-spring-boot-starter >> 数据库敏感字段加密 >> 数据加密异常");
        }
    }

    @Override
    public byte[] decrypt(byte[] ciphertext, SecretKeyModel secretKeyModel) {
        try {
            // Decryption needs the same privateKey bytes used to encrypt; any failure from Sm4Util
            // is wrapped below as a decryption error.
            return Sm4Util.decrypt(ciphertext, secretKeyModel.getPrivateKey());
        } catch (Exception e) {
            LogUtil.error(log, "ark-spring-boot-starter >>  数据库敏感字段加密 >> 数据解密异常 ", e);
            throw new DbSensitiveException("ark-spring-boot-starter >> 数据库敏感字段加密 >> 数据解密异常");
        }
    }

    @Override
    public AlgorithmTypeEnum getAlgorithmTypeEnum() {
        return AlgorithmTypeEnum.SM4;
    }
}
