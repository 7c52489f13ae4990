/*
 * Carries a list of product queue ids and a timeout in a fixed-layout body that the first
 * constructor builds from values and the second parses back. Each id takes exactly 36 bytes, so a
 * body for n ids is 4 + 36n + 8 bytes.
 */
package com.brivavex.ms.lamp.message;

import com.brivavex.tools.transport.RequestMessage;

import java.nio.ByteBuffer;

/**
 * Body: [queue count int32][count x 36-byte queue id][timeout 8 bytes].
 */
public class QUERY_MO_FROM_INNER_GATEWAY_REQ extends AbstractLampMessage implements RequestMessage {

	String[] productQueueIds;
	long timeOut;

	public QUERY_MO_FROM_INNER_GATEWAY_REQ(long seqNum, String[] productQueueIds, long timeOut) {
		super(seqNum, encode(productQueueIds, timeOut));
		this.productQueueIds = productQueueIds;
		this.timeOut = timeOut;
	}

	public QUERY_MO_FROM_INNER_GATEWAY_REQ(long seqNum, byte[] content, int offset, int size) throws Exception {
		super(seqNum, content, offset, size);
		// The count comes first, and offset then steps past its 4 bytes and past each 36-byte id
		// in turn.
		int count = (int) mf.byteArrayToNumber(content, offset, 4);
		offset += 4;
		productQueueIds = new String[count];
		for (int i = 0; i < count; i++) {
			// trim() drops the zero padding that encode adds to short ids.
			productQueueIds[i] = new String(content, offset, 36).trim();
			offset += 36;
		}
		timeOut = mf.byteArrayToNumber(content, offset, 8);
	}

	private static byte[] encode(String[] productQueueIds, long timeOut) {
		// Two ids give 4 + 72 + 8 = 84 bytes; ByteBuffer writes the count and the timeout
		// big-endian.
		ByteBuffer buffer = ByteBuffer.allocate(4 + 36 * productQueueIds.length + 8);
		buffer.putInt(productQueueIds.length);
		for (int i = 0; i < productQueueIds.length; i++) {
			byte[] tmpBytes = productQueueIds[i].getBytes();
			// An id of 36 bytes or more keeps only its first 36 bytes; a shorter one is padded
			// with zero bytes.
			if (tmpBytes.length >= 36) {
				buffer.put(tmpBytes, 0, 36);
			} else {
				buffer.put(tmpBytes);
				buffer.put(new byte[36 - tmpBytes.length]);
			}
		}
		buffer.putLong(timeOut);
		return buffer.array();
	}

	public int getType() {
		// The matching response type is this value with the top bit set, 0x80000002.
		return 2;
	}

	public String getTypeDescription() {
		return "QUERY_MO_FROM_INNER_GATEWAY_REQ";
	}

	public String[] getProductQueueIds() {
		return productQueueIds;
	}

	public long getTimeOut() {
		return timeOut;
	}
}
