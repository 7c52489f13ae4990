/*
 * Reply to an MO hand-off, carrying the Exception the listener threw; LampMOGateway passes null
 * when the listener accepted the MO.
 */
package com.brivavex.ms.lamp.message;

import com.brivavex.tools.transport.ResponseMessage;

public class SEND_MO_TO_INNER_GATEWAY_RESP extends AbstractLampMessage implements ResponseMessage {

	Exception exception;

	public SEND_MO_TO_INNER_GATEWAY_RESP(long seqNum, Exception exception) throws Exception {
		super(seqNum, mf.objectToByteArray(exception));
		this.exception = exception;
	}

	public SEND_MO_TO_INNER_GATEWAY_RESP(long seqNum, byte[] content, int offset, int size) throws Exception {
		super(seqNum, content, offset, size);
		exception = (Exception) mf.byteArrayToObject(content, offset, size);
	}

	public int getType() {
		return 0x80000003;
	}

	public String getTypeDescription() {
		return "SEND_MO_TO_INNER_GATEWAY_RESP";
	}

	public Exception getException() {
		// Null means the MO was handed on without an exception.
		return exception;
	}
}
