/*
 * Each test uses a new file in its own temp directory. Reopening, done by constructing another
 * DefaultDiskCache on the same file, shows what actually reached disk. Counter is both the stored
 * value and a RemovedListener: the cache tells it why it was removed through remove, which records
 * the reason in lastReason.
 */
package com.brivavex.tools.cache.diskcache.concrete;

import static org.junit.Assert.*;

import com.brivavex.tools.cache.diskcache.RemovedListener;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;

import org.junit.Test;

public class DefaultDiskCacheTest {

	/**
	 * Static so the test can read it whichever Counter instance the cache calls remove on.
	 */
	static int lastReason;

	static class Counter implements Serializable, RemovedListener {
		private static final long serialVersionUID = 1L;
		int count;

		public void remove(int reason) {
			lastReason = reason;
		}
	}

	private File newFile() throws Exception {
		// Only the path is made; the file inside the new temp directory does not exist until the
		// cache creates it.
		return new File(Files.createTempDirectory("dcache").toFile(), "cache.dat");
	}

	@Test
	public void lastPutSurvivesReopen() throws Exception {
		File file = newFile();
		DefaultDiskCache cache = new DefaultDiskCache(file, "t", 60000);
		Counter c = new Counter();
		c.count = 1;
		cache.put("k", c);
		c.count = 2;
		// The second put of the same key replaces the first; after reopening, count is 2, the
		// value at this put.
		cache.put("k", c);
		c.count = 3; // changed without a put: not stored

		cache = new DefaultDiskCache(file, "t", 60000);
		assertEquals(2, ((Counter) cache.get("k")).count);
		assertNull(cache.get("other"));
	}

	@Test
	public void manyPutsCompactTheFile() throws Exception {
		File file = newFile();
		DefaultDiskCache cache = new DefaultDiskCache(file, "t", 60000);
		Counter c = new Counter();
		// Odd i goes to "k1" and even i to "k0", so the last values are 2999 for k1 and 3000 for
		// k0, over 3000 writes to two keys.
		for (int i = 1; i <= 3000; i++) {
			c.count = i;
			cache.put("k" + (i % 2), c);
		}
		// 3000 writes to two keys must leave the file under 220,000 bytes, which only holds if
		// replaced entries do not pile up.
		assertTrue(file.length() < 1100 * 200);
		cache = new DefaultDiskCache(file, "t", 60000);
		assertEquals(3000, ((Counter) cache.get("k0")).count);
		assertEquals(2999, ((Counter) cache.get("k1")).count);
	}

	@Test
	public void expiredEntriesAreGoneAndTold() throws Exception {
		DefaultDiskCache cache = new DefaultDiskCache(newFile(), "t", 100);
		cache.put("k", new Counter());
		Thread.sleep(150);
		// Reset just before the get so the assertion sees only the notice from this expiry.
		lastReason = 0;
		assertNull(cache.get("k"));
		assertEquals(RemovedListener.EXPIRED, lastReason);
	}

	@Test
	public void clearEmptiesTheFileToo() throws Exception {
		File file = newFile();
		DefaultDiskCache cache = new DefaultDiskCache(file, "t", 60000);
		cache.put("k", new Counter());
		cache.clear();
		assertNull(cache.get("k"));
		// A fresh cache on the same file also finds nothing, so clear emptied the file and not
		// just memory.
		assertNull(new DefaultDiskCache(file, "t", 60000).get("k"));
	}
}
