package com.brivavex.tools.transport;

import java.nio.ByteBuffer;

public interface Message {

	public int getType();

	public String getTypeDescription();

	public String getSequenceNumAsString();

	public long getSequnceNum();

	/** Length of the whole frame in bytes. */
	public int getLength();

	/** Writes the whole frame; returns the bytes written, 0 when the buffer has too little room. */
	public int writeTo(ByteBuffer buffer);
}
