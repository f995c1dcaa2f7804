package com.drararix.commons.cache.redis;

import com.drararix.commons.cache.autoconfiguration.CachePrefixKeyConfiguration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.cache.CacheKeyPrefix;

/**
 * The prefix comes from an autowired configuration, so this works only as a container-managed bean
 * where injection has run.
 */
public class CustomerCacheKeyPrefix implements CacheKeyPrefix {
	@Autowired
	private CachePrefixKeyConfiguration cachePrefixKeyConfiguration;

	/**
	 * Compute the actual prefix for a given {@code cacheName}.
	 *
	 * @param cacheName will never be {@literal null}.
	 * @return never {@literal null}.
	 */
	@Override
	public String compute(String cacheName) {
		return cachePrefixKeyConfiguration.prefixKeyAssemble(cacheName);
	}
}
