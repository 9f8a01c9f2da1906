package com.valratix.ark.spring.boot.starter.support;

import java.util.function.Supplier;

/**
 * Polls until a value shows up, for what a consumer receives on another thread.
 */
public final class Await {

    private Await() {
    }

    /**
     * @return the first non-null value, within 30 seconds
     */
    public static <T> T await(Supplier<T> value) {
        long deadline = System.currentTimeMillis() + 30_000;
        T result;
        while ((result = value.get()) == null) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return result;
    }
}
