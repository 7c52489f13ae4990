/*
 * A LAMP request with an empty body, so its encoded length is just the length field plus eight
 * bytes of type and sequence number.
 */
package com.brivavex.ms.lamp.message;

import com.brivavex.tools.transport.RequestMessage;

public class ACTIVE_TEST_REQ extends AbstractLampMessage implements RequestMessage {

	public ACTIVE_TEST_REQ(long seqNum) {
		super(seqNum, new byte[0]);
	}

	public ACTIVE_TEST_REQ(long seqNum, byte[] content, int offset, int size) {
		super(seqNum, content, offset, size);
	}

	public int getType() {
		return 32;
	}

	public String getTypeDescription() {
		return "ACTIVE_TEST_REQ";
	}
}
