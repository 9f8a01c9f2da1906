/*
 * Mutable holder for one encryption key's id, algorithm name, seed and raw key bytes. Lombok
 * generates its accessors, equals and toString.
 */
package com.valratix.ark.spring.boot.starter.core.sensitive.model;

import lombok.Data;

@Data
public class EncryptAlgorithmModel {

    /**
     * 密钥id
     */
    public short keyId;

    /**
     * 加密算法
     */
    public String algorithmType;

    /**
     * 用于生成密钥的种子
     */
    public String seed;

    /**
     * 加密用密钥
     */
    public byte[] realKey;
}
