package com.valratix.ark.spring.boot.starter.util;

import com.valratix.ark.spring.boot.starter.constant.CommonConstant;
import com.valratix.ark.spring.boot.starter.core.mq.base.FsMqCustomConfig;

import org.springframework.context.ApplicationContext;

/**
 * 配置工具类
 *
 */
public class ConfigUtil {

    /**
     * 解析${key:default}形式的配置
     *
     * @param value 配置值或占位符
     * @param ctx   spring上下文
     * @return 解析后的值, 配置项未配置且无默认值时返回空串
     */
    public static String getProperty(String value, ApplicationContext ctx) {
        if (value == null) {
            return null;
        }
        try {
            return ctx.getEnvironment().resolveRequiredPlaceholders(value);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * 是否为${...}形式的动态配置
     */
    public static boolean isDynamicProperty(String value) {
        return value != null && value.startsWith(CommonConstant.DYNAMIC_PROPERTY_PREFIX)
                && value.endsWith(CommonConstant.DYNAMIC_PROPERTY_SUFFIX);
    }

    /**
     * 获取动态配置的key, 如${ark.mq.name-server:}得到ark.mq.name-server
     *
     * @return 非动态配置返回null
     */
    public static String getDynamicKey(String value) {
        if (!isDynamicProperty(value)) {
            return null;
        }
        String key = value.substring(CommonConstant.DYNAMIC_PROPERTY_PREFIX.length(),
                value.length() - CommonConstant.DYNAMIC_PROPERTY_SUFFIX.length());
        int defaultIndex = key.indexOf(':');
        return defaultIndex < 0 ? key : key.substring(0, defaultIndex);
    }

    /**
     * 动态配置返回占位符本身, 否则返回null
     */
    public static String isDynamicConfigKey(String value) {
        return isDynamicProperty(value) ? value : null;
    }

    /**
     * 获取自定义配置
     *
     * @return 未配置返回null
     */
    public static FsMqCustomConfig getFsMqCustomConfig(ApplicationContext ctx) {
        return ctx.getBeanProvider(FsMqCustomConfig.class).getIfAvailable();
    }
}
