package com.brivavex.tools.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * In-memory cache in least-recently-used order. The sizes of the held values add up to at most
 * maxSize (the least recently used go first); an entry older than maxLifeTime ms is gone.
 */
public class LruMapCache implements Cache {

	private static class Entry {
		Cacheable value;
		long time;
	}

	private final LinkedHashMap<String, Entry> map = new LinkedHashMap<String, Entry>(16, 0.75f, true);
	private final int maxSize;
	private final long maxLifeTime;
	private final boolean renewOnAccess;
	private final String name;
	private int size;

	/** renewOnAccess: a get restarts the entry's lifetime. */
	public LruMapCache(int maxSize, long maxLifeTime, boolean renewOnAccess, String name) {
		this.maxSize = maxSize;
		this.maxLifeTime = maxLifeTime;
		this.renewOnAccess = renewOnAccess;
		this.name = name;
	}

	public synchronized Cacheable get(String key) {
		Entry e = map.get(key);
		if (e == null) {
			return null;
		}
		long now = System.currentTimeMillis();
		if (now - e.time > maxLifeTime) {
			remove(key);
			return null;
		}
		if (renewOnAccess) {
			e.time = now;
		}
		return e.value;
	}

	public synchronized void put(String key, Cacheable value) {
		remove(key);
		Entry e = new Entry();
		e.value = value;
		e.time = System.currentTimeMillis();
		map.put(key, e);
		size += value.getSize();
		Iterator<Entry> it = map.values().iterator();
		while (size > maxSize && it.hasNext()) {
			size -= it.next().value.getSize();
			it.remove();
		}
	}

	public synchronized void remove(String key) {
		Entry e = map.remove(key);
		if (e != null) {
			size -= e.value.getSize();
		}
	}

	public synchronized int getSize() {
		return size;
	}

	public synchronized int getNumElements() {
		return map.size();
	}

	public String toString() {
		return name;
	}
}
