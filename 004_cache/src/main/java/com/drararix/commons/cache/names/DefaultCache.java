/*
 * Fixed cache name and an expiry value of 120.
 */
package com.drararix.commons.cache.names;

public interface DefaultCache {
    public String CACHENAME = "default_woqu_cache";

    public int EXPIRE = 120;

}
