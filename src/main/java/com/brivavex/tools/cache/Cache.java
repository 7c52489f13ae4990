package com.brivavex.tools.cache;

/**
 * Named key/value cache.
 */
public interface Cache {

	/** null when absent or expired. */
	Cacheable get(String key);

	void put(String key, Cacheable value);

	void remove(String key);

	/** Sum of the held values' getSize(). */
	int getSize();
}
