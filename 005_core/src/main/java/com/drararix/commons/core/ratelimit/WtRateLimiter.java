/*
 * Provides process-wide throttling keyed by string. Each key maps to one Guava RateLimiter in a
 * static concurrent map, and limiting blocks the calling thread until that limiter grants a
 * permit. A key's limiter is created lazily on its first limiting call, at the default rate or at
 * a caller-given one. setRating can later change or create a limiter, removeRatingBykey drops one
 * so the next call starts fresh, and getRatingInfo lists each key with its current rate.
 */
package com.drararix.commons.core.ratelimit;

import com.google.common.util.concurrent.RateLimiter;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class WtRateLimiter {

    private static Logger logger = LoggerFactory.getLogger(WtRateLimiter.class);

    /**
     * 1024 * 10d = 10240.0 permits per second, used only when limiting(key) creates a limiter.
     */
    private static final double QPS = 1024 * 10d;
    /**
     * Public and mutable, so code outside this class can also add or remove limiters directly.
     */
    public static Map<String, RateLimiter> concurrentHashMap = new ConcurrentHashMap<>(8);

    public static void limiting(String key) {
        Assert.notNull(key, "key cann't null");
        // Made atomically, so callers that start together share one limiter.
        RateLimiter rateLimiter = concurrentHashMap.computeIfAbsent(key, k -> RateLimiter.create(QPS));
        if (logger.isDebugEnabled()) {
            logger.debug("limiting key:{}, qps:{}", key, rateLimiter.getRate());
        }
        // Takes one permit and sleeps as needed; at 10240/s, once saved permits run out, calls
        // wait about 1/10240 s (roughly 98 µs) apart.
        rateLimiter.acquire();
    }

    public static void limiting(String key, double qps) {
        Assert.notNull(key, "key cann't null");
        if (logger.isDebugEnabled()) {
            logger.debug("limiting key:{}, qps:{}", key, qps);
        }

        // A zero or negative rate skips throttling and creates no limiter, which also avoids
        // Guava's IllegalArgumentException for such rates.
        if (qps <= 0) {
            return;
        }
        // qps applies only when the limiter is created (atomically, so callers that start together
        // share one). An existing limiter keeps its rate, so use setRating to change it.
        RateLimiter rateLimiter = concurrentHashMap.computeIfAbsent(key, k -> RateLimiter.create(qps));
        rateLimiter.acquire();
    }

    public static void setRating(String key, double qps) {
        Assert.notNull(key, "key cann't null");
        if (logger.isDebugEnabled()) {
            logger.debug("setRating key:{}, qps:{}", key, qps);
        }
        // setRate changes the existing limiter in place, so threads already using it pick up the
        // new rate. Guava rejects qps <= 0 in both branches.
        RateLimiter rateLimiter = concurrentHashMap.get(key);
        if (Objects.nonNull(rateLimiter)) {
            rateLimiter.setRate(qps);
        } else {
            rateLimiter = RateLimiter.create(qps);
            concurrentHashMap.put(key, rateLimiter);
        }
    }

    public static void removeRatingBykey(String key) {
        Assert.notNull(key, "key cann't null");
        if (logger.isDebugEnabled()) {
            logger.debug("setRating key:{}", key);
        }
        // A thread already blocked in acquire keeps using the removed limiter; the next limiting
        // call creates a new one.
        concurrentHashMap.remove(key);
    }

    public static String getRatingInfo() {
        Assert.notNull("key", "key cann't null");
        if (logger.isDebugEnabled()) {
            logger.debug("setRating key:{}");
        }
        // One line per key, formatted as key->rate and ending in CRLF, for example
        // "a->10240.0\r\n"; an empty map gives "".
        StringBuilder stringBuilder = new StringBuilder();
        concurrentHashMap.forEach((k, v) -> stringBuilder.append(k).append("->").append(v.getRate()).append("\r\n"));
        return stringBuilder.toString();
    }

}
