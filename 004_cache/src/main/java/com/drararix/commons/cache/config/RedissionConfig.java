package com.drararix.commons.cache.config;

import lombok.Data;

/**
 * Optional Redisson settings: declare one as a bean to tune the clients RedisConfig builds; a null
 * field keeps Redisson's default. The pool sizes apply to a single server only.
 */
@Data
public class RedissionConfig {
    private Integer threads;
    private Integer nettyThreads;
    private Integer connectionPoolSize;
    private Integer connectionMinimumIdleSize;
}
