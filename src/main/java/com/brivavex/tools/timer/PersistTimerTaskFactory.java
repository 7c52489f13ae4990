package com.brivavex.tools.timer;

import java.io.Serializable;

/**
 * Builds the task for a scheduled object, also for objects reloaded from the persist file.
 */
public interface PersistTimerTaskFactory {

	/** May throw IllegalArgumentException for an object it does not handle. */
	PersistTimerTask createTimerTask(Serializable obj);
}
