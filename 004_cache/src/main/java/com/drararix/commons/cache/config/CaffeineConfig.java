/*
 * Builds a Spring CacheManager backed by Caffeine in-memory caches, and is active only when
 * commons.cache.enabled is false or unset. Each cache name and expiry bound from
 * commons.cache.info becomes a cache up front. Names requested later that were never configured
 * fall back to caches created on demand through getMissingCache.
 */
package com.drararix.commons.cache.config;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.drararix.commons.cache.names.CacheInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.caffeine.CaffeineCache;
import org.springframework.cache.support.SimpleCacheManager;
import org.springframework.context.annotation.Bean;

@ConfigurationProperties(prefix = "commons.cache")
@ConditionalOnExpression(value = "!${commons.cache.enabled:false}")
public class CaffeineConfig {

    private static final Logger log = LoggerFactory.getLogger(CaffeineConfig.class);

    private List<CacheInfo> info = new ArrayList<>();

    @Bean
    public CacheManager cacheManagerWithCaffeine() {

        SimpleCacheManager cacheManager = new SimpleCacheManager() {
            @Override
            protected Cache getMissingCache(String name) {
                // unknown cache names are created on demand with a one-day expiry
                return CaffeineConfig.this.getCache(name, 86400);
            }
        };

        // With nothing configured, the shared CacheInfo.DEFAULT is added, so one cache named
        // "default" with a 7200-second expiry always exists.
        if (info.isEmpty()) {
            info.add(CacheInfo.DEFAULT);
        }
        List<CaffeineCache> caches = new ArrayList<>();
        for (CacheInfo cacheInfo : info) {
            caches.add(getCache(cacheInfo.getName(), cacheInfo.getExpire()));
        }
        cacheManager.setCaches(caches);

        return cacheManager;
    }

    /**
     * Every cache starts with capacity 100 and holds at most 10000 entries. An entry expires the
     * given number of seconds after its last write, so 7200 means two hours.
     */
    private CaffeineCache getCache(String name, int expire) {
        return new CaffeineCache(name,
                Caffeine.newBuilder().initialCapacity(100)
                        .expireAfterWrite(expire, TimeUnit.SECONDS)
                        .maximumSize(10000)
                        .build());
    }

    /**
     * Replaces the bound list, and bean creation later appends to it.
     */
    public void setInfo(List<CacheInfo> info) {
        this.info = info;
    }

}
