package com.valratix.ark.spring.boot.starter.util;

import java.util.Base64;

/**
 * Base64 工具类
 *
 */
public class FsBase64Util {

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * @return 非Base64内容返回null
     */
    public static byte[] decodeBytes(String base64) {
        if (base64 == null) {
            return null;
        }
        try {
            return Base64.getDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
