package com.drararix.commons.request;

/**
 * The current request's description, kept per thread.
 */
public class RequestInfo {

    private static final ThreadLocal<String> HOLDER = new ThreadLocal<>();

    public static void set(String info) {
        HOLDER.set(info);
    }

    public static String get() {
        return HOLDER.get();
    }
}
