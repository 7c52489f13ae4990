package com.brivavex.tools.timer;

import java.io.Serializable;

/**
 * Work done by a PersistTimer when the scheduled object is due.
 */
public abstract class PersistTimerTask {

	protected Serializable obj;

	public PersistTimerTask(Serializable obj) {
		this.obj = obj;
	}

	public abstract void run(Serializable obj);
}
