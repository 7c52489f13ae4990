/*
 * Entries sit in a priority queue ordered by due time. Both schedule and the worker thread use it
 * under the timer's monitor, and every change rewrites the whole queue to disk. The worker runs a
 * due task outside the lock and only removes and saves the entry afterwards, so an entry whose run
 * never finished is still in the file.
 */
package com.brivavex.tools.timer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

import org.apache.log4j.Logger;

/**
 * Runs factory.createTimerTask(obj).run(obj) when a scheduled object is due, on one thread.
 * Pending objects and their due times are written to the persist file on every change, and the
 * file's objects are scheduled again when a timer is created on it. An object leaves the file
 * after its task has run.
 */
public class PersistTimer implements Runnable {

	private static final Logger logger = Logger.getLogger(PersistTimer.class);

	private static class Entry implements Serializable {
		private static final long serialVersionUID = 1L;
		Serializable obj;
		long time;
		/**
		 * Keeps entries with equal due times in the order they were queued; load renumbers it.
		 */
		long seq;
		/**
		 * Not serialized, so load asks the factory for a fresh task for every stored object.
		 */
		transient PersistTimerTask task;
	}

	private final PersistTimerTaskFactory factory;
	private final File persistFile;
	private final PriorityQueue<Entry> entries = new PriorityQueue<Entry>(11, (a, b) -> a.time != b.time ? Long.compare(a.time, b.time) : Long.compare(a.seq, b.seq));
	private long seq;
	private boolean cancelled;
	private final Thread thread;

	public PersistTimer(PersistTimerTaskFactory factory, boolean isDaemon, File persistFile) {
		this.factory = factory;
		this.persistFile = persistFile;
		if (persistFile.exists()) {
			load();
		}
		thread = new Thread(this, "PersistTimer-" + persistFile.getName());
		thread.setDaemon(isDaemon);
		thread.start();
	}

	@SuppressWarnings("unchecked")
	private void load() {
		List<Entry> list;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(persistFile))) {
			list = (List<Entry>) in.readObject();
		} catch (Exception e) {
			logger.error("[timer] [load] [error] [" + persistFile + "]", e);
			return;
		}
		for (Entry e : list) {
			try {
				// An object the factory rejects with IllegalArgumentException is skipped, but the
				// file still holds it until the next save rewrites it.
				e.task = factory.createTimerTask(e.obj);
			} catch (IllegalArgumentException ex) {
				logger.error("[timer] [load] [drop] [" + e.obj + "]", ex);
				continue;
			}
			e.seq = seq++;
			entries.add(e);
		}
		logger.info("[timer] [load] [" + entries.size() + "] [" + persistFile + "]");
	}

	/** Runs the object's task after delay ms (0 = now). */
	public void schedule(Serializable obj, long delay) {
		Entry e = new Entry();
		e.obj = obj;
		// Built before the lock is taken, so a factory exception leaves both the queue and the
		// file untouched.
		e.task = factory.createTimerTask(obj);
		e.time = System.currentTimeMillis() + delay;
		synchronized (this) {
			e.seq = seq++;
			entries.add(e);
			save();
			notifyAll();
		}
	}

	/** Stops the thread; pending objects stay in the file. */
	public synchronized void cancel() {
		cancelled = true;
		notifyAll();
	}

	private void save() {
		File tmp = new File(persistFile.getPath() + ".tmp");
		try {
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
				out.writeObject(new ArrayList<Entry>(entries));
			}
			// Moving the temporary file over the old one replaces it whole; if either step fails,
			// the previous file stays and the error is only logged.
			Files.move(tmp.toPath(), persistFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (Exception e) {
			logger.error("[timer] [save] [error] [" + persistFile + "]", e);
		}
	}

	public void run() {
		while (true) {
			Entry e;
			synchronized (this) {
				try {
					while (!cancelled && (entries.isEmpty() || entries.peek().time > System.currentTimeMillis())) {
						// A wait of 0 waits for a notify when nothing is queued. The 1 ms floor
						// matters when the due time is reached between the check and this call:
						// without it the call would become wait(0) and sleep until the next
						// notify.
						wait(entries.isEmpty() ? 0 : Math.max(1, entries.peek().time - System.currentTimeMillis()));
					}
				} catch (InterruptedException ex) {
					return;
				}
				if (cancelled) {
					return;
				}
				e = entries.peek();
			}
			try {
				e.task.run(e.obj);
			} catch (Throwable t) {
				logger.error("[timer] [run] [error] [" + e.obj + "]", t);
			}
			synchronized (this) {
				// Removes this exact entry, which schedule may have displaced from the head in the
				// meantime.
				entries.remove(e);
				save();
			}
		}
	}
}
