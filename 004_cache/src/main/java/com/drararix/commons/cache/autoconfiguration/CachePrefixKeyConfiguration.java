/*
 * Adds and strips a namespace prefix on Redis key names and checks names against an optional
 * allow-list, driven by three commons.cache.prefix-namespace properties; it also registers the key
 * serializer and cache key prefix beans. prefixKeyAssemble checks the name first, then adds
 * "namespace:" when prefixing is on. evictKey removes that same prefix again.
 */
package com.drararix.commons.cache.autoconfiguration;

import com.drararix.commons.cache.redis.CustomerCacheKeyPrefix;
import com.drararix.commons.cache.redis.CustomerKeyStringRedisSerializer;
import com.drararix.commons.util.StringUtil;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableCaching
public class CachePrefixKeyConfiguration {

    @Value("${commons.cache.prefix-namespace.name:drararix}")
    private String redisNameSpace; //全局命名空间
    @Value("${commons.cache.prefix-namespace.permit:}")
    private String permitNameSapce; //允许命名空间
    @Value("${commons.cache.prefix-namespace.enabled:false}")
    private boolean redisKeyPrefixEnabled; //key前缀功能是否开启

    /**
     * RedisTemplate中的KeyStringRedisSerializer在key前加命名空间
     */
    @Bean
    public CustomerKeyStringRedisSerializer customerKeyStringRedisSerializer() {
        return new CustomerKeyStringRedisSerializer();
    }

    /**
     * RedisCacheConfiguration中配置CustomerCacheKeyPrefix
     */
    @Bean
    public CustomerCacheKeyPrefix customerCacheKeyPrefix() {
        return new CustomerCacheKeyPrefix();
    }


    public boolean prefixEnabled() {
        return redisKeyPrefixEnabled;
    }

    /**
     * EvictingKey去掉前缀
     *
     * @param key
     * @return
     */
    public String evictKey(String key) {
        // Strips namespace plus the colon, so "drararix:user:1" becomes "user:1". The key must
        // carry that prefix; a shorter key throws StringIndexOutOfBoundsException.
        if (redisKeyPrefixEnabled) {
            // With an empty namespace the key is returned unchanged, even when prefixing is on.
            if (StringUtil.isNotEmpty(redisNameSpace)) {
                key = key.substring(redisNameSpace.length() + 1);
            }
        }
        return key;
    }

    /**
     * 允许的命名空间key
     *
     * @param cacheName
     */
    private void permitNameSpace(String cacheName) {
        // Blank names are refused even when no allow-list is set.
        if (StringUtil.isBlank(cacheName)) {
            throw new RuntimeException("key empty not allowed");
        }
        if (!StringUtil.isBlank(permitNameSapce)) {
            // The list is comma-separated and matched by prefix: with permit "user,order",
            // "user:1" passes and "goods:1" throws. Entries are not trimmed, and blank ones are
            // skipped.
            String[] permits = permitNameSapce.split(",");
            boolean containStr = false;
            for (String s : permits) {
                if (!StringUtil.isBlank(s)) {
                    if (cacheName.startsWith(s)) {
                        containStr = true;
                        break;
                    }
                }
            }
            if (!containStr) {
                throw new RuntimeException("redis key [" + cacheName + "] not allowed;" + permitNameSapce);
            }
        }
    }


    /**
     * key基于命名空间组装
     *
     * @param cacheName
     */
    public String prefixKeyAssemble(String cacheName) {
        // The allow-list check runs on the bare name, before any namespace is added, whether or
        // not prefixing is on.
        permitNameSpace(cacheName);
        if (redisKeyPrefixEnabled) {
            StringBuilder sBuilder = new StringBuilder();
            // With namespace drararix and name user:1 this returns drararix:user:1, the form
            // evictKey expects.
            sBuilder.append(redisNameSpace).append(":");
            sBuilder.append(cacheName);
            return sBuilder.toString();
        }
        return cacheName;
    }
}
