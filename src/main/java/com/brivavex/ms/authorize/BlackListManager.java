/*
 * Keeps one process-wide set of blacklisted mobile numbers. The set is loaded line by line from
 * blacklist.txt on the classpath and written back after every add or remove. getInstance creates
 * the single instance lazily, and construction registers it with the config-file watchdog, so
 * fileChanged reloads the set while auto-loading is on. Every change builds a new set and swaps
 * the volatile reference, so readers never lock and always see one whole snapshot.
 */
package com.brivavex.ms.authorize;

import com.brivavex.tools.watchdog.ConfigFileChangedAdapter;
import com.brivavex.tools.watchdog.ConfigFileChangedListener;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.HashSet;

import org.apache.log4j.Logger;

public class BlackListManager implements ConfigFileChangedListener {
	protected static Logger logger = Logger.getLogger(BlackListManager.class);

	/**
	 * Published through double-checked locking in getInstance; volatile makes the fully built
	 * object visible to threads that skip the lock.
	 */
	private static volatile BlackListManager myself;
	private static final String CONFIG_FILE_PATH = "blacklist.txt";

	private boolean isAutoLoad = true;

	private BlackListManager() {
		init();
	}

	/**
	 * Stays null when the resource is missing; save then returns at once, so changes are kept only
	 * in memory.
	 */
	private File file = null;

	private void init() {
		long time = System.currentTimeMillis();
		URL url = this.getClass().getClassLoader()
				.getResource(CONFIG_FILE_PATH);
		if (url != null) {

			file = new File(url.getPath());

			ConfigFileChangedAdapter watchdogAdapter = ConfigFileChangedAdapter
					.getInstance();
			watchdogAdapter.addListener(file, this);
			load(file);
		} else {
			System.out
					.println("[warn] [BlackListManager] [load-blacklist-error] [cannot-find:"
							+ CONFIG_FILE_PATH + "in-classpath]");
		}
		time = System.currentTimeMillis() - time;
		System.out.println(this.getClass().getName() + " Init cost:" + time
				+ "ms");
	}

	public static BlackListManager getInstance() {
		if (myself != null) {
			return myself;
		}
		synchronized (BlackListManager.class) {
			if (myself != null) {
				return myself;
			}
			myself = new BlackListManager();
		}
		return myself;
	}

	/**
	 * A null number counts as blacklisted; otherwise the trimmed number is looked up in the
	 * current snapshot without locking.
	 */
	public boolean isBlackListUser(String mobile) {
		if (mobile == null)
			return true;
		return blackUsers.contains(mobile.trim());
	}

	/**
	 * Copy-on-write: the set is copied, changed, swapped in and then saved. synchronized stops two
	 * concurrent changes from both copying the old set and losing one entry. Null or blank input
	 * is ignored.
	 */
	public synchronized void addBlackUser(String mobile) {
		if (mobile == null || mobile.trim().length() == 0)
			return;
		HashSet<String> users = new HashSet<String>(blackUsers);
		users.add(mobile.trim());
		blackUsers = users;
		save(file);
	}

	public void addBlackUser(String mobile, String description) {
		this.addBlackUser(mobile);
		logger.info("[mobile:" + mobile + "] [act:add] [des:" + description
				+ "]");
	}

	public synchronized void removeBlackUser(String mobile) {
		if (mobile == null || mobile.trim().length() == 0)
			return;
		HashSet<String> users = new HashSet<String>(blackUsers);
		users.remove(mobile.trim());
		blackUsers = users;
		save(file);
	}

	public void removeBlackUser(String mobile, String description) {
		this.removeBlackUser(mobile);
		logger.info("[mobile:" + mobile + "] [act:remove] [des:" + description
				+ "]");
	}

	/**
	 * Never changed after it is published; every update replaces the reference instead.
	 */
	private volatile HashSet<String> blackUsers = new HashSet<String>();

	/**
	 * Builds a fresh set of trimmed lines and swaps it in only at the end. If reading fails
	 * partway, the set becomes the lines read before the error, possibly none. count counts lines,
	 * so duplicates make it larger than the set.
	 */
	private void load(File configFile) {
		long start = System.currentTimeMillis();
		HashSet<String> tempUsers = new HashSet<String>();
		logger.info("[blacklist-load-file] [begin]");
		FileReader fileReader = null;
		BufferedReader reader = null;
		int count = 0;
		try {
			fileReader = new FileReader(configFile);
			reader = new BufferedReader(fileReader);
			String line = null;
			while ((line = reader.readLine()) != null) {
				tempUsers.add(line.trim());
				count++;
			}
		} catch (Exception e) {
			logger.error("[blacklist-load-file] [error]", e);
			e.printStackTrace(System.err);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					logger.error("[blacklist-close-BufferedReader] [error]", e);
					e.printStackTrace(System.err);
				}
			}
			if (fileReader != null) {
				try {
					fileReader.close();
				} catch (IOException e) {
					logger.error("[blacklist-close-FileReader] [error]", e);
					e.printStackTrace(System.err);
				}
			}
		}
		blackUsers = tempUsers;

		start = System.currentTimeMillis() - start;
		logger.info("[blacklist-load-file] [end] [" + count + "] [" + start
				+ "ms]");
	}

	/**
	 * Called by the watchdog; does nothing after setAutoLoad(false).
	 */
	public void fileChanged(File file) {
		if (isAutoLoad) {
			load(file);
		}
	}

	/**
	 * Keeps two generations of backups before rewriting: an old .bak2 is deleted, .bak becomes
	 * .bak2, and the current file becomes .bak.
	 */
	private void save(File configFile) {
		if (configFile == null)
			return;
		if (configFile.isFile() && configFile.exists()) {
			File bak2File = new File(configFile.getAbsolutePath() + ".bak2");
			if (bak2File.exists())
				bak2File.delete();
			File bakFile = new File(configFile.getAbsolutePath() + ".bak");
			if (bakFile.exists()) {
				bakFile.renameTo(bak2File);
			}
			configFile.renameTo(bakFile);
		}
		long time = System.currentTimeMillis();
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// Each number is written in the platform default charset and followed by byte 10, a
			// newline, which matches the one-entry-per-line format that load reads.
			String[] users = blackUsers.toArray(new String[0]);
			for (int i = 0; i < users.length; i++) {
				if (users[i] != null) {
					output.write(users[i].getBytes());
					output.write(10);
				}
			}
			FileOutputStream fileOutput = new FileOutputStream(configFile);
			try {
				fileOutput.write(output.toByteArray());
			} finally {
				fileOutput.close();
			}
			time = System.currentTimeMillis() - time;
			logger.error("[blacklist-save-file] [ok] [cost:" + time + "ms]");
		} catch (Exception e) {

			time = System.currentTimeMillis() - time;

			logger.error("[blacklist-save-file] [error] [cost:" + time + "ms]");
		}
	}

	public boolean isAutoLoad() {
		return isAutoLoad;
	}

	public void setAutoLoad(boolean isAutoLoad) {
		this.isAutoLoad = isAutoLoad;
	}

}
