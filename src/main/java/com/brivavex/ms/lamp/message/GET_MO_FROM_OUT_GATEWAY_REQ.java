/*
 * Asks for an MO message, carrying a timeout as an eight-byte body. The receiving constructor
 * keeps the bytes and reads the timeout back from the first eight of them at offset.
 */
package com.brivavex.ms.lamp.message;

import com.brivavex.tools.transport.RequestMessage;

public class GET_MO_FROM_OUT_GATEWAY_REQ extends AbstractLampMessage implements RequestMessage {

	long timeOut;

	public GET_MO_FROM_OUT_GATEWAY_REQ(long seqNum, long timeOut) {
		super(seqNum, mf.numberToByteArray(timeOut, 8));
		this.timeOut = timeOut;
	}

	public GET_MO_FROM_OUT_GATEWAY_REQ(long seqNum, byte[] content, int offset, int size) throws Exception {
		super(seqNum, content, offset, size);
		timeOut = mf.byteArrayToNumber(content, offset, 8);
	}

	public int getType() {
		return 6;
	}

	public String getTypeDescription() {
		return "GET_MO_FROM_OUT_GATEWAY_REQ";
	}

	public long getTimeOut() {
		return timeOut;
	}
}
