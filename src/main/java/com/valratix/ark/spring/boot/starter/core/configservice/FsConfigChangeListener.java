package com.valratix.ark.spring.boot.starter.core.configservice;

import com.ctrip.framework.apollo.model.ConfigChange;

/**
 * config配置文件修改變更通知
 * 
 */
@FunctionalInterface
public interface FsConfigChangeListener {

  /**
   * 配置發生變更
   * 
   * @param changeEvent
   */
  void onchange(ConfigChange changeEvent);
}
