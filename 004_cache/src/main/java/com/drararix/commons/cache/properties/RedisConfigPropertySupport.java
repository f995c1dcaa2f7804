/*
 * Binds a list of customer Redis property sets from spring.customer-redis.multiple, and Lombok
 * @Data generates its accessors.
 */
package com.drararix.commons.cache.properties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "spring.customer-redis")
@Data
public class RedisConfigPropertySupport {
	List<CustomerRedisProperties> multiple = new ArrayList<>();
}
