package com.valratix.ark.spring.boot.starter.util;

import cn.hutool.crypto.SmUtil;

/**
 * SM4 加解密工具类 (SM4/ECB/PKCS5Padding, BouncyCastle)
 *
 */
public class Sm4Util {

    public static byte[] encrypt(byte[] data, byte[] key) {
        return SmUtil.sm4(key).encrypt(data);
    }

    public static byte[] decrypt(byte[] data, byte[] key) {
        return SmUtil.sm4(key).decrypt(data);
    }
}
