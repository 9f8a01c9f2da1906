package com.valratix.ark.spring.boot.starter.extend.mq.configlistener;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 配置变更项
 **/
@Data
@AllArgsConstructor
public class ConfigChangeModel {

    /**
     * 配置key
     */
    private String key;

    /**
     * 新值
     */
    private String newValue;
}
