package com.valratix.ark.spring.boot.starter.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadUtil {

    private static final Logger log = LoggerFactory.getLogger(ThreadUtil.class);

    /**
     * @param time sleep duration in seconds
     */
    public static void sleep(long time){
        try {
            // Seconds become milliseconds, so 3 sleeps 3000 ms. Interruption is logged, not
            // rethrown, and the interrupt flag is restored for the caller.
            Thread.sleep(time * 1000);
        } catch (InterruptedException e) {
            log.error("mq-线程异常",e);
            Thread.currentThread().interrupt();
        }
    }
}
