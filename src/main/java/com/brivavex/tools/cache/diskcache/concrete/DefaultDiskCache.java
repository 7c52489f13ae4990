package com.brivavex.tools.cache.diskcache.concrete;

import com.brivavex.tools.cache.diskcache.RemovedListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Key/value cache kept in memory and in one file. Every put appends a record
 * [UTF key][long put time][int length][serialized value] to the file, the last record of a key
 * wins; the file is rewritten with the live entries when it holds many stale records. An entry
 * expires maxLifeTime ms after its last put. Values that implement RemovedListener are told when
 * they expire or are cleared.
 */
public class DefaultDiskCache {

	private static final Logger logger = Logger.getLogger(DefaultDiskCache.class);

	private static class Entry {
		Serializable value;
		long time;
	}

	private final File file;
	private final String name;
	private final long maxLifeTime;
	private final Map<String, Entry> map = new HashMap<String, Entry>();
	private DataOutputStream out;
	private int records;

	public DefaultDiskCache(File file, String name, long maxLifeTime) {
		this.file = file;
		this.name = name;
		this.maxLifeTime = maxLifeTime;
		try {
			if (file.exists()) {
				load();
			}
			rewrite();
		} catch (IOException e) {
			throw new IllegalStateException("can't open disk cache [" + name + "] [" + file + "]", e);
		}
	}

	private void load() throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			while (true) {
				String key = in.readUTF();
				long time = in.readLong();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				Entry e = new Entry();
				e.time = time;
				try {
					e.value = (Serializable) new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
				} catch (ClassNotFoundException ex) {
					logger.error("[" + name + "] [load] [skip] [" + key + "]", ex);
					continue;
				}
				map.put(key, e);
			}
		} catch (EOFException e) {
			// end of file, or a record cut off by a crash
		} finally {
			in.close();
		}
		long now = System.currentTimeMillis();
		for (Iterator<Map.Entry<String, Entry>> it = map.entrySet().iterator(); it.hasNext();) {
			Entry e = it.next().getValue();
			if (now - e.time > maxLifeTime) {
				it.remove();
				removed(e, RemovedListener.EXPIRED);
			}
		}
		logger.info("[" + name + "] [load] [" + map.size() + "] [" + file + "]");
	}

	/** Writes the live entries to a new file and appends to it from then on. */
	private void rewrite() throws IOException {
		if (out != null) {
			out.close();
		}
		File tmp = new File(file.getPath() + ".tmp");
		out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
		records = 0;
		for (Map.Entry<String, Entry> me : map.entrySet()) {
			write(me.getKey(), me.getValue());
		}
		out.close();
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file, true)));
	}

	private void write(String key, Entry e) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ObjectOutputStream oout = new ObjectOutputStream(bout);
		oout.writeObject(e.value);
		oout.close();
		out.writeUTF(key);
		out.writeLong(e.time);
		out.writeInt(bout.size());
		bout.writeTo(out);
		records++;
	}

	private void removed(Entry e, int reason) {
		if (e.value instanceof RemovedListener) {
			((RemovedListener) e.value).remove(reason);
		}
	}

	/** null when missing or expired. */
	public synchronized Object get(String key) {
		Entry e = map.get(key);
		if (e == null) {
			return null;
		}
		if (System.currentTimeMillis() - e.time > maxLifeTime) {
			map.remove(key);
			removed(e, RemovedListener.EXPIRED);
			return null;
		}
		return e.value;
	}

	/** Stores the value as it is now; put a changed value again to store the change. */
	public synchronized void put(String key, Serializable value) {
		Entry e = new Entry();
		e.value = value;
		e.time = System.currentTimeMillis();
		map.put(key, e);
		try {
			if (records > 1024 && records > 2 * map.size()) {
				rewrite();
			} else {
				write(key, e);
				out.flush();
			}
		} catch (IOException ex) {
			logger.error("[" + name + "] [put] [error] [" + key + "]", ex);
		}
	}

	/** Drops every entry, in memory and on disk. */
	public synchronized void clear() {
		for (Entry e : map.values()) {
			removed(e, RemovedListener.CLEARED);
		}
		map.clear();
		try {
			rewrite();
		} catch (IOException ex) {
			logger.error("[" + name + "] [clear] [error]", ex);
		}
	}
}
