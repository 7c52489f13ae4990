/*
 * Request that hands one MTMessage to the inner gateway; its body is built from the message, and
 * LampMTGateway rebuilds the MTMessage from those bytes.
 */
package com.brivavex.ms.lamp.message;

import com.brivavex.ms.message.MTMessage;
import com.brivavex.tools.transport.RequestMessage;

public class SEND_MT_TO_INNER_GATEWAY_REQ extends AbstractLampMessage implements RequestMessage {

	MTMessage mtMessage;

	public SEND_MT_TO_INNER_GATEWAY_REQ(long seqNum, MTMessage mtMessage) throws Exception {
		super(seqNum, mf.objectToByteArray(mtMessage));
		this.mtMessage = mtMessage;
	}

	public SEND_MT_TO_INNER_GATEWAY_REQ(long seqNum, byte[] content, int offset, int size) throws Exception {
		super(seqNum, content, offset, size);
		// A body holding any other type makes the cast throw ClassCastException.
		mtMessage = (MTMessage) mf.byteArrayToObject(content, offset, size);
	}

	public int getType() {
		// Paired with SEND_MT_TO_INNER_GATEWAY_RESP, whose type is 0x80000004.
		return 4;
	}

	public String getTypeDescription() {
		return "SEND_MT_TO_INNER_GATEWAY_REQ";
	}

	public MTMessage getMTMessage() {
		return mtMessage;
	}
}
