/*
 * Request that hands one MOMessage to the inner gateway; its body is built from the message, and
 * the receiving side rebuilds the MOMessage from those bytes.
 */
package com.brivavex.ms.lamp.message;

import com.brivavex.ms.message.MOMessage;
import com.brivavex.tools.transport.RequestMessage;

public class SEND_MO_TO_INNER_GATEWAY_REQ extends AbstractLampMessage implements RequestMessage {

	MOMessage moMessage;

	public SEND_MO_TO_INNER_GATEWAY_REQ(long seqNum, MOMessage moMessage) throws Exception {
		super(seqNum, mf.objectToByteArray(moMessage));
		this.moMessage = moMessage;
	}

	public SEND_MO_TO_INNER_GATEWAY_REQ(long seqNum, byte[] content, int offset, int size) throws Exception {
		super(seqNum, content, offset, size);
		// A body holding any other type makes the cast throw ClassCastException.
		moMessage = (MOMessage) mf.byteArrayToObject(content, offset, size);
	}

	public int getType() {
		// Paired with SEND_MO_TO_INNER_GATEWAY_RESP, whose type is 0x80000003.
		return 3;
	}

	public String getTypeDescription() {
		return "SEND_MO_TO_INNER_GATEWAY_REQ";
	}

	public MOMessage getMOMessage() {
		return moMessage;
	}
}
