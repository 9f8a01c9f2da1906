/*
 * Checks whether a string parses as a Java long.
 */
package com.valratix.ark.spring.boot.starter.util;

/**
 * 数字工具类
 *
 *
 */
public class NumberUtil {

    public static boolean isNumber(String num){
        try {
            Long.parseLong(num);
            return true;
        }
        catch (Throwable t){
            // Null, "1.5" and values beyond the long range all return false.
            return false;
        }
    }
}
