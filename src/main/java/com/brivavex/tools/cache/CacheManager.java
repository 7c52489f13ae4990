package com.brivavex.tools.cache;

/**
 * Gives out caches by name.
 */
public interface CacheManager {

	/** null when no cache has that name. */
	Cache getCache(String name);
}
