/*
 * Stores and reads JSON-serialized values in Redis through a RedisTemplate, using raw
 * RedisConnection callbacks so that it builds the key bytes itself. Most operations pass the
 * caller's key through assemblePrefix, which delegates to CachePrefixKeyConfiguration. Hash field
 * names are sent without a prefix. Values go to bytes and back through the shared Jackson
 * serializer from RedisConfig, and the casts to the caller's type are unchecked. Pattern lookups
 * and pattern deletes walk the keyspace with SCAN, on one connection or node by node depending on
 * isCluster, and the keys they find are already prefixed.
 */
package com.drararix.commons.cache.client;

import com.drararix.commons.cache.autoconfiguration.CachePrefixKeyConfiguration;
import com.drararix.commons.cache.config.RedisConfig;
import com.drararix.commons.ex.BizException;
import com.drararix.commons.util.JsonUtil;

import java.io.IOException;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.connection.RedisClusterConnection;
import org.springframework.data.redis.connection.RedisClusterNode;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ScanOptions;

/**
 * cachePrefixKeyConfiguration must be set, by injection or by its setter, before any keyed call,
 * because assemblePrefix dereferences it.
 */
public class RedisClientJson {

    private Logger logger = LoggerFactory.getLogger(RedisClientJson.class);

    private RedisTemplate<String, String> redisTemplate;

    /**
     * COUNT hint for SCAN in single-node mode; it is 10000 when the property is absent, and the
     * cluster branch does not read it.
     */
    @Value("${commons.redis.scan.count:10000}")
    private Integer scanCount;

    @Autowired
    private CachePrefixKeyConfiguration cachePrefixKeyConfiguration;

    /**
     * Selects per-node cluster scanning when true and a plain SCAN when false; only setCluster
     * changes it.
     */
    private boolean isCluster = false;

    private String assemblePrefix(String field) {
        return cachePrefixKeyConfiguration.prefixKeyAssemble(field);
    }

    @Autowired
    public RedisClientJson(RedisTemplate<String, String> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    public <T> T get(String field) {
        if (logger.isDebugEnabled()) {
            logger.debug("query cache, key:{}", field);
        }
        // The callback works on raw bytes, so the prefixed key is encoded here; a missing key
        // gives a null reply, which returns null before deserialization.
        byte[] result = redisTemplate.execute((RedisCallback<byte[]>) connection -> connection.get(assemblePrefix(field).getBytes()));
        if (result == null) return null;
        return (T) RedisConfig.getJackson2JsonRedisSerializer().deserialize(result);
    }

    public boolean exist(String field) {
        if (logger.isDebugEnabled()) {
            logger.debug("exist cache, key:{}", field);
        }
        return redisTemplate.execute((RedisCallback<Boolean>) connection -> connection.exists(assemblePrefix(field).getBytes()));
    }

    public <T> void set(String field, T obj) {
        if (logger.isDebugEnabled()) {
            logger.debug("put cache, key:{}", field);
        }
        // The value is serialized outside the callback, so a value Jackson cannot write fails
        // before any Redis command is sent.
        byte[] value = RedisConfig.getJackson2JsonRedisSerializer().serialize(obj);
        redisTemplate.execute((RedisCallback<Object>) connection -> {
            connection.set(assemblePrefix(field).getBytes(), value);
            return null;
        });
    }

    public <T> void setWithExpire(String field, T obj, long expireTime) {
        if (logger.isDebugEnabled()) {
            logger.debug("put cache, key:{}", field);
        }
        byte[] value = RedisConfig.getJackson2JsonRedisSerializer().serialize(obj);
        redisTemplate.execute((RedisCallback<Object>) connection -> {
            // SETEX writes the value and its time to live, in seconds, in one command; for
            // example, expireTime 300 keeps the entry for five minutes.
            connection.setEx(assemblePrefix(field).getBytes(), expireTime, value);
            return null;
        });
    }

    public <T> List<T> mgetBySerialString(List<String> keys) {
        // A null or empty key list returns null, not an empty list.
        if (keys == null || keys.isEmpty()) return null;
        if (logger.isDebugEnabled()) {
            logger.debug("query cache, key:{}", JsonUtil.toJson(keys));
        }

        List<byte[]> byteFields = keys.stream().map(k -> assemblePrefix(k).getBytes()).collect(Collectors.toList());

        //执行查询redis操作
        List<byte[]> result = redisTemplate.execute(new RedisCallback<List<byte[]>>() {
            @Override
            public List<byte[]> doInRedis(RedisConnection connection) {
                List<byte[]> list = new ArrayList<>();
                for (byte[] bytes : byteFields) {
                    // Sends one GET per key in key order on the callback's connection, rather than
                    // a single MGET, so replies line up with byteFields.
                    list.add(connection.get(bytes));
                }
                return list;
            }

        });
        if (result == null) return null;

        // Missing keys are dropped, so the result can be shorter than keys and positions stop
        // matching; keys [a, b, c] with b absent give [va, vc].
        return result.stream().filter(r -> r != null)
                .map(r -> (T) RedisConfig.getJackson2JsonRedisSerializer().deserialize(r)).collect(Collectors.toList());
    }

    public <T> List<T> mget(List<String> keys) {
        if (keys == null || keys.isEmpty()) return null;
        if (logger.isDebugEnabled()) {
            logger.debug("query cache, key:{}", JsonUtil.toJson(keys));
        }
        List<byte[]> byteFields = keys.stream().map(k -> assemblePrefix(k).getBytes()).collect(Collectors.toList());

        //执行查询redis操作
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
        if (result == null) return null;

        // Same filtering as mgetBySerialString: the two methods run identical steps.
        return result.stream().filter(r -> r != null)
                .map(r -> (T) RedisConfig.getJackson2JsonRedisSerializer().deserialize(r)).collect(Collectors.toList());
    }

    // 结果与keys一一对应：缺失或无法反序列化的值为null
    public <T> List<T> mgetWithTry(List<String> keys) {
        // Has no null or empty guard, so the keys list must not be null; an empty list yields an
        // empty result.
        List<byte[]> byteFields = keys.stream().map(k -> assemblePrefix(k).getBytes()).collect(Collectors.toList());

        //执行查询redis操作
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
        if (result == null) return null;

        // Keeps one slot per key, and a deserialization exception becomes null, so one unreadable
        // entry does not fail the whole batch.
        return result.stream().map(r -> {
            if (r == null) return null;
            try {
                return (T) RedisConfig.getJackson2JsonRedisSerializer().deserialize(r);
            } catch (Exception e) {
                return null;
            }
        }).collect(Collectors.toList());
    }

    public <T> List<T> getList(String field) {
        byte[] result = redisTemplate.execute((RedisCallback<byte[]>) connection -> connection.get(assemblePrefix(field).getBytes()));
        if (result == null) return null;
        // Reads the same stored form as get; only the cast differs, and it is unchecked.
        return (List<T>) RedisConfig.getJackson2JsonRedisSerializer().deserialize(result);
    }

    public <T> void setList(String field, List<T> objList) {
        byte[] value = RedisConfig.getJackson2JsonRedisSerializer().serialize(objList);
        redisTemplate.execute((RedisCallback<Object>) connection -> {
            connection.set(assemblePrefix(field).getBytes(), value);
            return null;
        });
    }

    public <T> void setListWithExpire(String field, List<T> objList, long expireTime) {
        byte[] value = RedisConfig.getJackson2JsonRedisSerializer().serialize(objList);
        redisTemplate.execute((RedisCallback<Object>) connection -> {
            connection.setEx(assemblePrefix(field).getBytes(), expireTime, value);
            return null;
        });
    }

    public <T> T hGet(String key, String field) {
        byte[] result = redisTemplate.execute((RedisCallback<byte[]>) connection ->
                connection.hGet(assemblePrefix(key).getBytes(), field.getBytes()));
        if (result == null) return null;
        return (T) RedisConfig.getJackson2JsonRedisSerializer().deserialize(result);
    }

    public <T> boolean hSet(String key, String field, T obj) {
        byte[] value = RedisConfig.getJackson2JsonRedisSerializer().serialize(obj);
        // Returns the HSET reply: true when the field was new, false when an existing field was
        // overwritten.
        return redisTemplate.execute((RedisCallback<Boolean>) connection -> connection.hSet(assemblePrefix(key).getBytes(), field.getBytes(), value));
    }

    public <T> void hSetWithExpire(String key, String field, T obj, long expireTime) {
        byte[] value = RedisConfig.getJackson2JsonRedisSerializer().serialize(obj);
        redisTemplate.execute((RedisCallback<Object>) connection -> {
            connection.hSet(assemblePrefix(key).getBytes(), field.getBytes(), value);
            // The TTL belongs to the whole hash, so each call resets the expiry of every field in
            // it, not just this one.
            connection.expire(assemblePrefix(key).getBytes(), expireTime);
            return null;
        });
    }

    public <T> List<T> hGetList(String key, String field) {
        byte[] result = redisTemplate.execute((RedisCallback<byte[]>) connection ->
                connection.hGet(assemblePrefix(key).getBytes(), field.getBytes()));
        if (result == null) return null;
        return (List<T>) RedisConfig.getJackson2JsonRedisSerializer().deserialize(result);
    }

    public <T> boolean hSetList(String key, String field, List<T> objList) {
        byte[] value = RedisConfig.getJackson2JsonRedisSerializer().serialize(objList);
        return redisTemplate.execute((RedisCallback<Boolean>) connection -> connection.hSet(assemblePrefix(key).getBytes(), field.getBytes(), value));
    }


    public <T> Map<String, T> hMGet(String key, Collection<String> fields) {
        // The field order from this stream must match the iteration below, because the HMGET
        // replies are matched to fields by position.
        List<byte[]> byteFields = fields.stream().map(String::getBytes).collect(Collectors.toList());
        byte[][] queryFields = new byte[byteFields.size()][];
        byteFields.toArray(queryFields);
        List<byte[]> cache = redisTemplate.execute((RedisCallback<List<byte[]>>) connection -> connection.hMGet(assemblePrefix(key).getBytes(), queryFields));

        Map<String, T> results = new HashMap<>(16);
        Iterator<String> it = fields.iterator();
        int index = 0;
        while (it.hasNext()) {
            String k = it.next();
            // Absent fields are left out of the map; fields [a, b, c] with reply [x, null, z] give
            // {a: x, c: z}.
            if (cache.get(index) == null) {
                index++;
                continue;
            }
            results.put(k, (T) RedisConfig.getJackson2JsonRedisSerializer().deserialize(cache.get(index)));
            index++;
        }
        return results;
    }

    public <T> void hMSet(String field, Map<String, T> values) {
        hMSet(field, values, null);
    }

    public <T> void hMSet(String field, Map<String, T> values, Long expireTime) {
        // byte[] map keys compare by identity, which works here because each entry encodes a fresh
        // array from a distinct String key.
        Map<byte[], byte[]> byteValues = new HashMap<>(16);
        Iterator<Map.Entry<String, T>> it = values.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, T> value = it.next();
            byteValues.put(value.getKey().getBytes(), RedisConfig.getJackson2JsonRedisSerializer().serialize(value.getValue()));
        }
        redisTemplate.execute((RedisCallback<Object>) connection -> {
            connection.hMSet(assemblePrefix(field).getBytes(), byteValues);
            // A null expireTime leaves any existing TTL untouched; the two-argument overload
            // always passes null.
            if (null != expireTime) {
                connection.expire(assemblePrefix(field).getBytes(), expireTime);
            }
            return null;
        });
    }

    public <T> Map<String, T> hGetAll(String key) {
        Map<byte[], byte[]> records = redisTemplate.execute((RedisCallback<Map<byte[], byte[]>>) connection -> connection.hGetAll(assemblePrefix(key).getBytes()));
        Map<String, T> ret = new HashMap<>(16);
        // A missing or empty hash yields an empty map; field names are decoded with the platform
        // default charset.
        for (Map.Entry<byte[], byte[]> record : records.entrySet()) {
            T obj = (T) RedisConfig.getJackson2JsonRedisSerializer().deserialize(record.getValue());
            ret.put(new String(record.getKey()), obj);
        }
        return ret;
    }

    public List<String> hkeys(String key) {
        Set<byte[]> records = redisTemplate.execute((RedisCallback<Set<byte[]>>) connection -> connection.hKeys(assemblePrefix(key).getBytes()));
        // Unlike hGetAll, an empty or missing hash gives null here rather than an empty
        // collection.
        if (null == records || records.isEmpty()) {
            return null;
        }

        List<String> list = new ArrayList<>(records.size());
        records.stream().forEach(e -> list.add(new String(e)));
        return list;
    }

    public Long hDelete(String key, Object... fields) {
        byte[][] rawHashKeys = new byte[fields.length][];
        int i = 0;
        for (Object hashKey : fields) {
            // Each field is sent as its toString text, so an Integer 42 deletes field "42";
            // elements must be non-null.
            rawHashKeys[i++] = hashKey.toString().getBytes();
        }
        return redisTemplate.execute((RedisCallback<Long>) connection -> {
            // Returns how many of the listed fields HDEL actually removed.
            return connection.hDel(assemblePrefix(key).getBytes(), rawHashKeys);
        });
    }

    public <T> T lIndex(String key, int index) {
        if (logger.isDebugEnabled()) {
            logger.debug("query cache, key:{}", key);
        }
        byte[] value = redisTemplate.execute((RedisCallback<byte[]>) connection -> {
            return connection.lIndex(assemblePrefix(key).getBytes(), index);
        });
        // There is no null check here, unlike get: the raw reply, even for an out-of-range index,
        // goes straight to the serializer.
        return (T) RedisConfig.getJackson2JsonRedisSerializer().deserialize(value);
    }

    public <T> List<T> lRange(String key, int start, int end) {
        if (logger.isDebugEnabled()) {
            logger.debug("query cache, key:{}", key);
        }
        List<byte[]> value = redisTemplate.execute((RedisCallback<List<byte[]>>) connection -> {
            // Both bounds are inclusive and negative values count from the tail; start 0 and end
            // -1 return the whole list.
            return connection.lRange(assemblePrefix(key).getBytes(), start, end);
        });

        return value.stream().map(record -> (T) RedisConfig.getJackson2JsonRedisSerializer().deserialize(record))
                .collect(Collectors.toList());
    }

    public <T> void lPush(String key, T obj) {
        byte[] value = RedisConfig.getJackson2JsonRedisSerializer().serialize(obj);
        redisTemplate.execute((RedisCallback<Long>) connection -> {
            return connection.lPush(assemblePrefix(key).getBytes(), value);
        });
    }

    public <T> void lPush(String key, List<T> objList) {
        List<byte[]> byteFields = objList.stream().map(ob ->
                RedisConfig.getJackson2JsonRedisSerializer().serialize(ob)).collect(Collectors.toList());
        byte[][] values = new byte[byteFields.size()][];
        byteFields.toArray(values);

        redisTemplate.execute((RedisCallback<Long>) connection -> {
            // LPUSH inserts the values at the head one after another, so objList [a, b, c] ends up
            // stored as c, b, a.
            return connection.lPush(assemblePrefix(key).getBytes(), values);
        });
    }

    /**
     * The key goes to the template as given, without assemblePrefix; the template's key serializer
     * adds the prefix, so callers pass the same key as to set.
     */
    public void deleteCache(String key) {
        redisTemplate.delete(key);
    }

    private void scan(String pattern, Consumer<byte[]> consumer) {
        redisTemplate.execute((RedisCallback<Object>) connection -> {
            // The cursor is opened inside try-with-resources so it is closed even when the
            // consumer throws.
            try (Cursor<byte[]> cursor = connection.scan(ScanOptions.scanOptions()
                    .count(scanCount)
                    .match(pattern)
                    .build())) {
                // The consumer runs for every key the cursor returns while it is still open; SCAN
                // can report a key more than once, so callers must tolerate duplicates.
                cursor.forEachRemaining(consumer);
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
            return null;
        });
    }

    private void scanCluster(String pattern, Consumer<byte[]> consumer) {
        if (isCluster) {
            // One cluster connection serves the node list and every scan; it and each cursor are closed.
            try (RedisClusterConnection connection = redisTemplate.getConnectionFactory().getClusterConnection()) {
                Iterable<RedisClusterNode> nodes = connection.clusterGetNodes();
                for (RedisClusterNode node : nodes) {
                    // Each node returned by clusterGetNodes is scanned separately, with a fixed
                    // COUNT of 10000 instead of scanCount.
                    try (Cursor<byte[]> cursor = connection.scan(node, ScanOptions.scanOptions().count(10000).match(pattern).build())) {
                        cursor.forEachRemaining(consumer);
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // Returning here keeps the single-node scan from running after the cluster pass.
            return;
        }

        scan(pattern, consumer);
    }

    public List<String> keys(String pattern) {
        Set<String> keys = new HashSet<>();
        // The pattern is prefixed, so callers pass the same unprefixed form they use for set.
        scanCluster(assemblePrefix(pattern), item -> {
            String key = new String(item, StandardCharsets.UTF_8);
            // evictKey is applied to each raw key before it is added to the set, so the HashSet
            // also merges duplicates that evictKey produces.
            key = cachePrefixKeyConfiguration.evictKey(key);
            keys.add(key);
        });
        // Order is that of the HashSet, so callers get the keys in no particular order.
        List<String> list = new ArrayList<>();
        list.addAll(keys);
        return list;
    }

    /**
     * Takes raw keys as found by the scan, which already carry the prefix, so it must not call
     * assemblePrefix; batchDel is the variant for caller-level keys.
     */
    private long batchDelete(Set<String> keySet) {
        return redisTemplate.execute((RedisCallback<Long>) connection -> {
            long deleted = 0;
            for (String key : keySet) {
                // DEL returns 0 or 1 for a single key, so the sum counts the keys that actually
                // existed.
                deleted += connection.del(key.getBytes());
            }
            return deleted;
        });
    }

    public long batchDel(Set<String> keySet) {
        return redisTemplate.execute((RedisCallback<Long>) connection -> {
            long deleted = 0;
            for (String key : keySet) {
                // Each caller-level key is prefixed before DEL, the same as set does.
                deleted += connection.del(assemblePrefix(key).getBytes());
            }
            return deleted;
        });
    }

    public void batchDelete(String pattern) {
        // Only the exact pattern "*" is rejected; a pattern such as "user*" still passes and is
        // prefixed like the others.
        if (StringUtils.equals("*", pattern)) {
            throw new BizException("match data too many, cann't remove");
        }
        logger.info("redis, delete data pattern:{}", pattern);

        Set<String> keys = new HashSet<>();
        scanCluster(assemblePrefix(pattern), item -> {
            String key = new String(item, StandardCharsets.UTF_8);
            keys.add(key);

            // Deletes in batches of 100 while the scan is still running; 250 matching keys give
            // two batches of 100 during the scan and 50 afterwards.
            if (keys.size() >= 100) {
                Long cnt = batchDelete(keys);
                logger.debug("redis batchDelete: " + cnt);
                // Clearing after each batch keeps the set bounded and stops keys already deleted
                // from being deleted again.
                keys.clear();
            }
        });

        // Deletes the final partial batch that never reached 100.
        if (keys.size() > 0) {
            // 检查是否有漏掉的key需要删除
            Long cnt = batchDelete(keys);
            logger.debug("redis batchDelete: " + cnt);
        }
    }

    /**
     * Lets the COUNT hint be set when the client is wired without property injection.
     */
    public void setScanCount(Integer scanCount) {
        this.scanCount = scanCount;
    }

    /**
     * Alternative to field injection; it must be called before any keyed operation when Spring
     * does not inject the field.
     */
    public void setCachePrefixKeyConfiguration(CachePrefixKeyConfiguration cachePrefixKeyConfiguration) {
        this.cachePrefixKeyConfiguration = cachePrefixKeyConfiguration;
    }

    /**
     * Must be set to true for a cluster setup so that keys and batchDelete scan every node instead
     * of one connection.
     */
    public void setCluster(boolean isCluster) {
        this.isCluster = isCluster;
    }
}
