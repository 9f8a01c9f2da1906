/*
 * Spring component offered as an RSA field encryption strategy. Encrypt and decrypt return null
 * for any input. The setter only stores the given configuration in the model field, which neither
 * of those methods reads.
 */
package com.valratix.ark.spring.boot.starter.core.sensitive.encrypt.strategy;

import com.valratix.ark.spring.boot.starter.core.sensitive.encrypt.IFieldEncryptStrategy;
import com.valratix.ark.spring.boot.starter.core.sensitive.model.EncryptAlgorithmModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RsaFieldEncryptStrategy implements IFieldEncryptStrategy {

    private static final Logger log = LoggerFactory.getLogger(RsaFieldEncryptStrategy.class);

    /**
     * Holds the most recent configuration passed to setEncryptAlgorithmConfig. It is null until
     * that call and is replaced on each later call.
     */
    private EncryptAlgorithmModel model;

    /**
     * 加密数据（未实现）
     *
     * @param plaintext 需要加密的数据
     * @return 始终返回 null
     */
    @Override
    public String encrypt(String plaintext) {
        return null;
    }

    /**
     * 解密数据（未实现）
     *
     * @param ciphertext 需要解密的密文数据
     * @return 始终返回 null
     */
    @Override
    public String decrypt(String ciphertext) {
        return null;
    }

    /**
     * 将加密算法配置设置进来
     *
     * @param model 配置model
     */
    @Override
    public void setEncryptAlgorithmConfig(EncryptAlgorithmModel model) {
        this.model = model;
    }
}
