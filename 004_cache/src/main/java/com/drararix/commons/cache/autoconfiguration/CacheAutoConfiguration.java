/*
 * Wires the cache module into Spring by importing the Redis, Caffeine, multi-client and key-prefix
 * configurations, enabling Spring's annotation caching, and choosing beans by the
 * commons.cache.enabled property. When the property is true it builds the lock aspect and the
 * RedisLock helper from the Redisson client, the templates and the prefix configuration. When it
 * is false or unset it instead registers a RedisTemplate and a StringRedisTemplate whose
 * connection factory hands out no connections, so beans that inject a template still resolve.
 */
package com.drararix.commons.cache.autoconfiguration;

import com.drararix.commons.cache.client.MultiRedisClient;
import com.drararix.commons.cache.config.CaffeineConfig;
import com.drararix.commons.cache.config.RedisConfig;
import com.drararix.commons.cache.lock.RedisLock;
import com.drararix.commons.cache.lock.aop.CacheLockAspect;
import com.drararix.commons.util.StringUtil;

import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.RedisClusterConnection;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisSentinelConnection;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;

@Configuration
@ImportAutoConfiguration({
        // Imported as auto-configurations, so these classes become beans and their own conditions,
        // such as the classpath check on MultiRedisClient, are still applied.
        RedisConfig.class,
        CaffeineConfig.class,
        MultiRedisClient.class,
        CachePrefixKeyConfiguration.class
})
@EnableCaching
public class CacheAutoConfiguration {

    private Logger logger = LoggerFactory.getLogger(CacheAutoConfiguration.class);

    // Created only when commons.cache.enabled is true (unset means Redis off, as for the fallback
    // templates and Caffeine); hands the aspect the cache manager and Redisson client it uses.
    @Bean
    @ConditionalOnExpression("${commons.cache.enabled:false}")
    public CacheLockAspect cacheLockAspect(CacheManager cacheManager, RedissonClient redissonClient) {
        CacheLockAspect cacheLockAspect = new CacheLockAspect();
        cacheLockAspect.setCacheManager(cacheManager);
        cacheLockAspect.setRedissonClient(redissonClient);
        return cacheLockAspect;
    }

    // Uses the same switch as the aspect: with caching enabled it yields a RedisLock that is given
    // the Redisson client, the StringRedisTemplate and the prefix configuration.
    @Bean
    @ConditionalOnExpression("${commons.cache.enabled:false}")
    public RedisLock redissLockUtil(RedissonClient redissonClient,
                                    RedisConfig redisConfig,
                                    CachePrefixKeyConfiguration cachePrefixKeyConfiguration,
                                    StringRedisTemplate redisTemplate) {
        RedisLock redisLock = new RedisLock();
        redisLock.setRedissonClient(redissonClient);
        // The script is logged before the check, so a null or empty value also shows up in the
        // log.
        logger.info("redis lua: " + redisConfig.getScript());
        // setScript is called only for a non-empty script; for a null or empty one RedisLock keeps
        // whatever script it starts with.
        if (StringUtil.isNotEmpty(redisConfig.getScript())) {
            redisLock.setScript(redisConfig.getScript());
        }
        redisLock.setRedisTemplate(redisTemplate);
        redisLock.setCachePrefixKeyConfiguration(cachePrefixKeyConfiguration);
        return redisLock;
    }


    /**
     * 如果不使用redis，但代码中需要引用redistemplate，将其注入，空实现
     * <p>
     * 防止代码中引用了redistemplate找不到bean报错(向后兼容)
     */
    @Bean
    @ConditionalOnExpression("!${commons.cache.enabled:false}")
    public RedisTemplate<Object, Object> redisTemplate() {
        // Fallback for caching off: the anonymous factory returns null for every kind of
        // connection, so the template can be injected but has nothing to talk to.
        RedisTemplate<Object, Object> redisTemplate = new RedisTemplate<>();
        redisTemplate.setConnectionFactory(new RedisConnectionFactory() {
            @Override
            public RedisConnection getConnection() {
                return null;
            }

            @Override
            public RedisClusterConnection getClusterConnection() {
                return null;
            }

            @Override
            public boolean getConvertPipelineAndTxResults() {
                return false;
            }

            @Override
            public RedisSentinelConnection getSentinelConnection() {
                return null;
            }

            // Under Spring's translator contract, returning null signals that the exception is not
            // translated.
            @Override
            public DataAccessException translateExceptionIfPossible(RuntimeException e) {
                return null;
            }
        });
        return redisTemplate;
    }

    @Bean
    @ConditionalOnExpression("!${commons.cache.enabled:false}")
    public StringRedisTemplate stringRedisTemplate() {
        // Same empty-factory fallback for the String-typed template, registered under the same
        // condition so both template types resolve when Redis is off.
        StringRedisTemplate stringRedisTemplate = new StringRedisTemplate();
        stringRedisTemplate.setConnectionFactory(new RedisConnectionFactory() {
            @Override
            public DataAccessException translateExceptionIfPossible(RuntimeException e) {
                return null;
            }

            @Override
            public RedisConnection getConnection() {
                return null;
            }

            @Override
            public RedisClusterConnection getClusterConnection() {
                return null;
            }

            @Override
            public boolean getConvertPipelineAndTxResults() {
                return false;
            }

            @Override
            public RedisSentinelConnection getSentinelConnection() {
                return null;
            }
        });
        return stringRedisTemplate;
    }
}
