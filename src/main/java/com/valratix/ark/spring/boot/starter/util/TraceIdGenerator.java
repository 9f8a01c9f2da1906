package com.valratix.ark.spring.boot.starter.util;

import cn.hutool.core.util.IdUtil;

/**
 * traceId生成器
 *
 */
public class TraceIdGenerator {

    public static String generate() {
        return IdUtil.fastSimpleUUID();
    }
}
