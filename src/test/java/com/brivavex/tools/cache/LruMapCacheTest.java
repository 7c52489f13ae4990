/*
 * Items report a fixed size through Cacheable. One test checks expiry by age and the other checks
 * LRU eviction under a size bound. With a bound of 5, a and b use 4. Reading a makes b the least
 * recently used, so adding c, which would reach 6, evicts b and leaves size 4 over two elements.
 */
package com.brivavex.tools.cache;

import static org.junit.Assert.*;

import org.junit.Test;

public class LruMapCacheTest {

	/**
	 * getSize is what the cache adds up against its bound.
	 */
	static class Item implements Cacheable {
		final int size;

		Item(int size) {
			this.size = size;
		}

		public int getSize() {
			return size;
		}
	}

	@Test
	public void entriesExpireAfterTheirLifeTime() throws Exception {
		LruMapCache cache = new LruMapCache(100, 100, false, "t");
		Item a = new Item(1);
		cache.put("a", a);
		assertSame(a, cache.get("a"));
		Thread.sleep(150);
		assertNull(cache.get("a"));
		assertEquals(0, cache.getSize());
	}

	@Test
	public void sizeBoundEvictsTheLeastRecentlyUsed() {
		LruMapCache cache = new LruMapCache(5, 60000, false, "t");
		cache.put("a", new Item(2));
		cache.put("b", new Item(2));
		cache.get("a");
		cache.put("c", new Item(2));
		assertNull(cache.get("b"));
		assertNotNull(cache.get("a"));
		assertNotNull(cache.get("c"));
		assertEquals(4, cache.getSize());
		assertEquals(2, cache.getNumElements());
	}
}
