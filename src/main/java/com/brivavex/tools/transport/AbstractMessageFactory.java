package com.brivavex.tools.transport;

/**
 * Turns frames into messages. A frame is [length][type int32][sequence int32][body], big-endian,
 * where the length counts the whole frame.
 */
public abstract class AbstractMessageFactory {

	public abstract Message newMessage(byte[] messageContent, int offset, int size) throws MessageFormatErrorException, ConnectionException;

	public int getNumOfByteForMessageLength() {
		return 4;
	}

	/** Reads n bytes as an unsigned big-endian number. */
	public long byteArrayToNumber(byte[] content, int offset, int n) {
		long v = 0;
		for (int i = 0; i < n; i++) {
			v = (v << 8) | (content[offset + i] & 0xFF);
		}
		return v;
	}

	/** Writes the low n bytes of the number big-endian. */
	public byte[] numberToByteArray(long number, int n) {
		byte[] b = new byte[n];
		for (int i = n - 1; i >= 0; i--) {
			b[i] = (byte) number;
			number >>>= 8;
		}
		return b;
	}
}
