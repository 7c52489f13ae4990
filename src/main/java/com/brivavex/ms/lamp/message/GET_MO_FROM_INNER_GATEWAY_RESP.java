/*
 * Carries one MO message. When built from a message, the body is the factory's objectToByteArray
 * form of it; when built from received bytes, that range is kept as the body and decoded back into
 * the MO message.
 */
package com.brivavex.ms.lamp.message;

import com.brivavex.ms.message.MOMessage;
import com.brivavex.tools.transport.ResponseMessage;

public class GET_MO_FROM_INNER_GATEWAY_RESP extends AbstractLampMessage implements ResponseMessage {

	MOMessage moMessage;

	public GET_MO_FROM_INNER_GATEWAY_RESP(long seqNum, MOMessage moMessage) throws Exception {
		super(seqNum, mf.objectToByteArray(moMessage));
		this.moMessage = moMessage;
	}

	public GET_MO_FROM_INNER_GATEWAY_RESP(long seqNum, byte[] content, int offset, int size) throws Exception {
		super(seqNum, content, offset, size);
		moMessage = (MOMessage) mf.byteArrayToObject(content, offset, size);
	}

	public int getType() {
		return 0x80000001;
	}

	public String getTypeDescription() {
		return "GET_MO_FROM_INNER_GATEWAY_RESP";
	}

	public MOMessage getMOMessage() {
		return moMessage;
	}
}
