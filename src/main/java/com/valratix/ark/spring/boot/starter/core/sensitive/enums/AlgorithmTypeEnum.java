package com.valratix.ark.spring.boot.starter.core.sensitive.enums;

/**
 * 加密算法类型, value写入密文标头
 */
public enum AlgorithmTypeEnum {

    /**
     * AES 对称加密
     */
    AES(1),

    /**
     * SM4 对称加密
     */
    SM4(2),

    /**
     * MD5 摘要（检索用）
     */
    MD5(3);

    private final int value;

    AlgorithmTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * 根据名称获取, 未识别返回null
     */
    public static AlgorithmTypeEnum getByName(String name) {
        for (AlgorithmTypeEnum e : values()) {
            if (e.name().equals(name)) {
                return e;
            }
        }
        return null;
    }

    /**
     * 根据值获取, 未识别返回null
     */
    public static AlgorithmTypeEnum getByValue(int value) {
        for (AlgorithmTypeEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }
}
