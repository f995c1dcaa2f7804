package com.drararix.commons.cache.anonation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Caches the method's result like @Cacheable, but on a miss only one caller (across instances, by a
 * Redisson lock on the key) runs the method; the others wait and are served from the cache.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface CacheableWithLock {
    /**
     * Caches the result is written to; the first is read.
     */
    String[] cacheNames();

    /**
     * SpEL over the parameters by name, e.g. "#id"; blank uses all the arguments.
     */
    String key() default "";
}
