package com.drararix.commons.cache.redis;

import com.drararix.commons.cache.autoconfiguration.CachePrefixKeyConfiguration;

import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * UTF-8 String keys with the namespace of CachePrefixKeyConfiguration added on write and stripped on
 * read; works only as a container-managed bean where injection has run.
 */
public class CustomerKeyStringRedisSerializer implements RedisSerializer<String> {
	@Autowired
	private CachePrefixKeyConfiguration cachePrefixKeyConfiguration;

	@Override
	public byte[] serialize(String key) {
		return key == null ? null : cachePrefixKeyConfiguration.prefixKeyAssemble(key).getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public String deserialize(byte[] bytes) {
		return bytes == null ? null : cachePrefixKeyConfiguration.evictKey(new String(bytes, StandardCharsets.UTF_8));
	}
}
