package com.drararix.commons.cache.lock.aop;

import com.drararix.commons.cache.anonation.CacheableWithLock;
import com.drararix.commons.util.StringUtil;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.interceptor.SimpleKeyGenerator;

/**
 * Around a @CacheableWithLock method: a cached value is returned as is; on a miss the caller takes a
 * Redisson lock on the cache name and key, looks again, and only then runs the method and caches its
 * result in every named cache.
 */
@Aspect
public class CacheLockAspect {

    private CacheManager cacheManager;

    private RedissonClient redissonClient;

    @Around("@annotation(cacheableWithLock)")
    public Object around(ProceedingJoinPoint joinPoint, CacheableWithLock cacheableWithLock) throws Throwable {
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        String key = StringUtil.isBlank(cacheableWithLock.key())
                ? SimpleKeyGenerator.generateKey(joinPoint.getArgs()).toString()
                : new AspectExpressContext(signature.getMethod(), signature.getParameterNames(), joinPoint.getArgs())
                .getValue(cacheableWithLock.key());
        String[] cacheNames = cacheableWithLock.cacheNames();
        Cache cache = cacheManager.getCache(cacheNames[0]);
        Cache.ValueWrapper cached = cache.get(key);
        if (cached != null) {
            return cached.get();
        }
        RLock lock = redissonClient.getLock("lock:" + cacheNames[0] + ":" + key);
        lock.lock();
        try {
            // another caller may have filled the cache while this one waited
            cached = cache.get(key);
            if (cached != null) {
                return cached.get();
            }
            Object value = joinPoint.proceed();
            for (String cacheName : cacheNames) {
                cacheManager.getCache(cacheName).put(key, value);
            }
            return value;
        } finally {
            lock.unlock();
        }
    }

    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    public void setRedissonClient(RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }
}
