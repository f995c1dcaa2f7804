/*
 * Spring Boot test application that loads only auto-configuration and one CachedService bean. The
 * bean's methods count their runs, so tests can tell cache hits from real calls.
 */
package com.drararix.commons.cache;

import com.drararix.commons.cache.anonation.CacheableWithLock;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Bean;

/**
 * The application the tests join the cache part through: auto-configuration only, one bean with
 * cached methods that count their runs.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
public class TestApp {

    @Bean
    public CachedService cachedService() {
        return new CachedService();
    }

    public static class CachedService {
        /**
         * Atomic because the lock test calls locked from six threads at once.
         */
        private final AtomicInteger runs = new AtomicInteger();

        public int runs() {
            return runs.get();
        }

        @Cacheable(cacheNames = "c004:users")
        public String user(int id) {
            runs.incrementAndGet();
            return "user-" + id;
        }

        @Cacheable(cacheNames = "outside")
        public String outside(int id) {
            return "outside-" + id;
        }

        /**
         * "#id" resolves to the argument through its parameter name; the sleep keeps concurrent
         * callers waiting on the lock.
         */
        @CacheableWithLock(cacheNames = "c004:locked", key = "#id")
        public String locked(String id) throws InterruptedException {
            runs.incrementAndGet();
            Thread.sleep(300);
            return "locked-" + id;
        }

        /**
         * No key is given, so the key is built from the arguments.
         */
        @CacheableWithLock(cacheNames = "c004:locked")
        public String lockedAll(String id) {
            return "all-" + id;
        }
    }
}
