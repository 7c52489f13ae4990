/*
 * Each test gets a new temp directory. Reopening, done by constructing a new queue on the same
 * directory, shows what survives on disk. push returns false when there is no room, pop returns
 * null when the queue is empty, and pop with a timeout waits for a push. With two 2048-byte files,
 * one 1501-character record fills a file, so the third push is refused until a pop drains one.
 */
package com.brivavex.tools.queue;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

public class AdvancedFilePersistentQueueTest {

	private File newDir() throws Exception {
		File d = Files.createTempDirectory("afpq").toFile();
		d.deleteOnExit();
		return d;
	}

	@Test
	public void fifoOrderSurvivesReopen() throws Exception {
		File dir = newDir();
		AdvancedFilePersistentQueue q = new AdvancedFilePersistentQueue(dir, 4, 1024 * 1024);
		assertTrue(q.push("a"));
		assertTrue(q.push("b"));
		assertTrue(q.push("c"));
		// The pop of "a" must also reach disk: after reopening, two elements remain and "b" comes
		// first.
		assertEquals("a", q.pop());

		q = new AdvancedFilePersistentQueue(dir, 4, 1024 * 1024);
		assertEquals(2, q.elementNum());
		assertEquals("b", q.pop());
		// A push after reopening goes behind the elements that were already there.
		assertTrue(q.push("d"));
		assertEquals("c", q.pop());
		assertEquals("d", q.pop());
		assertNull(q.pop());
		assertTrue(q.isEmpty());
	}

	@Test
	public void fullQueueRefusesUntilAFileIsDrained() throws Exception {
		File dir = newDir();
		// a record (a 1500-char string) takes most of a 2 KB file, so two records fill the queue
		AdvancedFilePersistentQueue q = new AdvancedFilePersistentQueue(dir, 2, 2048);
		// 1500 'x' characters; appending 1, 2, 3 or 4 gives records that are distinct but the same
		// size.
		String s = new String(new char[1500]).replace('\0', 'x');
		assertTrue(q.push(s + 1));
		assertTrue(q.push(s + 2));
		assertFalse(q.push(s + 3));
		assertEquals(2, q.elementNum());
		assertEquals(4, q.capacity());
		assertEquals(4, q.size());

		assertEquals(s + 1, q.pop());
		// Popping the first record frees its file, so a push that was refused before now succeeds.
		assertTrue(q.push(s + 4));
		assertEquals(s + 2, q.pop());
		assertEquals(s + 4, q.pop());
		// Once everything is popped, one .dat file is left in the directory.
		assertEquals(1, dir.list((d, n) -> n.endsWith(".dat")).length);
	}

	@Test
	public void reopenDropsAPartlyWrittenRecord() throws Exception {
		File dir = newDir();
		AdvancedFilePersistentQueue q = new AdvancedFilePersistentQueue(dir, 4, 1024 * 1024);
		q.push("a");
		// a crash in the middle of a write: length header without its data
		FileOutputStream out = new FileOutputStream(new File(dir, "0.dat"), true);
		out.write(new byte[] {0, 0, 0, 50, 1, 2});
		out.close();

		// The reopen must cope with the unfinished record: "a" is still read, "b" lands after it,
		// and nothing else is returned.
		q = new AdvancedFilePersistentQueue(dir, 4, 1024 * 1024);
		assertTrue(q.push("b"));
		assertEquals("a", q.pop());
		assertEquals("b", q.pop());
		assertNull(q.pop());
	}

	@Test
	public void popWithTimeoutWaitsForAPush() throws Exception {
		final AdvancedFilePersistentQueue q = new AdvancedFilePersistentQueue(newDir(), 4, 1024 * 1024);
		long t = System.currentTimeMillis();
		// An empty queue returns null only after waiting; 140 leaves 10 ms of slack for timer
		// coarseness.
		assertNull(q.pop(150));
		assertTrue(System.currentTimeMillis() - t >= 140);

		// The push comes about 100 ms after this pop starts waiting; pop(5000) returns it as soon
		// as it arrives.
		new Thread(() -> {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			q.push("late");
		}).start();
		assertEquals("late", q.pop(5000));
	}

	@Test
	public void cloneObjectsCopiesTheLastElementsInOrder() throws Exception {
		AdvancedFilePersistentQueue q = new AdvancedFilePersistentQueue(newDir(), 4, 1024 * 1024);
		q.push("a");
		q.push("b");
		q.push("c");
		// cloneObjects(2) returns the last two elements, oldest first; asking for 10 of 3 gives
		// all 3, and nothing is removed.
		assertArrayEquals(new Object[] {"b", "c"}, q.cloneObjects(2));
		assertEquals(3, q.cloneObjects(10).length);
		assertEquals(3, q.elementNum());
	}
}
