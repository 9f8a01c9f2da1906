package com.valratix.ark.spring.boot.starter.core.sensitive.model;

import java.util.List;

import lombok.Data;

/**
 * 敏感字段配置模型 数据库敏感字段相关配置
 */
@Data
public class SensitiveConfigModel {

    /**
     * 数据库敏感字段主加密秘钥名称
     */
    private String mainSecretName;


    /**
     * 数据库敏感字段 搜索关键字段加密方法,MD5 方式加密，数据库存放md5值方便借助md5值 进行搜索
     */
    private String searchKeywordsSecretName;

    /**
     * 加密秘钥列表，秘钥ID+种子+算法类型 SM4，AES
     */
    private List<SensitiveConfigItem> secretList;


}
