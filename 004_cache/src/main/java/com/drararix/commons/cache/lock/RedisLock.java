package com.drararix.commons.cache.lock;

import com.drararix.commons.cache.autoconfiguration.CachePrefixKeyConfiguration;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;

/**
 * Distributed lock in two forms: Redisson's RLock (lock/tryLock/unlock, held per thread, named
 * through the key prefix), and a token lock (acquire/release) kept as a plain key set with NX and an
 * expiry, released by a Lua script that deletes the key only while it still holds the caller's token.
 */
public class RedisLock {

    private static final String DEFAULT_SCRIPT =
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end";

    private RedissonClient redissonClient;

    // Keys go through the template's key serializer, which adds the namespace itself.
    private RedisTemplate<String, String> redisTemplate;

    private CachePrefixKeyConfiguration cachePrefixKeyConfiguration;

    private String script = DEFAULT_SCRIPT;

    private RLock getLock(String key) {
        return redissonClient.getLock(cachePrefixKeyConfiguration.prefixKeyAssemble(key));
    }

    /**
     * Blocks until the lock is held; it is freed after leaseTime even if unlock is never called.
     */
    public void lock(String key, long leaseTime, TimeUnit unit) {
        getLock(key).lock(leaseTime, unit);
    }

    /**
     * Waits at most waitTime; false when the lock was not had in time or the wait was interrupted.
     */
    public boolean tryLock(String key, long waitTime, long leaseTime, TimeUnit unit) {
        try {
            return getLock(key).tryLock(waitTime, leaseTime, unit);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Frees the lock when the current thread holds it; otherwise does nothing.
     */
    public void unlock(String key) {
        RLock lock = getLock(key);
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    /**
     * Sets key to a new token unless it exists; returns the token, or null when someone else holds
     * the key.
     */
    public String acquire(String key, long expire, TimeUnit unit) {
        String token = UUID.randomUUID().toString();
        Boolean ok = redisTemplate.opsForValue().setIfAbsent(key, token, expire, unit);
        return Boolean.TRUE.equals(ok) ? token : null;
    }

    /**
     * Runs the script with the key and token; true when it deleted the key.
     */
    public boolean release(String key, String token) {
        Long result = redisTemplate.execute(new DefaultRedisScript<>(script, Long.class), Collections.singletonList(key), token);
        return result != null && result == 1L;
    }

    public void setRedissonClient(RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }

    public void setRedisTemplate(RedisTemplate<String, String> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    public void setCachePrefixKeyConfiguration(CachePrefixKeyConfiguration cachePrefixKeyConfiguration) {
        this.cachePrefixKeyConfiguration = cachePrefixKeyConfiguration;
    }

    public void setScript(String script) {
        this.script = script;
    }
}
