/*
 * Starts TestApp without commons.cache.enabled and with one configured cache, c004:users, expiring
 * after 5 seconds. It then checks what the cache part set up: the call count on CachedService, the
 * Caffeine cache behind the Spring CacheManager, and which beans the context holds.
 */
package com.drararix.commons.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drararix.commons.cache.TestApp.CachedService;
import com.github.benmanes.caffeine.cache.Cache;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cache.CacheManager;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * commons.cache.enabled unset means Redis off: Caffeine caches, no-op templates, no lock
 * beans (before the defaults agreed, both sets were made and startup failed).
 */
@SpringBootTest(properties = {"commons.cache.info[0].name=c004:users", "commons.cache.info[0].expire=5"})
class CaffeineCacheTest {

    @Autowired
    private CachedService cachedService;
    @Autowired
    private CacheManager cacheManager;
    @Autowired
    private RedisTemplate<Object, Object> redisTemplate;
    @Autowired
    private StringRedisTemplate stringRedisTemplate;
    @Autowired
    private ApplicationContext ctx;

    @Test
    void cachesInCaffeineWhenRedisIsOff() {
        // Only the rise from this starting count is checked, so earlier calls on the shared bean
        // don't matter; the second user(7) is a cache hit, so runs goes up by one.
        int before = cachedService.runs();
        assertEquals("user-7", cachedService.user(7));
        assertEquals("user-7", cachedService.user(7));
        assertEquals(before + 1, cachedService.runs());

        // getNativeCache unwraps the Caffeine cache, whose expireAfterWrite policy shows the
        // configured expire=5 as 5 seconds; the size is 1 because only id 7 was cached.
        Cache<?, ?> users = (Cache<?, ?>) cacheManager.getCache("c004:users").getNativeCache();
        assertEquals(1, users.estimatedSize());
        assertEquals(5, users.policy().expireAfterWrite().get().getExpiresAfter(TimeUnit.SECONDS));
        // names not configured are made on demand with a one-day expiry
        Cache<?, ?> other = (Cache<?, ?>) cacheManager.getCache("c004:other").getNativeCache();
        assertEquals(86400, other.policy().expireAfterWrite().get().getExpiresAfter(TimeUnit.SECONDS));

        assertNotNull(redisTemplate);
        assertNotNull(stringRedisTemplate);
        // Any bean that requires RedisLock or RedissonClient would fail to start in this mode.
        assertTrue(ctx.getBeansOfType(RedissonClient.class).isEmpty());
        assertTrue(ctx.getBeanNamesForType(com.drararix.commons.cache.lock.RedisLock.class).length == 0);
    }
}
