/*
 * Builds the Redis stack from Spring's RedisProperties: a RedissonClient for sentinel, cluster or
 * single-server mode, a Spring Data connection factory on top of it, and the templates, clients
 * and cache manager that share that factory. Keys pass through CustomerKeyStringRedisSerializer
 * and cache prefixes through CustomerCacheKeyPrefix. Values go either as typed JSON from one
 * static serializer or as Kryo compressed with LZ4 in RedisClient. When an instance is built by
 * hand rather than by Spring, the setters must run before the bean methods, since redisson() reads
 * redisProperties and the template methods read the key serializer.
 */
package com.drararix.commons.cache.config;

import com.drararix.commons.cache.autoconfiguration.CachePrefixKeyConfiguration;
import com.drararix.commons.cache.client.RedisClient;
import com.drararix.commons.cache.client.RedisClientJson;
import com.drararix.commons.cache.redis.CustomerCacheKeyPrefix;
import com.drararix.commons.cache.redis.CustomerKeyStringRedisSerializer;
import com.drararix.commons.config.JacksonConfig;
import com.drararix.commons.serializer.lz4.Lz4Serialization;
import com.drararix.commons.util.StringUtil;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.impl.LaissezFaireSubTypeValidator;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.redisson.config.SingleServerConfig;
import org.redisson.spring.data.connection.RedissonConnectionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cache.CacheManager;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.cache.RedisCacheConfiguration;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.serializer.Jackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializationContext;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * Redis from spring.redis.*: Redisson, its connection factory, the templates, the clients and the
 * cache manager. Active only when commons.cache.enabled is true; MultiRedisClient also builds one
 * with new per spring.customer-redis.multiple entry and calls the setters and factory methods itself.
 */
@Configuration
@EnableConfigurationProperties(RedisProperties.class)
@ConditionalOnExpression("${commons.cache.enabled:false}")
public class RedisConfig {

    /**
     * Built once when the class loads and shared by redisTemplate, cacheManager and any caller of
     * getJackson2JsonRedisSerializer, so every one of them writes and reads the same JSON form.
     */
    private static final Jackson2JsonRedisSerializer<Object> JACKSON_2_JSON_REDIS_SERIALIZER = jackson2JsonRedisSerializer();

    @Autowired
    private RedisProperties redisProperties;

    // Optional Redisson settings; null keeps Redisson's defaults.
    @Autowired(required = false)
    private RedissionConfig redissionConfig;

    @Autowired
    private ApplicationContext ctx;

    @Autowired
    private CachePrefixKeyConfiguration cachePrefixKeyConfiguration;

    @Autowired
    private CustomerCacheKeyPrefix customerCacheKeyPrefix;

    @Autowired
    private CustomerKeyStringRedisSerializer customerKeyStringRedisSerializer;

    // Lua script the lock releases with (KEYS[1] the lock key, ARGV[1] the holder's token); blank
    // keeps RedisLock's own.
    @Value("${commons.cache.lock.script:}")
    private String script;

    /**
     * JSON through a copy of the shared mapper, with the class name written for every non-final
     * type, so values read back as the types that were written.
     */
    private static Jackson2JsonRedisSerializer<Object> jackson2JsonRedisSerializer() {
        // copy() keeps the shared date patterns and feature settings but leaves the shared mapper
        // without type information, so JsonUtil output carries no class names.
        ObjectMapper objectMapper = JacksonConfig.getInstance().objectMapper().copy();
        // NON_FINAL with PROPERTY adds an "@class" property to objects of non-final types; final
        // types such as String are written plain.
        objectMapper.activateDefaultTyping(LaissezFaireSubTypeValidator.instance,
                ObjectMapper.DefaultTyping.NON_FINAL, JsonTypeInfo.As.PROPERTY);
        Jackson2JsonRedisSerializer<Object> serializer = new Jackson2JsonRedisSerializer<>(Object.class);
        serializer.setObjectMapper(objectMapper);
        return serializer;
    }

    /**
     * Lets code outside Spring serialize the same way as the cache manager and redisTemplate.
     */
    public static Jackson2JsonRedisSerializer<Object> getJackson2JsonRedisSerializer() {
        return JACKSON_2_JSON_REDIS_SERIALIZER;
    }

    public String getScript() {
        return script;
    }

    @Bean
    public RedissonClient redisson() {
        Config config = new Config();
        String password = redisProperties.getPassword();
        // With no spring.redis.timeout set, commands time out after 3000 ms; a Duration is cut
        // down to whole milliseconds.
        int timeout = redisProperties.getTimeout() == null ? 3000 : (int) redisProperties.getTimeout().toMillis();
        String scheme = redisProperties.isSsl() ? "rediss://" : "redis://";
        // Sentinel settings win over cluster settings, and both win over single-server settings;
        // only the first one configured is used.
        if (redisProperties.getSentinel() != null) {
            config.useSentinelServers()
                    .setMasterName(redisProperties.getSentinel().getMaster())
                    .addSentinelAddress(redisProperties.getSentinel().getNodes().stream().map(n -> scheme + n).toArray(String[]::new))
                    .setDatabase(redisProperties.getDatabase())
                    .setPassword(password)
                    .setTimeout(timeout);
        } else if (redisProperties.getCluster() != null) {
            // Cluster mode sets no database, since a cluster has only database 0.
            config.useClusterServers()
                    .addNodeAddress(redisProperties.getCluster().getNodes().stream().map(n -> scheme + n).toArray(String[]::new))
                    .setPassword(password)
                    .setTimeout(timeout);
        } else {
            String address = StringUtil.isNotEmpty(redisProperties.getUrl()) ? redisProperties.getUrl()
                    : scheme + redisProperties.getHost() + ":" + redisProperties.getPort();
            SingleServerConfig single = config.useSingleServer()
                    .setAddress(address)
                    .setDatabase(redisProperties.getDatabase())
                    .setPassword(password)
                    .setClientName(redisProperties.getClientName())
                    .setTimeout(timeout);
            // Pool sizes are applied only in single-server mode; in the other modes Redisson's
            // defaults stay.
            if (redissionConfig != null && redissionConfig.getConnectionPoolSize() != null) {
                single.setConnectionPoolSize(redissionConfig.getConnectionPoolSize());
            }
            if (redissionConfig != null && redissionConfig.getConnectionMinimumIdleSize() != null) {
                single.setConnectionMinimumIdleSize(redissionConfig.getConnectionMinimumIdleSize());
            }
        }
        // The thread settings apply in every mode, unlike the pool sizes above.
        if (redissionConfig != null && redissionConfig.getThreads() != null) {
            config.setThreads(redissionConfig.getThreads());
        }
        if (redissionConfig != null && redissionConfig.getNettyThreads() != null) {
            config.setNettyThreads(redissionConfig.getNettyThreads());
        }
        return Redisson.create(config);
    }

    @Bean
    public RedisConnectionFactory redissonConnectionFactory(RedissonClient redisson) {
        // Spring Data runs over the Redisson client, so the templates and cache manager share
        // Redisson's connections.
        return new RedissonConnectionFactory(redisson);
    }

    /**
     * Keys go through CustomerKeyStringRedisSerializer, so they carry the namespace in Redis and come
     * back without it.
     */
    @Bean
    public StringRedisTemplate stringRedisTemplate(RedisConnectionFactory redisConnectionFactory) {
        StringRedisTemplate template = new StringRedisTemplate();
        template.setConnectionFactory(redisConnectionFactory);
        // Values stay plain strings; only keys gain the namespace.
        template.setKeySerializer(customerKeyStringRedisSerializer);
        return template;
    }

    /**
     * Keys as in stringRedisTemplate, values and hash values as typed JSON.
     */
    @Bean
    public RedisTemplate<Object, Object> redisTemplate(RedisConnectionFactory redisConnectionFactory) {
        RedisTemplate<Object, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(redisConnectionFactory);
        template.setKeySerializer(customerKeyStringRedisSerializer);
        // Hash keys are plain UTF-8 without the namespace, since the namespace is already on the
        // outer key.
        template.setHashKeySerializer(StringRedisSerializer.UTF_8);
        template.setValueSerializer(JACKSON_2_JSON_REDIS_SERIALIZER);
        template.setHashValueSerializer(JACKSON_2_JSON_REDIS_SERIALIZER);
        return template;
    }

    /**
     * Values as Kryo compressed with LZ4.
     */
    @Bean
    public RedisClient redisClient(RedisTemplate<String, String> stringRedisTemplate, Lz4Serialization lz4Serialization) {
        // Receives the StringRedisTemplate bean, so keys are namespaced as there.
        RedisClient redisClient = new RedisClient(stringRedisTemplate);
        redisClient.setLz4Serialization(lz4Serialization);
        redisClient.setCachePrefixKeyConfiguration(cachePrefixKeyConfiguration);
        // commons.redis.scan.count sets the scan batch size, 10000 when unset.
        redisClient.setScanCount(ctx.getEnvironment().getProperty("commons.redis.scan.count", Integer.class, 10000));
        return redisClient;
    }

    @Bean
    public RedisClientJson redisClientJson(RedisTemplate<String, String> stringRedisTemplate) {
        // Shares the same string template as redisClient, so its keys are namespaced the same way.
        return new RedisClientJson(stringRedisTemplate);
    }

    /**
     * Keys are CustomerCacheKeyPrefix.compute(cacheName) followed by the cache key; values typed JSON.
     */
    @Bean
    public CacheManager cacheManager(RedisConnectionFactory redisConnectionFactory) {
        // defaultCacheConfig sets no time-to-live, so entries stay until evicted or deleted; only
        // the prefix and value format are changed.
        RedisCacheConfiguration configuration = RedisCacheConfiguration.defaultCacheConfig()
                .computePrefixWith(customerCacheKeyPrefix)
                .serializeValuesWith(RedisSerializationContext.SerializationPair.fromSerializer(JACKSON_2_JSON_REDIS_SERIALIZER));
        // Every cache, including one created on first use, gets these defaults, since no cache has
        // its own configuration.
        return RedisCacheManager.builder(redisConnectionFactory).cacheDefaults(configuration).build();
    }

    /**
     * Must be called before redisson() on a hand-built instance; otherwise redisProperties is null
     * there.
     */
    public void setRedisProperties(RedisProperties redisProperties) {
        this.redisProperties = redisProperties;
    }

    /**
     * May be left unset: each Redisson option is applied only when the config and that option are
     * present.
     */
    public void setRedissionConfig(RedissionConfig redissionConfig) {
        this.redissionConfig = redissionConfig;
    }

    /**
     * redisClient reads the scan count through this context, so it must be set before that call.
     */
    public void setCtx(ApplicationContext ctx) {
        this.ctx = ctx;
    }

    public void setCachePrefixKeyConfiguration(CachePrefixKeyConfiguration cachePrefixKeyConfiguration) {
        this.cachePrefixKeyConfiguration = cachePrefixKeyConfiguration;
    }

    /**
     * Must be set before cacheManager, which passes it to computePrefixWith.
     */
    public void setCustomerCacheKeyPrefix(CustomerCacheKeyPrefix customerCacheKeyPrefix) {
        this.customerCacheKeyPrefix = customerCacheKeyPrefix;
    }

    /**
     * Must be set before stringRedisTemplate and redisTemplate, which install it as their key
     * serializer.
     */
    public void setCustomerKeyStringRedisSerializer(CustomerKeyStringRedisSerializer customerKeyStringRedisSerializer) {
        this.customerKeyStringRedisSerializer = customerKeyStringRedisSerializer;
    }
}
