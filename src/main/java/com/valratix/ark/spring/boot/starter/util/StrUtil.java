package com.valratix.ark.spring.boot.starter.util;

/**
 * 字符串工具类
 *
 */
public class StrUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static String ifNullDefaultEmpty(String str) {
        return str == null ? "" : str;
    }
}
