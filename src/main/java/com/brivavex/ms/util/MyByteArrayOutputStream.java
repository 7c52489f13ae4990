package com.brivavex.ms.util;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream whose internal array can be read without copying.
 */
public class MyByteArrayOutputStream extends ByteArrayOutputStream {

	public MyByteArrayOutputStream(int size) {
		super(size);
	}

	/** The internal array; valid up to size(). */
	public byte[] getBuffer() {
		return buf;
	}
}
