/*
 * Holds a sequence number and an already-encoded body, and writes them out as a length field, a
 * four-byte type, a four-byte sequence number and the body. Subclasses supply only the type and
 * how the body is built.
 */
package com.brivavex.ms.lamp.message;

import com.brivavex.tools.transport.Message;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A LAMP message whose body is encoded when it is built (or kept as received).
 */
public abstract class AbstractLampMessage implements Message {

	static MessageFactory mf = MessageFactory.getInstance();

	long seqNum;
	byte[] body;

	protected AbstractLampMessage(long seqNum, byte[] body) {
		this.seqNum = seqNum;
		this.body = body;
	}

	protected AbstractLampMessage(long seqNum, byte[] content, int offset, int size) {
		this(seqNum, Arrays.copyOfRange(content, offset, offset + size));
	}

	public String getSequenceNumAsString() {
		return String.valueOf(seqNum);
	}

	public long getSequnceNum() {
		return seqNum;
	}

	/**
	 * For example, an eight-byte body gives the length-field size plus 16.
	 */
	public int getLength() {
		return mf.getNumOfByteForMessageLength() + 4 + 4 + body.length;
	}

	/**
	 * Returns 0 and writes nothing when the buffer lacks room for the whole message; only the low
	 * 32 bits of the sequence number are written.
	 */
	public int writeTo(ByteBuffer buffer) {
		int messageLength = getLength();
		if (buffer.remaining() < messageLength)
			return 0;
		buffer.put(mf.numberToByteArray(messageLength, mf.getNumOfByteForMessageLength()));
		buffer.putInt(getType());
		buffer.putInt((int) seqNum);
		buffer.put(body);
		return messageLength;
	}
}
