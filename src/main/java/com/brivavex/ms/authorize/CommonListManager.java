/*
 * Holds named sets of strings, each loaded from a text file with one entry per line. Every
 * initialized instance is kept in a static registry keyed by id. A manager is configured through
 * its constructor or setters; init then loads the file and registers it, and getManager finds it
 * later. Edits stay in memory until save rewrites the file, and fileChanged reloads from disk
 * while autoReload is on, which discards unsaved edits.
 */
package com.brivavex.ms.authorize;

import com.brivavex.tools.watchdog.ConfigFileChangedListener;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CommonListManager implements ConfigFileChangedListener {
	/**
	 * Shared by all instances; a later init with the same id replaces the earlier entry.
	 */
	private static Map<String, CommonListManager> managermap = new HashMap<String, CommonListManager>();
	protected String id;
	protected String file;
	private HashSet<String> commonlist = new HashSet<String>();
	protected boolean autoReload = true;

	public void setFile(String file) {
		this.file = file;
	}

	public boolean isAutoReload() {
		return autoReload;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setAutoReload(boolean autoReload) {
		this.autoReload = autoReload;
	}

	/**
	 * Loads before registering and assigns a random UUID when no id was set, so every initialized
	 * manager appears in getAllManagerId.
	 */
	public void init() {
		load();
		if (id == null) {
			id = UUID.randomUUID().toString();
		}
		managermap.put(id, this);
	}

	public CommonListManager() {
		;
	}

	public CommonListManager(String id, String file) {
		this.file = file;
		this.id = id;
	}

	public static CommonListManager getManager(String id) {
		if (id != null) {
			return managermap.get(id);
		} else {
			return null;
		}
	}

	public String[] getAllManagerId() {
		return managermap.keySet().toArray(new String[0]);
	}

	/**
	 * Reads the file into a new set of trimmed lines and swaps it in; on a read error the set
	 * holds only the lines read before it.
	 */
	public void load() {
		HashSet<String> templist = new HashSet<String>();
		FileReader fileReader = null;
		BufferedReader reader = null;
		int count = 0;
		try {
			fileReader = new FileReader(file);
			reader = new BufferedReader(fileReader);
			String line = null;
			while ((line = reader.readLine()) != null) {
				templist.add(line.trim());
				count++;
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace(System.err);
				}
			}
			if (fileReader != null) {
				try {
					fileReader.close();
				} catch (IOException e) {
					e.printStackTrace(System.err);
				}
			}
		}
		commonlist = templist;
	}

	public void save() {
		File configFile = new File(file);
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			String[] users = commonlist.toArray(new String[0]);
			for (int i = 0; i < users.length; i++) {
				if (users[i] != null) {
					output.write(users[i].getBytes());
					output.write(10);
				}
			}
			// Rotates backups on each save: .bak2 is dropped, .bak moves to .bak2 and the current
			// file moves to .bak, then the file is written anew from the buffer.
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
			FileOutputStream fileOutput = new FileOutputStream(configFile);
			try {
				fileOutput.write(output.toByteArray());
			} finally {
				fileOutput.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void fileChanged(File file) {
		if (isAutoReload()) {
			load();
		}
	}

	/**
	 * Entries are stored untrimmed, but load trims each line, so " a" added here becomes "a" after
	 * a save and reload.
	 */
	public void addOne(String s) {
		if (s != null) {
			commonlist.add(s);
		}
	}
	
	public boolean remove(String s){
		if (s != null) {
			return commonlist.remove(s);
		}else{
			return false;
		}
	}

	public boolean isHave(String s) {
		if (s != null) {
			return commonlist.contains(s);
		} else {
			return false;
		}
	}

	public Set<String> getAll() {
		return new HashSet<String>(commonlist);

	}

	public void AddRich(String[] ss) {
		if (ss != null) {
			commonlist.addAll(new HashSet<String>(Arrays.asList(ss)));
		}
	}

	public void clear() {
		commonlist.clear();
	}

	/**
	 * Replaces all entries with the array; a null array leaves the set empty.
	 */
	public void reset(String[] ss) {
		clear();
		if (ss != null) {
			AddRich(ss);
		}
	}

}
