package com.brivavex.tools.queue;

import java.util.LinkedList;

/**
 * Bounded FIFO queue in memory. A timeout of 0 or less means no waiting.
 */
public class DefaultQueue {

	private final LinkedList<Object> list = new LinkedList<Object>();
	private final int maxSize;

	public DefaultQueue(int maxSize) {
		this.maxSize = maxSize;
	}

	/** false when full. */
	public boolean push(Object o) {
		return push(o, 0);
	}

	/** Waits up to timeout ms for room; false when still full. */
	public synchronized boolean push(Object o, long timeout) {
		if (!waitFor(true, timeout)) {
			return false;
		}
		list.addLast(o);
		notifyAll();
		return true;
	}

	/** null when empty. */
	public Object pop() {
		return pop(0);
	}

	/** Waits up to timeout ms for an element; null when none came. */
	public synchronized Object pop(long timeout) {
		if (!waitFor(false, timeout)) {
			return null;
		}
		notifyAll();
		return list.removeFirst();
	}

	/** Waits until there is room (forPush) or an element; true when there is. */
	private boolean waitFor(boolean forPush, long timeout) {
		long end = System.currentTimeMillis() + timeout;
		while (forPush ? list.size() >= maxSize : list.isEmpty()) {
			long rest = end - System.currentTimeMillis();
			if (rest <= 0) {
				return false;
			}
			try {
				wait(rest);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return true;
	}

	public synchronized int size() {
		return list.size();
	}
}
