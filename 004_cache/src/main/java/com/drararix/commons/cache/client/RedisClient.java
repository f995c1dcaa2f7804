/*
 * Redis cache client that talks to Redis in raw bytes through RedisCallback, so the template
 * mostly serves to hand out connections. Keys pass through assemblePrefix before use, except in
 * deleteCache and the private batchDelete(Set), which take keys as given. Stored values are
 * Kryo-serialized and then LZ4-compressed on write, and decoded in reverse on read;
 * mgetBySerialString decodes with RedisConfig's Jackson serializer instead, and sorted-set members
 * are plain string bytes under LZ4. The shared fields lz4Serialization,
 * cachePrefixKeyConfiguration, scanCount and isCluster must be set before use, and scanCount and
 * isCluster shape how keys and batchDelete(String) walk the keyspace.
 */
package com.drararix.commons.cache.client;

import com.drararix.commons.cache.autoconfiguration.CachePrefixKeyConfiguration;
import com.drararix.commons.cache.config.RedisConfig;
import com.drararix.commons.ex.BizException;
import com.drararix.commons.serializer.kryo.KryoSerialization;
import com.drararix.commons.serializer.lz4.Lz4Serialization;
import com.drararix.commons.util.JsonUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.connection.RedisClusterConnection;
import org.springframework.data.redis.connection.RedisClusterNode;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisZSetCommands;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ScanOptions;

/**
 * setLz4Serialization must run before any value method, because lz4Serialization has no default
 * and every value read or write calls it.
 */
@Deprecated
public class RedisClient {

    private Logger logger = LoggerFactory.getLogger(RedisClient.class);

    /**
     * The callbacks pass byte arrays directly, so this template's own serializers come into play
     * only in deleteCache.
     */
    private final RedisTemplate<String, String> redisTemplate;

    /**
     * Applied after Kryo on write and before Kryo on read; without it, value methods cannot run.
     */
    private Lz4Serialization lz4Serialization;

    /**
     * Defaults to 10000 when the property is absent, and is the COUNT hint for the non-cluster
     * scan only; scanCluster uses its own literal count.
     */
    @Value("${commons.redis.scan.count:10000}")
    private Integer scanCount;

    /**
     * Supplies both the key prefixing used by assemblePrefix and the evictKey mapping applied to
     * scanned keys in keys().
     */
    @Autowired
    private CachePrefixKeyConfiguration cachePrefixKeyConfiguration;

    /**
     * Callers then call getBytes() on the result, which encodes with the platform default charset,
     * while scanned keys are decoded as UTF-8.
     */
    private String assemblePrefix(String field) {
        return cachePrefixKeyConfiguration.prefixKeyAssemble(field);
    }
    /**
     * 添加压缩
     *
     * @param lz4Serialization
     */
    public void setLz4Serialization(Lz4Serialization lz4Serialization) {
        this.lz4Serialization = lz4Serialization;
    }

    @Autowired
    public RedisClient(RedisTemplate<String, String> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    /**
     * 使用序列化算法
     */
    public <T> T get(String field) {

        // 打印入参
        if (logger.isDebugEnabled()) {
            logger.debug("query cache, key:{}", field);
        }

        // A missing key makes GET return null, which is passed straight back as null instead of
        // being decoded.
        byte[] result = redisTemplate.execute(
                (RedisCallback<byte[]>) connection -> connection.get(assemblePrefix(field).getBytes())
        );
        if (result == null) {
            return null;
        }

        // Decoding reverses set(): LZ4 decompression first, then Kryo. The cast to T is unchecked,
        // so a type mismatch shows up as a ClassCastException where the caller uses the value.
        return (T) KryoSerialization.deserialize(lz4Serialization.deserialize(result));
    }
    /**
     * 使用kryo序列化算法
     */
    public <T> T get(String field, Class<T> targetClass) {
        // 打印入参
        if (logger.isDebugEnabled()) {
            logger.debug("query cache, key:{}", field);
        }

        byte[] result = redisTemplate.execute(
                (RedisCallback<byte[]>) connection -> connection.get(assemblePrefix(field).getBytes())
        );
        if (result == null) {
            return null;
        }
        // Decodes exactly like get(String); the object's runtime type comes from what Kryo stored.
        return (T) KryoSerialization.deserialize(lz4Serialization.deserialize(result));
    }

    public <T> void set(String field, T obj) {
        // 打印入参
        if (logger.isDebugEnabled()) {
            logger.debug("put cache, key:{}", field);
        }
        // The value is encoded before execute is called, so a serialization error is thrown before
        // any Redis command runs.
        final byte[] value = lz4Serialization.serialize(KryoSerialization.serialize(obj));

        redisTemplate.execute(
                (RedisCallback<Boolean>) connection -> {
                    // Plain SET with no expiry. Under Redis SET rules this replaces any existing
                    // value and also drops a TTL the key had.
                    connection.set(assemblePrefix(field).getBytes(), value);
                    return null;
                }
        );
    }

    public <T> void setWithExpire(String field, T obj, long expireTime) {
        // 打印入参
        if (logger.isDebugEnabled()) {
            logger.debug("put cache, key:{}", field);
        }

        final byte[] value = lz4Serialization.serialize(KryoSerialization.serialize(obj));

        redisTemplate.execute(
                (RedisCallback<Boolean>) connection -> {
                    // setEx takes expireTime in seconds, and Redis rejects a non-positive expiry.
                    connection.setEx(assemblePrefix(field).getBytes(), expireTime, value);
                    return null;
                }
        );
    }
    public <T> List<T> mgetBySerialString(List<String> keys, Class<T> clazz) {
        // A null or empty key list returns null, not an empty list.
        if (keys == null || keys.isEmpty()) {
            return null;
        }
        // 打印入参
        if (logger.isDebugEnabled()) {
            logger.debug("query cache, key:{}", JsonUtil.toJson(keys));
        }
        List<byte[]> byteFields = keys.stream().map(k -> assemblePrefix(k).getBytes()).collect(Collectors.toList());
        // One GET per key over a single connection, not one MGET, so the list keeps the same order
        // as keys.
        List<byte[]> result = redisTemplate.execute(new RedisCallback<List<byte[]>>() {
            @Override
            public List<byte[]> doInRedis(RedisConnection connection) {
                List<byte[]> list = new ArrayList<>();
                for (byte[] bytes : byteFields) {
                    list.add(connection.get(bytes));
                }
                return list;
            }
        });

        if (result == null) {
            return null;
        }

        // Missing keys are filtered out, so the result can be shorter than keys and its positions
        // no longer match keys. Values are read as Jackson JSON, so only entries written in that
        // format decode; clazz plays no part in decoding.
        return result.stream().filter(r -> r != null)
                .map(r -> (T) RedisConfig.getJackson2JsonRedisSerializer().deserialize(r))
                .collect(Collectors.toList());

    }
    /**
     * Same read path as mgetBySerialString, but decoding uses LZ4 then Kryo.
     */
    public <T> List<T> mget(List<String> keys) {
        if (keys == null || keys.isEmpty()) {
            return null;
        }
        // 打印入参
        if (logger.isDebugEnabled()) {
            logger.debug("query cache, key:{}", JsonUtil.toJson(keys));
        }
        List<byte[]> byteFields = keys.stream().map(k -> assemblePrefix(k).getBytes()).collect(Collectors.toList());
        List<byte[]> result = redisTemplate.execute(new RedisCallback<List<byte[]>>() {
            @Override
            public List<byte[]> doInRedis(RedisConnection connection) {
                List<byte[]> list = new ArrayList<>();
                for (byte[] bytes : byteFields) {
                    list.add(connection.get(bytes));
                }
                return list;
            }
        });

        if (result == null) {
            return null;
        }

        // Missing entries are dropped, so for keys [a, b, c] with b absent the result is [A, C].
        return result.stream().filter(r -> r != null)
                .map(r -> (T) KryoSerialization.deserialize(lz4Serialization.deserialize(r)))
                .collect(Collectors.toList());
    }

    /**
     * 批量获取
     * @param keys
     * @param <T>
     * @return
     */
    public <T> List<T> mgetWithTry(List<String> keys) {
        // Unlike mget, there is no null or empty guard: an empty list produces an empty result and
        // a null list throws.
        List<byte[]> byteFields = keys.stream().map(k -> assemblePrefix(k).getBytes()).collect(Collectors.toList());

        List<byte[]> result = redisTemplate.execute(new RedisCallback<List<byte[]>>() {
            @Override
            public List<byte[]> doInRedis(RedisConnection connection) {
                List<byte[]> list = new ArrayList<>();
                for (byte[] bytes : byteFields) {
                    list.add(connection.get(bytes));
                }
                return list;
            }
        });


        if (result == null) {
            return null;
        }
        // Positions are kept: for keys [a, b, c] where b is absent, the result is [A, null, C], so
        // result.get(i) still matches keys.get(i).
        return result.stream().map(r -> {
            if (r == null) {
                return null;
            }
            try {
                return (T) KryoSerialization.deserialize(lz4Serialization.deserialize(r));
            } catch (Exception e) {
                return null;
            }
        }).collect(Collectors.toList());
    }


    public <T> List<T> getList(String field, Class<T> targetClass) {
        byte[] result = redisTemplate.execute(
                (RedisCallback<byte[]>) connection -> connection.get(assemblePrefix(field).getBytes())
        );

        if (result == null) {
            return null;
        }

        // Cast to a raw List, so element types are not checked here; a wrong element type fails
        // only when an element is used.
        return (List) KryoSerialization.deserialize(lz4Serialization.deserialize(result));
    }

    public <T> void setList(String field, List<T> objList) {
        final byte[] value = lz4Serialization.serialize(KryoSerialization.serialize(objList));

        redisTemplate.execute(
                (RedisCallback<Boolean>) connection -> {
                    connection.set(assemblePrefix(field).getBytes(), value);
                    return null;
                }
        );
    }
    /**
     * Same encoding as setList, written with SETEX so the whole key expires after expireTime
     * seconds.
     */
    public <T> void setListWithExpire(String field, List<T> objList,long expireTime) {
        final byte[] value = lz4Serialization.serialize(KryoSerialization.serialize(objList));

        redisTemplate.execute(
                (RedisCallback<Boolean>) connection -> {
                    connection.setEx(assemblePrefix(field).getBytes(), expireTime, value);
                    return null;
                }
        );
    }

    /**
     * Only the hash key is prefixed; the field name is used as its default-charset bytes.
     */
    public <T> T hGet(String key, String field, Class<T> targetClass) {
        byte[] result = redisTemplate.execute(
                (RedisCallback<byte[]>) connection -> connection.hGet(assemblePrefix(key).getBytes(), field.getBytes())
        );

        if (result == null) {
            return null;
        }
        return (T) KryoSerialization.deserialize(lz4Serialization.deserialize(result));
    }

    public <T> boolean hSet(String key, String field, T obj) {

        final byte[] value = lz4Serialization.serialize(KryoSerialization.serialize(obj));

        // The Boolean from HSET is unboxed. Redis reports true when the field is new and false
        // when it overwrote an existing field.
        return redisTemplate.execute(
                (RedisCallback<Boolean>) connection -> connection.hSet(assemblePrefix(key).getBytes(), field.getBytes(), value)
        );
    }
    public <T> void hSetWithExpire(String key, String field, T obj, long expireTime) {

        final byte[] value = lz4Serialization.serialize(KryoSerialization.serialize(obj));

        redisTemplate.execute(
                (RedisCallback<Boolean>) connection -> {
                    // HSET and EXPIRE are two separate commands. The expiry covers the whole hash,
                    // so it also resets the TTL of fields already in it.
                    connection.hSet(assemblePrefix(key).getBytes(), field.getBytes(), value);
                    connection.expire(assemblePrefix(key).getBytes(), expireTime);
                    return null;
                }
        );
    }

    public Long hDelete(String key, Object... fields) {


        byte[][] rawHashKeys = new byte[fields.length][];
        int i = 0;

        for (Object hashKey : fields) {
            // Each field object becomes hash-field bytes through toString() and then getBytes().
            // The returned count is the number of fields actually removed.
            rawHashKeys[i++] = hashKey.toString().getBytes();
        }

        return redisTemplate.execute(
                (RedisCallback<Long>) connection -> connection.hDel(assemblePrefix(key).getBytes(), rawHashKeys)
        );
    }

    public <T> List<T> hGetList(String key, String field, Class<T> targetClass) {
        byte[] result = redisTemplate.execute(
                (RedisCallback<byte[]>) connection -> connection.hGet(assemblePrefix(key).getBytes(), field.getBytes())
        );
        if (result == null) {
            return null;
        }
        return (List) KryoSerialization.deserialize(lz4Serialization.deserialize(result));
    }

    public <T> boolean hSetList(String key, String field, List<T> objList) {

        final byte[] value = lz4Serialization.serialize(KryoSerialization.serialize(objList));

        return redisTemplate.execute(
                (RedisCallback<Boolean>) connection -> connection.hSet(assemblePrefix(key).getBytes(), field.getBytes(), value)
        );
    }

    // todo 执行过程中是否需要限制每次执行的批量大小 防止一次取太多导致客户端内存不够用 如果超过一定阈值 则需要分批进行
    @SuppressWarnings("unchecked")
    public <T> Map<String, T> hMGet(String key, Collection<String> fields, Class<T> targetClass) {
        // Field names are not prefixed, which matches how hSet and hMSet write them.
        List<byte[]> byteFields = fields.stream()
                .map(String::getBytes)
                .collect(Collectors.toList());
        byte[][] queryFields = new byte[byteFields.size()][];
        byteFields.toArray(queryFields);
        // HMGET returns one slot per requested field, in request order, with null for absent
        // fields.
        List<byte[]> cache = redisTemplate.execute(
                (RedisCallback<List<byte[]>>) connection -> connection.hMGet(assemblePrefix(key).getBytes(), queryFields)
        );

        Map<String, T> results = new HashMap<>(16);
        // 遍历结果 转换为 map
        Iterator<String> it = fields.iterator();
        // index walks cache in step with the fields iterator. This relies on the collection giving
        // the same order on both traversals. For fields [x, y, z] with y absent, cache is [X,
        // null, Z] and the map becomes {x: X, z: Z}.
        int index = 0;
        while (it.hasNext()) {
            String k = it.next();
            if (cache.get(index) == null) {
                ++index;
                continue;
            }

            results.put(k, (T) KryoSerialization.deserialize(lz4Serialization.deserialize(cache.get(index))));
            ++index;
        }
        return results;
    }

    public <T> void hMSet(String field, Map<String, T> values) {
        // Delegates with a null expiry, so any existing TTL on the hash is left as it is.
        hMSet(field, values, null);
    }

    public <T> void hMSet(String field, Map<String, T> values, Long expireTime) {
        Map<byte[], byte[]> byteValues = new HashMap<>(16);

        // Each map key becomes a raw field name, and each value is Kryo-serialized and then
        // LZ4-compressed.
        for (Map.Entry<String, T> value : values.entrySet()) {
            byteValues.put(value.getKey().getBytes(), lz4Serialization.serialize(KryoSerialization.serialize(value.getValue())));
        }

        redisTemplate.execute(
                (RedisCallback<Boolean>) connection -> {
                    connection.hMSet(assemblePrefix(field).getBytes(), byteValues);
                    // EXPIRE runs only when an expiry is given, and as a separate command after
                    // HMSET; the TTL is in seconds and applies to the whole hash.
                    if (null != expireTime) {
                        connection.expire(assemblePrefix(field).getBytes(), expireTime);
                    }
                    return null;
                }
        );
    }

    public <T> Map<String, T> hGetAll(String key, Class<T> targetClass) {
        // A missing key yields an empty map from HGETALL, so the method returns an empty map.
        Map<byte[], byte[]> records = redisTemplate.execute(
                (RedisCallback<Map<byte[], byte[]>>) connection -> connection.hGetAll(assemblePrefix(key).getBytes())
        );

        @SuppressWarnings("unchecked")
        Map<String, T> ret = new HashMap<>(16);
        for (Map.Entry<byte[], byte[]> record : records.entrySet()) {
            T obj = (T) KryoSerialization.deserialize(lz4Serialization.deserialize(record.getValue()));
            // Field names are decoded with the platform default charset, the same charset hSet
            // used to encode them.
            ret.put(new String(record.getKey()), obj);
        }
        return ret;
    }

    public <T> T lIndex(String key, int index, Class<T> targetClass) {
        // 打印入参
        if (logger.isDebugEnabled()) {
            logger.debug("query cache, key:{}", key);
        }

        // LINDEX accepts negative indexes counted from the tail: -1 is the last element.
        byte[] value = redisTemplate.execute(
                (RedisCallback<byte[]>) connection -> connection.lIndex(assemblePrefix(key).getBytes(), index)
        );

        return (T) KryoSerialization.deserialize(lz4Serialization.deserialize(value));
    }

    public <T> List<T> lRange(String key, int start, int end, Class<T> targetClass) {
        // 打印入参
        if (logger.isDebugEnabled()) {
            logger.debug("query cache, key:{}", key);
        }

        // Both start and end are inclusive and may be negative; for example 0 and -1 return the
        // whole list.
        List<byte[]> value = redisTemplate.execute(
                (RedisCallback<List<byte[]>>) connection -> connection.lRange(assemblePrefix(key).getBytes(), start, end)
        );

        return value.stream().map(record -> {
            @SuppressWarnings("unchecked")
            T t = (T) KryoSerialization.deserialize(lz4Serialization.deserialize(record));
            return t;
        }).collect(Collectors.toList());
    }

    public <T> void lPush(String key, T obj) {
        final byte[] value = lz4Serialization.serialize(KryoSerialization.serialize(obj));

        redisTemplate.execute(
                (RedisCallback<Boolean>) connection -> {
                    // LPUSH puts the value at the head, so the newest element is at index 0.
                    connection.lPush(assemblePrefix(key).getBytes(), value);
                    return null;
                }
        );
    }
    public <T> void lPush(String key, List<T> objList) {
        List<byte[]> byteFields = objList.stream()
                .map(ob -> lz4Serialization.serialize(KryoSerialization.serialize(ob)))
                .collect(Collectors.toList());
        final byte[][] values = new byte[byteFields.size()][];
        byteFields.toArray(values);
        redisTemplate.execute(
                (RedisCallback<Boolean>) connection -> {
                    // A multi-value LPUSH inserts the values one after another at the head, so [a,
                    // b, c] ends up stored as c, b, a.
                    connection.lPush(assemblePrefix(key).getBytes(), values);
                    return null;
                }
        );
    }

    public void deleteCache(String key) {
        // The key does not go through assemblePrefix and is encoded by the template's key
        // serializer, so it names the raw key rather than the prefixed form the set methods write.
        redisTemplate.delete(key);
    }

    public void zAdd(String redisKey, ImmutablePair<String, BigDecimal> immutablePair) {
        byte[] key = assemblePrefix(redisKey).getBytes();
        // The member is the string's default-charset bytes under LZ4 only, with no Kryo step; the
        // zRange methods decode it the same way.
        byte[] value = lz4Serialization.serialize(immutablePair.getLeft().getBytes());
        redisTemplate.execute(
                (RedisCallback<Boolean>) connection -> connection.zAdd(key, immutablePair.getRight()
                        .doubleValue(), value)
        );
    }

    public List<ImmutablePair<String, BigDecimal>> zRangeWithScores(String redisKey, int start, int end) {
        // 打印入参
        if (logger.isDebugEnabled()) {
            logger.debug("query cache, key:{}", redisKey);
        }

        // Results are ordered by ascending score, with inclusive start and end indexes as in
        // ZRANGE.
        Set<RedisZSetCommands.Tuple> items = redisTemplate.execute(
                (RedisCallback<Set<RedisZSetCommands.Tuple>>) connection -> connection.zRangeWithScores(assemblePrefix(redisKey)
                        .getBytes(), start, end)
        );

        // Each member is decompressed and turned back into a String, and each score is rebuilt
        // with BigDecimal.valueOf; a stored 1.5 comes back as 1.5.
        return items.stream().map(record ->
                ImmutablePair.of(new String(lz4Serialization.deserialize(record.getValue())),
                        BigDecimal.valueOf(record.getScore().doubleValue()))).collect(Collectors.toList());
    }

    public List<ImmutablePair<String, BigDecimal>> zRevRangeWithScores(String redisKey, int start, int end) {
        // 打印入参
        if (logger.isDebugEnabled()) {
            logger.debug("query cache, key:{}", redisKey);
        }

        // Same as zRangeWithScores but ordered by descending score.
        Set<RedisZSetCommands.Tuple> items = redisTemplate.execute(
                (RedisCallback<Set<RedisZSetCommands.Tuple>>) connection -> connection.zRevRangeWithScores(assemblePrefix(redisKey)
                        .getBytes(), start, end)
        );

        return items.stream().map(record ->
                ImmutablePair.of(new String(lz4Serialization.deserialize(record.getValue())),
                        BigDecimal.valueOf(record.getScore().doubleValue()))).collect(Collectors.toList());
    }

    private void scan(String pattern, Consumer<byte[]> consumer) {
        redisTemplate.execute((RedisCallback<Void>) connection -> {
            // SCAN with a COUNT hint and a MATCH pattern; try-with-resources closes the cursor.
            // Redis SCAN may return a key more than once, so consumers must tolerate repeats.
            try (Cursor<byte[]> cursor = connection.scan(ScanOptions.scanOptions().count(scanCount).match(pattern).build())) {
                cursor.forEachRemaining(consumer);
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException from closing the cursor is rethrown as an unchecked
                // RuntimeException so that it can leave the callback.
                throw new RuntimeException(e);
            }
            return null;
        });
    }

    /**
     * false by default. Only setCluster changes it, and it decides whether scanCluster scans each
     * node separately.
     */
    private boolean isCluster = false;

    private void scanCluster(String pattern, Consumer<byte[]> consumer) {
        if (isCluster) {
            // One cluster connection serves the node list and every scan; it and each cursor are closed.
            try (RedisClusterConnection connection = redisTemplate.getConnectionFactory().getClusterConnection()) {
                // Every node the cluster reports is scanned in turn, so the same key can reach the
                // consumer more than once.
                Iterable<RedisClusterNode> nodes = connection.clusterGetNodes();
                for (RedisClusterNode node : nodes) {
                    // TODO make count configurable
                    try (Cursor<byte[]> cursor = connection.scan(node, ScanOptions.scanOptions().count(10000).match(pattern).build())) {
                        cursor.forEachRemaining(consumer);
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            // Outside cluster mode, a single SCAN over one connection covers the keyspace.
            scan(pattern, consumer);
        }
    }

    public List<String> keys(String pattern) {
        Set<String> keys = new HashSet<>();
        // The pattern is prefixed before scanning. Each matched key is decoded as UTF-8 and mapped
        // through evictKey before it is collected.
        scanCluster(assemblePrefix(pattern), item -> {
            String key = new String(item, StandardCharsets.UTF_8);
            key = cachePrefixKeyConfiguration.evictKey(key);
            keys.add(key);
        });

        // The HashSet removes duplicate keys from SCAN or from several nodes, so the list has no
        // repeats but its order is unspecified.
        List<String> list = new ArrayList<>();
        list.addAll(keys);

        return list;
    }

    public List<String> hkeys(String key) {
        // A missing hash yields an empty set, so the method returns an empty list.
        Set<byte[]> result = redisTemplate.execute(
                (RedisCallback<Set<byte[]>>) connection -> connection.hKeys(assemblePrefix(key).getBytes())
        );

        List<String> list = new ArrayList<>();
        for (byte[] field : result) {
            // Field names are plain getBytes() bytes, as every writer stores them.
            list.add(new String(field));
        }
        return list;
    }

    /**
     * keySet holds keys exactly as SCAN returned them, already prefixed, so no prefix is added
     * here. One DEL is sent per key. The returned value is the number of keys deleted.
     */
    private long batchDelete(Set<String> keySet) {
        return redisTemplate.execute((RedisCallback<Long>) connection -> {
            long deleted = 0;
            for (String key : keySet) {

                // DEL returns 0 for a key that is already gone, so the total can be lower than
                // keySet.size().
                deleted += connection.del(new byte[][]{key.getBytes()});
            }
            return deleted;
        });
    }
    /**
     * Unlike batchDelete(Set), this adds the prefix to each key. Its return value is likewise the
     * number of keys deleted.
     */
    public long batchDel(Set<String> keySet){
        return redisTemplate.execute((RedisCallback<Long>) connection -> {
            long deleted = 0;
            for (String key : keySet) {
                // Each key is prefixed here before DEL, and keys that do not exist add 0 to the
                // count.
                deleted += connection.del(new byte[][]{assemblePrefix(key).getBytes()});
            }
            return deleted;
        });
    }

    public void batchDelete(String pattern) {
        // Only the literal "*" is refused; any other pattern, however broad, goes ahead.
        if (StringUtils.equals("*", pattern)) {
            throw new BizException("match data too many, cann't remove");
        }

        logger.info("redis, delete data pattern:{}", pattern);
        Set<String> keys = new HashSet<>();
        // Matches are deleted in batches while the scan is still running: when the set reaches 100
        // keys it is deleted and cleared. With 250 matching keys, deletes happen at 100 and 200,
        // and the last 50 are handled after the scan. Keys stay in their prefixed form because
        // batchDelete(Set) adds no prefix.
        scanCluster(assemblePrefix(pattern), item -> {
            String key = new String(item, StandardCharsets.UTF_8);
            keys.add(key);
            if (keys.size() >= 100) {
                Long cnt = batchDelete(keys);
                logger.debug("redis batchDelete: " + cnt);
                keys.clear();
            }
        });
        // Deletes the final batch of fewer than 100 keys that the scan callback did not reach.
        if (keys.size() > 0) {
            Long cnt = batchDelete(keys);
            logger.debug("redis batchDelete: " + cnt);
        }
    }

    public void setScanCount(Integer scanCount) {
        // Overrides the property value, and affects only the non-cluster scan.
        this.scanCount = scanCount;
    }

    public void setCachePrefixKeyConfiguration(CachePrefixKeyConfiguration cachePrefixKeyConfiguration) {
        this.cachePrefixKeyConfiguration = cachePrefixKeyConfiguration;
    }

    public void setCluster(boolean cluster) {
        // Switches keys() and batchDelete(String) between scanning each cluster node and a single
        // connection-wide scan.
        isCluster = cluster;
    }
}
