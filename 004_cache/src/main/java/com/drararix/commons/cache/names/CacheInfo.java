/*
 * Name and expiry in seconds of one cache, bound from configuration. Unset fields keep "default"
 * and 7200.
 */
package com.drararix.commons.cache.names;

public class CacheInfo {
    public static final String DEFAULT_CACHE_NAME = "default";
    private static final int DEFAULT_EXPIRE = 7200;
    /**
     * Shared instance, so its setters change it for every user.
     */
    public static final CacheInfo DEFAULT = new CacheInfo();

    private String name = DEFAULT_CACHE_NAME;
    private int expire = DEFAULT_EXPIRE;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setExpire(int expire) {
        this.expire = expire;
    }

    public int getExpire() {
        return expire;
    }
}
