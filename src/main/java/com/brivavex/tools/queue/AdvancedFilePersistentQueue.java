package com.brivavex.tools.queue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * FIFO queue of Serializable objects kept on disk. The directory holds numbered data files
 * ("N.dat", records of [int length][serialized object]) and "queue.idx" with the read position
 * (file number, offset). At most maxFileNum files of fileCapacity bytes are used; a data file is
 * deleted once every record in it has been popped. Existing content is reopened.
 */
public class AdvancedFilePersistentQueue {

	private static final Logger logger = Logger.getLogger(AdvancedFilePersistentQueue.class);

	private static final String SUFFIX = ".dat";

	private final File dir;
	private final int maxFileNum;
	private final long fileCapacity;

	/** pending records in order: {fileNo, offset of the data, data length} */
	private final LinkedList<long[]> entries = new LinkedList<long[]>();
	private long headFile;
	private long tailFile;
	/** set when a push found no room: the tail file takes no more records */
	private boolean tailClosed;
	private RandomAccessFile writer;
	private RandomAccessFile index;
	private long pushNum;
	private long popNum;

	/** An unreadable directory fails with UncheckedIOException (callers declare no IOException). */
	public AdvancedFilePersistentQueue(File dir, int maxFileNum, long fileCapacity) {
		this.dir = dir;
		this.maxFileNum = maxFileNum;
		this.fileCapacity = fileCapacity;
		try {
			index = new RandomAccessFile(new File(dir, "queue.idx"), "rw");
			open();
		} catch (IOException e) {
			throw new UncheckedIOException("can't open queue [" + dir + "]", e);
		}
	}

	private void open() throws IOException {
		List<Long> nums = new ArrayList<Long>();
		String[] names = dir.list();
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].endsWith(SUFFIX)) {
				nums.add(Long.valueOf(names[i].substring(0, names[i].length() - SUFFIX.length())));
			}
		}
		Collections.sort(nums);
		long headOffset = 0;
		if (index.length() >= 16) {
			headFile = index.readLong();
			headOffset = index.readLong();
		} else if (!nums.isEmpty()) {
			headFile = nums.get(0);
		}
		tailFile = headFile;
		for (Long n : nums) {
			if (n < headFile) {
				dataFile(n).delete();
			} else {
				scan(n, n == headFile ? headOffset : 0);
				tailFile = n;
			}
		}
		writer = new RandomAccessFile(dataFile(tailFile), "rw");
		writer.seek(writer.length());
		writeIndex(headFile, headOffset);
	}

	/** Reads the records of one file from offset into entries; cuts off a partly written record. */
	private void scan(long n, long offset) throws IOException {
		RandomAccessFile f = new RandomAccessFile(dataFile(n), "rw");
		try {
			long len = f.length();
			long pos = offset;
			while (pos + 4 <= len) {
				f.seek(pos);
				int size = f.readInt();
				if (size < 0 || pos + 4 + size > len) {
					break;
				}
				entries.add(new long[] {n, pos + 4, size});
				pos += 4 + size;
			}
			if (pos < len) {
				logger.warn("[queue] [truncate] [" + dataFile(n) + "] [" + pos + "/" + len + "]");
				f.setLength(pos);
			}
		} finally {
			f.close();
		}
	}

	private File dataFile(long n) {
		return new File(dir, n + SUFFIX);
	}

	private void writeIndex(long file, long offset) throws IOException {
		index.seek(0);
		index.write(ByteBuffer.allocate(16).putLong(file).putLong(offset).array());
	}

	private int filesInUse() {
		return (int) (tailFile - headFile + 1);
	}

	/** Moves the read position to the first pending record and deletes files before it. */
	private void advanceHead() throws IOException {
		long file = tailFile;
		long offset = writer.length();
		if (!entries.isEmpty()) {
			file = entries.getFirst()[0];
			offset = entries.getFirst()[1] - 4;
		}
		writeIndex(file, offset);
		for (; headFile < file; headFile++) {
			dataFile(headFile).delete();
		}
	}

	/** Appends the object; false when the queue has no room for it. */
	public synchronized boolean push(Object o) {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bout);
			out.writeObject(o);
			out.close();
			byte[] data = bout.toByteArray();
			long len = writer.length();
			if (tailClosed || (len > 0 && len + 4 + data.length > fileCapacity)) {
				if (filesInUse() >= maxFileNum) {
					tailClosed = true;
					return false;
				}
				writer.close();
				tailFile++;
				tailClosed = false;
				writer = new RandomAccessFile(dataFile(tailFile), "rw");
				len = 0;
				if (entries.isEmpty()) {
					advanceHead();
				}
			}
			writer.seek(len);
			writer.write(ByteBuffer.allocate(4 + data.length).putInt(data.length).put(data).array());
			entries.add(new long[] {tailFile, len + 4, data.length});
			pushNum++;
			notifyAll();
			return true;
		} catch (IOException e) {
			logger.error("[queue] [push] [error] [" + dir + "]", e);
			return false;
		}
	}

	private Object read(long[] e) throws Exception {
		byte[] data = new byte[(int) e[2]];
		try (RandomAccessFile f = new RandomAccessFile(dataFile(e[0]), "r")) {
			f.seek(e[1]);
			f.readFully(data);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
			return in.readObject();
		}
	}

	/** Takes the first element; null when empty. A record that cannot be read is logged and skipped. */
	public synchronized Object pop() {
		while (!entries.isEmpty()) {
			long[] e = entries.removeFirst();
			Object o = null;
			try {
				o = read(e);
			} catch (Exception ex) {
				logger.error("[queue] [pop] [skip-unreadable] [" + dir + "] [" + e[0] + ":" + e[1] + "]", ex);
			}
			try {
				advanceHead();
			} catch (IOException ex) {
				logger.error("[queue] [pop] [index-error] [" + dir + "]", ex);
			}
			if (o != null) {
				popNum++;
				return o;
			}
		}
		return null;
	}

	/** Waits up to timeout ms for an element; null when none came. */
	public synchronized Object pop(long timeout) {
		long end = System.currentTimeMillis() + timeout;
		long rest = timeout;
		while (entries.isEmpty() && rest > 0) {
			try {
				wait(rest);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
			rest = end - System.currentTimeMillis();
		}
		return pop();
	}

	public synchronized int elementNum() {
		return entries.size();
	}

	public synchronized boolean isEmpty() {
		return entries.isEmpty();
	}

	/** True when the last push was refused for lack of room. */
	synchronized boolean isFull() {
		return tailClosed && filesInUse() >= maxFileNum;
	}

	/** Disk space taken, in KB; a file that takes no more records counts whole. */
	public synchronized int size() {
		try {
			long bytes = (filesInUse() - 1) * fileCapacity + (tailClosed ? fileCapacity : writer.length());
			return (int) (bytes / 1024);
		} catch (IOException e) {
			return 0;
		}
	}

	/** maxFileNum * fileCapacity, in KB. */
	public int capacity() {
		return (int) (maxFileNum * fileCapacity / 1024);
	}

	public synchronized long pushNum() {
		return pushNum;
	}

	public synchronized long popNum() {
		return popNum;
	}

	/** Drops every element and data file. */
	public synchronized void clear() {
		try {
			entries.clear();
			writer.close();
			tailFile++;
			tailClosed = false;
			writer = new RandomAccessFile(dataFile(tailFile), "rw");
			advanceHead();
		} catch (IOException e) {
			logger.error("[queue] [clear] [error] [" + dir + "]", e);
		}
	}

	/** Copies (read back from disk) of the last num elements, oldest first. */
	public synchronized Object[] cloneObjects(int num) throws Exception {
		int n = Math.min(num, entries.size());
		Object[] objs = new Object[n];
		List<long[]> tail = entries.subList(entries.size() - n, entries.size());
		for (int i = 0; i < n; i++) {
			objs[i] = read(tail.get(i));
		}
		return objs;
	}

	public String toString() {
		return dir.getPath();
	}
}
