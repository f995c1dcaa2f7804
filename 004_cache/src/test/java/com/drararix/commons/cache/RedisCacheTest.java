/*
 * Runs against a live Redis with namespace c004t, permitted prefix c004, and two extra servers
 * named one and two on the same host. Each test goes through the library's beans and then checks
 * what was stored with raw and rawKeys. Those helpers work on the connection itself, so they take
 * full stored names such as c004t:c004:s, while the clients take c004:s. Hits and misses are
 * counted through CachedService.runs; a lock test uses threads of its own and the common pool.
 */
package com.drararix.commons.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.drararix.commons.cache.TestApp.CachedService;
import com.drararix.commons.cache.autoconfiguration.CachePrefixKeyConfiguration;
import com.drararix.commons.cache.client.MultiRedisClient;
import com.drararix.commons.cache.client.RedisClient;
import com.drararix.commons.cache.client.RedisClientJson;
import com.drararix.commons.cache.lock.RedisLock;
import com.drararix.commons.cache.lock.aop.LockAnnotaionInterceptor;
import com.drararix.commons.ex.BizException;
import com.drararix.commons.serializer.kryo.KryoSerialization;
import com.drararix.commons.serializer.lz4.Lz4Serialization;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.connection.RedisClusterConnection;
import org.springframework.data.redis.connection.RedisClusterNode;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Tests against the Redis server at 127.0.0.1:6379; every key lives under the
 * namespace c004t and is removed after each test.
 */
@SpringBootTest(properties = {
        "commons.cache.enabled=true",
        "spring.redis.host=127.0.0.1",
        "spring.redis.port=6379",
        "commons.cache.prefix-namespace.enabled=true",
        "commons.cache.prefix-namespace.name=c004t",
        "commons.cache.prefix-namespace.permit=c004",
        "spring.customer-redis.multiple[0].name=one",
        "spring.customer-redis.multiple[0].host=127.0.0.1",
        "spring.customer-redis.multiple[1].name=two",
        "spring.customer-redis.multiple[1].host=127.0.0.1"})
class RedisCacheTest {

    @Autowired
    private CachedService cachedService;
    @Autowired
    private StringRedisTemplate stringRedisTemplate;
    @Autowired
    private RedisClient redisClient;
    @Autowired
    private RedisClientJson redisClientJson;
    @Autowired
    private MultiRedisClient multiRedisClient;
    @Autowired
    private RedisLock redisLock;
    @Autowired
    private ApplicationContext ctx;

    // Works on the connection with the key's UTF-8 bytes and skips the template's key serializer,
    // so the caller passes the namespaced name; a missing key gives null, which the lock test
    // relies on.
    private byte[] raw(String key) {
        return stringRedisTemplate.execute((RedisCallback<byte[]>) c -> c.get(key.getBytes(StandardCharsets.UTF_8)));
    }

    // KEYS on the connection with the raw pattern; the names are gathered into a set outside the
    // callback, since the callback's return value is ignored.
    private Set<String> rawKeys(String pattern) {
        Set<String> keys = new HashSet<>();
        stringRedisTemplate.execute((RedisCallback<Object>) c -> {
            c.keys(pattern.getBytes()).forEach(k -> keys.add(new String(k, StandardCharsets.UTF_8)));
            return null;
        });
        return keys;
    }

    // rawKeys gives the full stored names, so each delete needs no namespace added; any key
    // outside c004t is left alone.
    @AfterEach
    void clean() {
        stringRedisTemplate.execute((RedisConnection c) -> {
            for (String key : rawKeys("c004t:*")) {
                c.del(key.getBytes(StandardCharsets.UTF_8));
            }
            return null;
        });
    }

    // user(1) has a single int argument, so its cache key is "1" and the stored name becomes
    // c004t:c004:users1; one run across two calls shows the second was served from Redis.
    @Test
    void cacheableCachesInRedisUnderTheNamespace() {
        int before = cachedService.runs();
        assertEquals("user-1", cachedService.user(1));
        assertEquals("user-1", cachedService.user(1));
        assertEquals(before + 1, cachedService.runs());
        // CustomerCacheKeyPrefix gives "<namespace>:<cache name>", the cache key follows directly
        assertEquals(Collections.singleton("c004t:c004:users1"), rawKeys("c004t:c004:users*"));

        // The cache name "outside" lacks the permitted c004 prefix, and the call is expected to
        // fail with a RuntimeException saying "not allowed".
        RuntimeException refused = assertThrows(RuntimeException.class, () -> cachedService.outside(1));
        assertTrue(refused.getMessage().contains("not allowed"));
    }

    @Test
    void redisClientStoresKryoLz4() {
        List<String> value = new ArrayList<>(Arrays.asList("a", "b"));
        redisClient.set("c004:s", value);
        assertEquals(value, redisClient.get("c004:s"));
        // Undoing LZ4 and then Kryo on the raw bytes restores the list, so RedisClient stores Kryo
        // output compressed with LZ4.
        assertEquals(value, KryoSerialization.deserialize(new Lz4Serialization().deserialize(raw("c004t:c004:s"))));

        redisClient.setWithExpire("c004:e", 5, 100);
        // getExpire is given the unprefixed name and still finds the key, so this template's key
        // serializer must add c004t:; the TTL must lie in (0, 100].
        long ttl = stringRedisTemplate.getExpire("c004:e");
        assertTrue(ttl > 0 && ttl <= 100);

        redisClient.lPush("c004:l", Arrays.asList(1, 2, 3));
        // Each of 1, 2, 3 goes to the head of the list in turn, so reading from 0 to -1 gives 3,
        // 2, 1.
        assertEquals(Arrays.asList(3, 2, 1), redisClient.lRange("c004:l", 0, -1, Integer.class));

        redisClient.hSet("c004:h", "f1", "v1");
        redisClient.hMSet("c004:h", Collections.singletonMap("f2", "v2"));
        assertEquals("v1", redisClient.hGet("c004:h", "f1", String.class));
        assertEquals(new HashSet<>(Arrays.asList("f1", "f2")), new HashSet<>(redisClient.hkeys("c004:h")));
        assertEquals(2, redisClient.hGetAll("c004:h", String.class).size());

        redisClient.zAdd("c004:z", ImmutablePair.of("m", BigDecimal.valueOf(2)));
        ImmutablePair<String, BigDecimal> top = redisClient.zRangeWithScores("c004:z", 0, -1).get(0);
        assertEquals("m", top.getLeft());
        // compareTo is used instead of equals because BigDecimal.equals also compares scale, so 2
        // and 2.0 would differ.
        assertEquals(0, BigDecimal.valueOf(2).compareTo(top.getRight()));

        // keys returns names without the namespace, exactly as they were written.
        assertEquals(new HashSet<>(Arrays.asList("c004:s", "c004:e", "c004:l", "c004:h", "c004:z")),
                new HashSet<>(redisClient.keys("c004:*")));
        redisClient.batchDel(Collections.singleton("c004:s"));
        assertNull(redisClient.get("c004:s"));
        // A bare "*" pattern must be refused with BizException; the c004:* pattern then deletes
        // every remaining key, which rawKeys confirms.
        assertThrows(BizException.class, () -> redisClient.batchDelete("*"));
        redisClient.batchDelete("c004:*");
        assertTrue(rawKeys("c004t:*").isEmpty());
    }

    @Test
    void batchDelCountsEveryKey() {
        Set<String> keys = new HashSet<>(Arrays.asList("c004:a", "c004:b"));
        keys.forEach(k -> redisClient.set(k, 1));
        // Two distinct keys must give a count of 2 from each client.
        assertEquals(2, redisClient.batchDel(keys));
        keys.forEach(k -> redisClientJson.set(k, 1));
        assertEquals(2, redisClientJson.batchDel(keys));
    }

    @Test
    @SuppressWarnings("unchecked")
    void clusterScanClosesConnectionsAndCursors() throws Exception {
        // A single mocked cluster node; the mocked cursor's hasNext returns false, so the scan
        // finds no keys and only the resource handling is checked.
        RedisClusterNode node = new RedisClusterNode("127.0.0.1", 7000);
        RedisClusterConnection connection = mock(RedisClusterConnection.class);
        Cursor<byte[]> cursor = mock(Cursor.class);
        when(connection.clusterGetNodes()).thenReturn(Collections.singleton(node));
        when(connection.scan(any(RedisClusterNode.class), any())).thenReturn(cursor);
        RedisConnectionFactory factory = mock(RedisConnectionFactory.class);
        when(factory.getClusterConnection()).thenReturn(connection);
        StringRedisTemplate template = new StringRedisTemplate(factory);
        CachePrefixKeyConfiguration prefix = ctx.getBean(CachePrefixKeyConfiguration.class);

        // Both clients are built by hand over the mocked factory and set to cluster mode; each
        // keys call must take its own cluster connection and close it and its cursor, so each
        // count below is two.
        RedisClient client = new RedisClient(template);
        client.setCachePrefixKeyConfiguration(prefix);
        client.setCluster(true);
        client.keys("c004:*");
        RedisClientJson json = new RedisClientJson(template);
        json.setCachePrefixKeyConfiguration(prefix);
        json.setCluster(true);
        json.keys("c004:*");
        verify(factory, times(2)).getClusterConnection();
        verify(connection, times(2)).close();
        verify(cursor, times(2)).close();
    }

    @Test
    void redisClientJsonStoresJson() {
        List<String> value = new ArrayList<>(Arrays.asList("a", "b"));
        redisClientJson.set("c004:s", value);
        assertEquals(value, redisClientJson.get("c004:s"));
        // The JSON keeps type information: the class name first, then the elements.
        assertEquals("[\"java.util.ArrayList\",[\"a\",\"b\"]]", new String(raw("c004t:c004:s"), StandardCharsets.UTF_8));

        redisClientJson.setWithExpire("c004:e", 5, 100);
        long ttl = stringRedisTemplate.getExpire("c004:e");
        assertTrue(ttl > 0 && ttl <= 100);

        redisClientJson.lPush("c004:l", Arrays.asList(1, 2, 3));
        // Unlike RedisClient, lRange here takes no element class and still returns the integers.
        assertEquals(Arrays.asList(3, 2, 1), redisClientJson.lRange("c004:l", 0, -1));

        redisClientJson.hSet("c004:h", "f1", "v1");
        assertEquals("v1", redisClientJson.hGet("c004:h", "f1"));
        // Only f1 was written here, so hkeys gives just that field.
        assertEquals(Collections.singletonList("f1"), redisClientJson.hkeys("c004:h"));

        assertEquals(new HashSet<>(Arrays.asList("c004:s", "c004:e", "c004:l", "c004:h")),
                new HashSet<>(redisClientJson.keys("c004:*")));
        redisClientJson.batchDel(Collections.singleton("c004:s"));
        assertNull(redisClientJson.get("c004:s"));
        assertThrows(BizException.class, () -> redisClientJson.batchDelete("*"));
        redisClientJson.batchDelete("c004:*");
        assertTrue(rawKeys("c004t:*").isEmpty());
    }

    @Test
    void multipleServersGiveNamedClients() {
        // The map holds one client per spring.customer-redis.multiple entry, under its name, and
        // those same objects are also beans named <name>RedisClient.
        assertEquals(new HashSet<>(Arrays.asList("one", "two")), multiRedisClient.getRedisClientMap().keySet());
        RedisClient one = multiRedisClient.getRedisClientMap().get("one");
        assertSame(one, ctx.getBean("oneRedisClient"));
        assertSame(multiRedisClient, ctx.getBean(MultiRedisClient.class));
        one.set("c004:multi", "m");
        // Both servers are the same local Redis, so a value written through one is read through
        // two, and it is stored under the namespace too.
        assertEquals("m", ((RedisClient) ctx.getBean("twoRedisClient")).get("c004:multi"));
        assertNotNull(raw("c004t:c004:multi"));
    }

    @Test
    void cacheableWithLockRunsOnceForConcurrentCallers() throws Exception {
        int before = cachedService.runs();
        // Six callers hit an empty cache at once; the 300 ms sleep in locked keeps the first one
        // inside the lock while the others wait. After taking the lock, each of them finds the
        // cached value, so runs goes up by one in total.
        ExecutorService pool = Executors.newFixedThreadPool(6);
        try {
            List<Future<String>> results = new ArrayList<>();
            for (int i = 0; i < 6; i++) {
                results.add(pool.submit(() -> cachedService.locked("a")));
            }
            for (Future<String> result : results) {
                assertEquals("locked-a", result.get(10, TimeUnit.SECONDS));
            }
        } finally {
            pool.shutdownNow();
        }
        assertEquals(before + 1, cachedService.runs());
        // A later call is a plain cache hit, so the count stays the same.
        assertEquals("locked-a", cachedService.locked("a"));
        assertEquals(before + 1, cachedService.runs());
    }

    @Test
    void lockInterceptorLetsCallsThrough() throws Exception {
        // A plain ProxyFactory outside Spring gives LockAnnotaionInterceptor as the only advice,
        // with no caching; each method, with or without a key expression, must return its own
        // result.
        ProxyFactory factory = new ProxyFactory(new CachedService());
        factory.addAdvice(new LockAnnotaionInterceptor());
        CachedService proxy = (CachedService) factory.getProxy();
        assertEquals("user-3", proxy.user(3));
        assertEquals("locked-b", proxy.locked("b"));
        assertEquals("all-c", proxy.lockedAll("c"));
    }

    @Test
    void redisLockLocksAndUnlocks() throws Exception {
        // A wait of 0 makes tryLock return at once. The lock is per thread, so another thread must
        // fail while this one holds it, and must succeed once it is freed.
        assertTrue(redisLock.tryLock("c004:lk", 0, 5, TimeUnit.SECONDS));
        assertFalse(CompletableFuture.supplyAsync(() -> redisLock.tryLock("c004:lk", 0, 5, TimeUnit.SECONDS)).get());
        redisLock.unlock("c004:lk");
        assertTrue(CompletableFuture.supplyAsync(() -> {
            boolean locked = redisLock.tryLock("c004:lk", 0, 5, TimeUnit.SECONDS);
            redisLock.unlock("c004:lk");
            return locked;
        }).get());

        // The token lock is a plain key: a second acquire gets null while it exists, a wrong token
        // leaves it in place, and the right token deletes it.
        String token = redisLock.acquire("c004:tk", 5, TimeUnit.SECONDS);
        assertNotNull(token);
        assertNull(redisLock.acquire("c004:tk", 5, TimeUnit.SECONDS));
        assertFalse(redisLock.release("c004:tk", "not-the-holder"));
        assertTrue(redisLock.release("c004:tk", token));
        assertNull(raw("c004t:c004:tk"));
    }
}
