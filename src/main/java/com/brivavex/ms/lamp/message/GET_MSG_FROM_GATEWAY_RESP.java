/*
 * Works like the MO responses but holds any object rather than an MOMessage, so callers cast
 * getMessage themselves. Its type is 5 with the top bit set, matching GET_MSG_FROM_GATEWAY_REQ.
 */
package com.brivavex.ms.lamp.message;

import com.brivavex.tools.transport.ResponseMessage;

public class GET_MSG_FROM_GATEWAY_RESP extends AbstractLampMessage implements ResponseMessage {

	Object message;

	public GET_MSG_FROM_GATEWAY_RESP(long seqNum, Object message) throws Exception {
		super(seqNum, mf.objectToByteArray(message));
		this.message = message;
	}

	public GET_MSG_FROM_GATEWAY_RESP(long seqNum, byte[] content, int offset, int size) throws Exception {
		super(seqNum, content, offset, size);
		message = mf.byteArrayToObject(content, offset, size);
	}

	public int getType() {
		return 0x80000005;
	}

	public String getTypeDescription() {
		return "GET_MSG_FROM_GATEWAY_RESP";
	}

	public Object getMessage() {
		return message;
	}
}
