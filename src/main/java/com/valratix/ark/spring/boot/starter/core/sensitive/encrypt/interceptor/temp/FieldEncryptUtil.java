/*
 * Static helpers that AES-encrypt strings into Base64 and decrypt them back, plus a prefix
 * expansion for like-style lookups on encrypted fields. Each call builds a fresh cipher from the
 * same fixed key bytes, so calls share no state. Any exception turns into an empty string.
 */
package com.valratix.ark.spring.boot.starter.core.sensitive.encrypt.interceptor.temp;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.core.util.HexUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.symmetric.AES;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class FieldEncryptUtil {

    public static final Pattern HEX = Pattern.compile("^[a-fA-F0-9]+$");

    public static final int ENCRYPT_QUERY_MIN_LENGTH = 3;

    public static String encode(String text) {
        try {
            return newEncryptInstance().encryptBase64(text);
        } catch (Exception err) {
            return "";
        }
    }

    public static String decode(String encodedText) {
        try {
            // Ciphertext made only of hex digits is decoded as hex and anything else as Base64, so
            // both encodings are accepted.
            byte[] bytes = ReUtil.isMatch(HEX, encodedText)
                    ? HexUtil.decodeHex(encodedText)
                    : Base64.decode(encodedText);
            return StrUtil.str(newEncryptInstance().decrypt(bytes), CharsetUtil.CHARSET_UTF_8);
        } catch (Exception err) {
            return "";
        }
    }

    public static String encodeLikeFieldExt(String text) {
        try {
            StringBuilder result = new StringBuilder();
            if (StrUtil.isNotEmpty(text)) {
                int length = text.length();
                if (length <= ENCRYPT_QUERY_MIN_LENGTH) {
                    return encode(text);
                }
                // Example: "abcde" yields the encryptions of "abc", "abcd" and "abcde", each
                // followed by a dot. Text of three characters or fewer is encrypted whole with no
                // dot, and null or empty text gives an empty string.
                for (int i = ENCRYPT_QUERY_MIN_LENGTH; i <= length; i++) {
                    result.append(encode(StrUtil.subWithLength(text, 0, i))).append(".");
                }
            }
            return result.toString();
        } catch (Exception err) {
            return "";
        }
    }

    private static AES newEncryptInstance() {
        return SecureUtil.aes("REPLACE_WITH_AES_KEY_24B".getBytes(StandardCharsets.UTF_8));
    }

    private static AES newEncryptInstance2() {
        return SecureUtil.aes("REPLACE_WITH_AES_KEY_24B".getBytes(StandardCharsets.UTF_8));
    }
}
