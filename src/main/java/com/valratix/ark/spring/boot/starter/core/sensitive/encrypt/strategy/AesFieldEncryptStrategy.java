/*
 * Encrypts and decrypts field bytes with AES through Hutool's SymmetricCrypto, using the key bytes
 * held in the model's privateKey. Each call builds its own cipher, so no cipher state is kept
 * between calls. Any failure is logged and turned into a DbSensitiveException, and
 * getAlgorithmTypeEnum reports AES for this strategy.
 */
package com.valratix.ark.spring.boot.starter.core.sensitive.encrypt.strategy;

import cn.hutool.crypto.symmetric.SymmetricAlgorithm;
import cn.hutool.crypto.symmetric.SymmetricCrypto;

import com.valratix.ark.spring.boot.starter.core.sensitive.encrypt.IFieldEncryptStrategy;
import com.valratix.ark.spring.boot.starter.core.sensitive.enums.AlgorithmTypeEnum;
import com.valratix.ark.spring.boot.starter.core.sensitive.model.SecretKeyModel;
import com.valratix.ark.spring.boot.starter.exception.DbSensitiveException;
import com.valratix.ark.spring.boot.starter.util.LogUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Aes 策略实现
 */
@Component
public class AesFieldEncryptStrategy implements IFieldEncryptStrategy {
    private static final Logger log = LoggerFactory.getLogger(AesFieldEncryptStrategy.class);

    @Override
    public byte[] encrypt(byte[] plaintext, SecretKeyModel secretKeyModel) {
        try {
            // No mode or padding is named here, so the library default for AES applies; the
            // privateKey bytes must be a valid AES key length or construction fails into the
            // catch.
            SymmetricCrypto aes = new SymmetricCrypto(SymmetricAlgorithm.AES, secretKeyModel.getPrivateKey());
            return aes.encrypt(plaintext);
        } catch (Exception e) {
            // A null model, a bad key or a cipher error all land here; only the log gets the
            // cause, since the thrown exception carries just the message.
            LogUtil.error(log, "ark-spring-boot-starter >>  数据库敏感字段加密 >> 数据加密异常 ", e);
            throw new DbSensitiveException("ark-spring-boot-starter >> 数据库敏感字段加密 >> 数据加密异常");
        }
    }

    @Override
    public byte[] decrypt(byte[] ciphertext, SecretKeyModel secretKeyModel) {
        try {
            SymmetricCrypto aes = new SymmetricCrypto(SymmetricAlgorithm.AES, secretKeyModel.getPrivateKey());
            // Decryption succeeds only with the same key bytes used to encrypt; a wrong key or
            // altered ciphertext fails and is wrapped like an encryption error.
            return aes.decrypt(ciphertext);
        } catch (Exception e) {
            LogUtil.error(log, "ark-spring-boot-starter >>  数据库敏感字段加密 >> 数据解密异常 ", e);
            throw new DbSensitiveException("ark-spring-boot-starter >> 数据库敏感字段加密 >> 数据解密异常");
        }
    }

    @Override
    public AlgorithmTypeEnum getAlgorithmTypeEnum() {
        return AlgorithmTypeEnum.AES;
    }
}
