/*
 * Tests PersistTimer with a factory that accepts only Strings and turns each one into a task that
 * adds it to the fired queue. The tests check three things: tasks fire in due order, a task still
 * pending when the timer is cancelled runs once after a new timer opens the same file, and
 * schedule passes on the factory's rejection.
 */
package com.brivavex.tools.timer;

import static org.junit.Assert.*;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PersistTimerTest {

	private final LinkedBlockingQueue<String> fired = new LinkedBlockingQueue<String>();

	/**
	 * A non-String throws IllegalArgumentException here, which
	 * scheduleRejectsWhatTheFactoryRejects expects schedule to let through.
	 */
	private final PersistTimerTaskFactory factory = obj -> {
		if (!(obj instanceof String)) {
			throw new IllegalArgumentException("not a String");
		}
		return new PersistTimerTask(obj) {
			public void run(Serializable o) {
				fired.add((String) o);
			}
		};
	};

	private File newFile() throws Exception {
		File d = Files.createTempDirectory("ptimer").toFile();
		return new File(d, "timer.dat");
	}

	@Test
	public void firesAfterItsDelayInDueOrder() throws Exception {
		PersistTimer timer = new PersistTimer(factory, true, newFile());
		long t = System.currentTimeMillis();
		timer.schedule("later", 300);
		timer.schedule("now", 0);
		assertEquals("now", fired.poll(2, TimeUnit.SECONDS));
		assertEquals("later", fired.poll(2, TimeUnit.SECONDS));
		// Allows 10 ms below the 300 ms delay of "later".
		assertTrue(System.currentTimeMillis() - t >= 290);
		timer.cancel();
	}

	@Test
	public void pendingObjectsRunAfterAReopenAndOnlyOnce() throws Exception {
		File file = newFile();
		PersistTimer timer = new PersistTimer(factory, true, file);
		timer.schedule("kept", 200);
		timer.cancel();
		// The cancel comes before the 200 ms delay ends, so nothing may fire within 400 ms.
		assertNull(fired.poll(400, TimeUnit.MILLISECONDS));

		timer = new PersistTimer(factory, true, file);
		assertEquals("kept", fired.poll(2, TimeUnit.SECONDS));
		Thread.sleep(100);
		timer.cancel();

		// A third timer on the same file must not fire "kept" again once it has run.
		timer = new PersistTimer(factory, true, file);
		assertNull(fired.poll(300, TimeUnit.MILLISECONDS));
		timer.cancel();
	}

	@Test(expected = IllegalArgumentException.class)
	public void scheduleRejectsWhatTheFactoryRejects() throws Exception {
		new PersistTimer(factory, true, newFile()).schedule(Integer.valueOf(1), 0);
	}
}
