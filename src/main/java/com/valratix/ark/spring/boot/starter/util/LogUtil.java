package com.valratix.ark.spring.boot.starter.util;

import org.slf4j.Logger;

/**
 * 日志工具类
 *
 */
public class LogUtil {

    /**
     * 打印错误日志, 第一个参数为异常时移到末尾, 由slf4j打印堆栈
     *
     * @param log    日志
     * @param format 格式, 占位符为{}
     * @param args   [异常,] 参数
     */
    public static void error(Logger log, String format, Object... args) {
        if (args.length > 1 && args[0] instanceof Throwable) {
            Object[] moved = new Object[args.length];
            System.arraycopy(args, 1, moved, 0, args.length - 1);
            moved[args.length - 1] = args[0];
            args = moved;
        }
        log.error(format, args);
    }
}
