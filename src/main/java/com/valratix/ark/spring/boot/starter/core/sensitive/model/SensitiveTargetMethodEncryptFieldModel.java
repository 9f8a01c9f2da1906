package com.valratix.ark.spring.boot.starter.core.sensitive.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 解密map 中key 和 加密对象的映射
 * <p>
 * paramName          方法参数名
 * secretName         秘钥名称
 * encryptContentType 加解密文内容 类型
 */
@Data
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class SensitiveTargetMethodEncryptFieldModel {

    private String paramName;
    private String secretName;
    private String encryptContentType;

}
