package com.drararix.commons.cache.properties;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.boot.autoconfigure.data.redis.RedisProperties;

/**
 * One extra Redis server: Spring's spring.redis.* settings plus the name its client is known by,
 * bound under spring.customer-redis.multiple[i].
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class CustomerRedisProperties extends RedisProperties {
	private String name;
}
