/*
 * Static access to Spring Environment properties, with overloads returning raw strings or typed
 * values that fall back to a default.
 */
package com.drararix.commons.core.util;

import org.springframework.core.env.Environment;

public class ConfigUtil {

    /**
     * Looked up once at class initialization, so the Spring context must be ready before the first
     * call.
     */
    private static Environment env = SpringContextUtil.getBean(Environment.class);

    public static String getKV(String key) {
        return env.getProperty(key);
    }

    public static String getKV(String key, String defaultValue) {
        return env.getProperty(key, defaultValue);
    }

    public static boolean getKV(String key, boolean defaultValue) {
        return env.getProperty(key, Boolean.class, defaultValue);
    }

    /**
     * The default is returned when the key is absent.
     */
    public static int getKV(String key, int defaultValue) {
        return env.getProperty(key, Integer.class, defaultValue);
    }
}
