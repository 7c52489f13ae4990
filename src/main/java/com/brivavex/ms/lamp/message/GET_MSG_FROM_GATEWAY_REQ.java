/*
 * Has the same layout as GET_MO_FROM_OUT_GATEWAY_REQ under type 5. The timeout is the eight-byte
 * body, and a received request recovers it from the first eight bytes at offset.
 */
package com.brivavex.ms.lamp.message;

import com.brivavex.tools.transport.RequestMessage;

public class GET_MSG_FROM_GATEWAY_REQ extends AbstractLampMessage implements RequestMessage {

	long timeOut;

	public GET_MSG_FROM_GATEWAY_REQ(long seqNum, long timeOut) {
		super(seqNum, mf.numberToByteArray(timeOut, 8));
		this.timeOut = timeOut;
	}

	public GET_MSG_FROM_GATEWAY_REQ(long seqNum, byte[] content, int offset, int size) throws Exception {
		super(seqNum, content, offset, size);
		timeOut = mf.byteArrayToNumber(content, offset, 8);
	}

	public int getType() {
		return 5;
	}

	public String getTypeDescription() {
		return "GET_MSG_FROM_GATEWAY_REQ";
	}

	public long getTimeOut() {
		return timeOut;
	}
}
