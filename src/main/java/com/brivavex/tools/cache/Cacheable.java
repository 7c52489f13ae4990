package com.brivavex.tools.cache;

/**
 * A value held in a Cache; its size counts against the cache's maximum size.
 */
public interface Cacheable {

	int getSize();
}
