/*
 * Builds one Redis client per entry in the multiple list of RedisConfigPropertySupport and
 * publishes them both as named singletons and as an unmodifiable name-to-client map. For each
 * entry it assembles a RedisConfig by hand, then creates a Redisson client, a connection factory
 * over it, a StringRedisTemplate and an Lz4-backed RedisClient, and registers the client. The
 * primary multiRedisClient bean stores the bean factory, runs this build, and returns a second
 * instance holding the map. It loads only when Redisson and Spring Data Redis are on the
 * classpath, and it is ordered before Spring Boot's Redis auto-configuration.
 */
package com.drararix.commons.cache.client;

import com.drararix.commons.cache.autoconfiguration.CachePrefixKeyConfiguration;
import com.drararix.commons.cache.config.RedisConfig;
import com.drararix.commons.cache.config.RedissionConfig;
import com.drararix.commons.cache.properties.CustomerRedisProperties;
import com.drararix.commons.cache.properties.RedisConfigPropertySupport;
import com.drararix.commons.cache.redis.CustomerCacheKeyPrefix;
import com.drararix.commons.cache.redis.CustomerKeyStringRedisSerializer;
import com.drararix.commons.serializer.lz4.Lz4Serialization;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.DefaultSingletonBeanRegistry;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.core.StringRedisTemplate;

@EnableConfigurationProperties(RedisConfigPropertySupport.class)
@ConditionalOnClass({Redisson.class, RedisOperations.class})
@AutoConfigureBefore(RedisAutoConfiguration.class)
public class MultiRedisClient {

    private static final Logger log = LoggerFactory.getLogger(MultiRedisClient.class);

    @Autowired
    private RedisConfigPropertySupport redisConfigPropertySupport;

    @Autowired(required = false)
    private RedissionConfig redissionConfig;

    @Autowired
    private ApplicationContext ctx;

    // Set only by multiRedisClient. afterPropertiesSet needs it for registration, so it must run
    // after that call; otherwise the first registration fails with the error wrapped below.
    private BeanFactory beanFactory;

    @Autowired
    private CachePrefixKeyConfiguration cachePrefixKeyConfiguration;

    @Autowired
    private CustomerKeyStringRedisSerializer customerKeyStringRedisSerializer;

    @Autowired
    private CustomerCacheKeyPrefix customerCacheKeyPrefix;

    // Defaults to 10000 and is handed to every client built.
    @Value("${commons.redis.scan.count:10000}")
    private Integer scanCount;

    // Stays null on the configuration instance; only the instance returned by multiRedisClient has
    // it set.
    private Map<String, RedisClient> redisClientMap;

    public Map<String, RedisClient> getRedisClientMap() {
        return redisClientMap;
    }

    private void setMap(Map<String, RedisClient> redisClientMap) {
        this.redisClientMap = redisClientMap;
    }

    // This class is itself a bean (imported by CacheAutoConfiguration) with no map; injection by
    // type gets the one below.
    @Bean
    @Primary
    public MultiRedisClient multiRedisClient(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
        Map<String, RedisClient> map = afterPropertiesSet();
        MultiRedisClient multiRedisClient = new MultiRedisClient();
        multiRedisClient.setMap(map);
        return multiRedisClient;
    }

    /**
     * 实例化多个{@link RedisClient}--> <name,RedisClient>绑定
     *
     * @return {@link Map}<{@link String}, {@link RedisClient}>
     */
    public Map<String, RedisClient> afterPropertiesSet() {
        Map<String, RedisClient> map = new HashMap<>();
        try {
            // A null list makes the loop throw, which surfaces as the IllegalStateException below;
            // an empty list gives an empty map.
            List<CustomerRedisProperties> multiple = redisConfigPropertySupport.getMultiple();
            ConfigurableListableBeanFactory listableBeanFactory = ((ConfigurableListableBeanFactory) beanFactory);
            for (CustomerRedisProperties properties : multiple) {
                // A fresh RedisConfig is made per entry rather than taken from the container, so
                // every collaborator it needs is set by hand first.
                RedisConfig cfg = new RedisConfig();
                cfg.setRedisProperties(properties);
                cfg.setRedissionConfig(redissionConfig);
                cfg.setCtx(ctx);
                cfg.setCachePrefixKeyConfiguration(cachePrefixKeyConfiguration);
                cfg.setCustomerCacheKeyPrefix(customerCacheKeyPrefix);
                cfg.setCustomerKeyStringRedisSerializer(customerKeyStringRedisSerializer);

                RedissonClient redisson = cfg.redisson();
                // Made outside the container, so it is shut down with the bean factory.
                ((DefaultSingletonBeanRegistry) listableBeanFactory).registerDisposableBean(properties.getName().trim() + "RedisClient#redisson", redisson::shutdown);
                RedisConnectionFactory redisConnectionFactory = cfg.redissonConnectionFactory(redisson);
                StringRedisTemplate redisTemplate = cfg.stringRedisTemplate(redisConnectionFactory);
                // The template is not a container bean, so Spring never initializes it; this call
                // does so before the client uses it.
                redisTemplate.afterPropertiesSet();
                Lz4Serialization lz4Serialization = new Lz4Serialization();
                RedisClient redisClient = cfg.redisClient(redisTemplate, lz4Serialization);
                redisClient.setCachePrefixKeyConfiguration(cachePrefixKeyConfiguration);
                redisClient.setScanCount(scanCount);
                // Names are trimmed: an entry named " orders " becomes bean ordersRedisClient and
                // map key orders. Two entries with the same trimmed name make registerSingleton
                // throw, which fails the whole build.
                listableBeanFactory.registerSingleton(properties.getName().trim() + "RedisClient", redisClient);
                map.put(properties.getName().trim(), redisClient);
                // Fetches the client back through the context by its bean name, confirming the
                // registration in the log.
                log.info("success load redis client:" + properties.getName().trim() + redisClient + "==>" + ctx.getBean(properties.getName().trim() + "RedisClient"));
            }
        } catch (Exception ex) {
            log.error(ex.getMessage() + "  load MultiRedisClient error", ex);
            throw new IllegalStateException(ex.getMessage() + "  load MultiRedisClient error", ex);
        }
        // Returns a read-only view, so callers of getRedisClientMap cannot add or remove clients.
        return Collections.unmodifiableMap(map);
    }
}
