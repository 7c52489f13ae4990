package com.brivavex.tools.cache.diskcache;

/**
 * Implemented by values stored in a disk cache; told when their entry leaves the cache.
 */
public interface RemovedListener {

	int EXPIRED = 1;
	int CLEARED = 2;

	/** reason: EXPIRED or CLEARED. */
	void remove(int reason);
}
