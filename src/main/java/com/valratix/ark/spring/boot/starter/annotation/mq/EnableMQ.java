package com.valratix.ark.spring.boot.starter.annotation.mq;

/**
 * 总开关
 *
 */
public @interface EnableMQ {


}
