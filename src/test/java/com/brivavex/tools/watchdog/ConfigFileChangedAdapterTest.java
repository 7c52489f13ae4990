/*
 * Registers a listener on a fresh temp file and waits 2.5 s to check that registering alone does
 * not call it. It then moves the file's modification time and expects exactly that file to be
 * reported within 5 s.
 */
package com.brivavex.tools.watchdog;

import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ConfigFileChangedAdapterTest {

	@Test
	public void firesOnChangeNotOnRegister() throws Exception {
		final File f = File.createTempFile("watch", ".xml");
		f.deleteOnExit();
		final AtomicInteger calls = new AtomicInteger();
		final CountDownLatch changed = new CountDownLatch(1);
		ConfigFileChangedAdapter.getInstance().addListener(f, new ConfigFileChangedListener() {
			public void fileChanged(File file) {
				assertEquals(f, file);
				calls.incrementAndGet();
				changed.countDown();
			}
		});
		Thread.sleep(2500);
		assertEquals(0, calls.get());
		// Moving the time forward by 10 s makes the change visible even where file times are
		// coarse.
		f.setLastModified(f.lastModified() + 10000);
		assertTrue(changed.await(5, TimeUnit.SECONDS));
	}
}
