/*
 * Unchecked exception that carries only a message and no cause, for database-module configuration.
 */
package com.valratix.ark.spring.boot.starter.exception;

/**
 * @description: db模块配置敏感
 **/
public class DbSensitiveException extends RuntimeException {

    public DbSensitiveException(String message){
        super(message);
    }

}
