/*
 * PriorityFilePersistentQueue with numbered levels: higher numbers pop first and order within a
 * level is first in, first out. Levels survive a reopen on the same directory. One full level
 * refuses pushes while another level still accepts them.
 */
package com.brivavex.tools.queue;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class PriorityFilePersistentQueueTest {

	@Test
	public void higherPriorityFirstAndPushBackOneLower() throws Exception {
		File dir = Files.createTempDirectory("pfpq").toFile();
		PriorityFilePersistentQueue q = new PriorityFilePersistentQueue(3, dir, 4, 1024 * 1024);
		assertTrue(q.push("low", 1));
		assertTrue(q.push("mid", 2));
		assertTrue(q.push("top", 3));
		assertEquals("top", q.pop(0));
		// a failed send comes back one level lower, behind what is already there
		assertTrue(q.push("top", 2));
		assertEquals("mid", q.pop(0));

		// After reopening, level 2 holds "top" and level 1 holds "low", so they pop in that order.
		q = new PriorityFilePersistentQueue(3, dir, 4, 1024 * 1024);
		assertEquals(2, q.elementNum());
		assertEquals("top", q.pop(0));
		assertEquals("low", q.pop(0));
		assertNull(q.pop(50));
		// After the reopen two pops returned elements and one returned null; popNum reads 2.
		assertEquals(2, q.popNum());
	}

	@Test
	public void aFullLevelRefusesWhileOthersAccept() throws Exception {
		File dir = Files.createTempDirectory("pfpq").toFile();
		// Two levels with one 2048-byte file each, so a single 1500-character record fills level
		// 2.
		PriorityFilePersistentQueue q = new PriorityFilePersistentQueue(2, dir, 1, 2048);
		String s = new String(new char[1500]).replace('\0', 'x');
		assertTrue(q.push(s, 2));
		// isFull is still false after the first push and reads true only after the refused push.
		assertFalse(q.isFull());
		assertFalse(q.push(s, 2));
		assertTrue(q.isFull());
		assertEquals(q.capacity(2), q.size(2));
		// Level 1 has its own file, so it still accepts while level 2 is full.
		assertTrue(q.push(s, 1));
	}
}
