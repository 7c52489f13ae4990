package com.brivavex.tools.queue;

import java.io.File;

/**
 * One AdvancedFilePersistentQueue per priority level (subdirectories "1".."maxPriority" of dir);
 * pop takes from the highest non-empty level.
 */
public class PriorityFilePersistentQueue {

	private final File dir;
	private final AdvancedFilePersistentQueue[] queues;

	public PriorityFilePersistentQueue(int maxPriority, File dir, int maxFileNumEachPriority, long fileCapacityEachPriority) {
		this.dir = dir;
		queues = new AdvancedFilePersistentQueue[maxPriority];
		for (int p = 1; p <= maxPriority; p++) {
			File d = new File(dir, String.valueOf(p));
			d.mkdirs();
			queues[p - 1] = new AdvancedFilePersistentQueue(d, maxFileNumEachPriority, fileCapacityEachPriority);
		}
	}

	/** priority 1..maxPriority; false when that level is full. */
	public boolean push(Object o, int priority) {
		boolean b = queues[priority - 1].push(o);
		if (b) {
			synchronized (this) {
				notifyAll();
			}
		}
		return b;
	}

	/** Waits up to timeout ms; higher priorities first. */
	public synchronized Object pop(long timeout) {
		long end = System.currentTimeMillis() + timeout;
		while (true) {
			for (int i = queues.length - 1; i >= 0; i--) {
				Object o = queues[i].pop();
				if (o != null) {
					return o;
				}
			}
			long rest = end - System.currentTimeMillis();
			if (rest <= 0) {
				return null;
			}
			try {
				wait(rest);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
	}

	public int elementNum() {
		int n = 0;
		for (int i = 0; i < queues.length; i++) {
			n += queues[i].elementNum();
		}
		return n;
	}

	/** KB used over all levels. */
	public int size() {
		int n = 0;
		for (int i = 0; i < queues.length; i++) {
			n += queues[i].size();
		}
		return n;
	}

	/** KB available over all levels. */
	public int capacity() {
		int n = 0;
		for (int i = 0; i < queues.length; i++) {
			n += queues[i].capacity();
		}
		return n;
	}

	public int size(int priority) {
		return queues[priority - 1].size();
	}

	public int capacity(int priority) {
		return queues[priority - 1].capacity();
	}

	public long popNum() {
		long n = 0;
		for (int i = 0; i < queues.length; i++) {
			n += queues[i].popNum();
		}
		return n;
	}

	public boolean isEmpty() {
		for (int i = 0; i < queues.length; i++) {
			if (!queues[i].isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/** True when some level refuses pushes. */
	public boolean isFull() {
		for (int i = 0; i < queues.length; i++) {
			if (queues[i].isFull()) {
				return true;
			}
		}
		return false;
	}

	public String toString() {
		return dir.getPath();
	}
}
