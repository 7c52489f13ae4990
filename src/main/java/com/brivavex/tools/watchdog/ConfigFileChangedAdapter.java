/*
 * Process-wide watcher: the first getInstance call creates the single instance and starts its
 * polling thread. Each second the thread compares every file's modification time with the recorded
 * one, under the instance lock. It records the new time and copies the listener lists of changed
 * files. Listeners are then called outside the lock, so one may register further files without
 * blocking. A failing listener is logged and the remaining ones still run.
 */
package com.brivavex.tools.watchdog;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * One daemon thread polls the modification time of every registered file and calls the file's
 * listeners when it changes. Registering records the current time and does not fire.
 */
public class ConfigFileChangedAdapter implements Runnable {

	private static final Logger logger = Logger.getLogger(ConfigFileChangedAdapter.class);
	private static final long POLL_INTERVAL = 1000L;
	private static ConfigFileChangedAdapter instance;

	private final Map<File, List<ConfigFileChangedListener>> listeners = new LinkedHashMap<File, List<ConfigFileChangedListener>>();
	/**
	 * Last modification time seen for each watched file, with 0 once the file is missing; the keys
	 * match those of listeners.
	 */
	private final Map<File, Long> lastModified = new LinkedHashMap<File, Long>();

	public static synchronized ConfigFileChangedAdapter getInstance() {
		if (instance == null) {
			instance = new ConfigFileChangedAdapter();
			Thread t = new Thread(instance, "ConfigFileWatchdog");
			t.setDaemon(true);
			t.start();
		}
		return instance;
	}

	public synchronized void addListener(File file, ConfigFileChangedListener listener) {
		List<ConfigFileChangedListener> l = listeners.get(file);
		if (l == null) {
			l = new ArrayList<ConfigFileChangedListener>();
			listeners.put(file, l);
			// Only the first listener for a file records the time, so later registrations do not
			// reset the baseline.
			lastModified.put(file, file.lastModified());
		}
		l.add(listener);
	}

	public void run() {
		while (true) {
			try {
				Thread.sleep(POLL_INTERVAL);
			} catch (InterruptedException e) {
				return;
			}
			Map<File, List<ConfigFileChangedListener>> changed = new LinkedHashMap<File, List<ConfigFileChangedListener>>();
			synchronized (this) {
				for (Map.Entry<File, Long> e : lastModified.entrySet()) {
					long m = e.getKey().lastModified();
					// Any difference counts as a change, also a time that goes backwards.
					if (m != e.getValue()) {
						e.setValue(m);
						// 0: the file is gone (e.g. mid-replace); fire when it is back
						if (m != 0) changed.put(e.getKey(), new ArrayList<ConfigFileChangedListener>(listeners.get(e.getKey())));
					}
				}
			}
			for (Map.Entry<File, List<ConfigFileChangedListener>> e : changed.entrySet()) {
				if (logger.isInfoEnabled()) logger.info("[file-changed] [" + e.getKey() + "]");
				for (ConfigFileChangedListener l : e.getValue()) {
					try {
						l.fileChanged(e.getKey());
					} catch (Throwable t) {
						logger.error("[file-changed] [listener-failed] [" + e.getKey() + "]", t);
					}
				}
			}
		}
	}
}
