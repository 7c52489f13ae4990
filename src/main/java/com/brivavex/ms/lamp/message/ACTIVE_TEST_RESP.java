/*
 * The empty-bodied counterpart of ACTIVE_TEST_REQ; its type 0x80000020 is that request's 32 with
 * the top bit set, so it is negative as an int.
 */
package com.brivavex.ms.lamp.message;

import com.brivavex.tools.transport.ResponseMessage;

public class ACTIVE_TEST_RESP extends AbstractLampMessage implements ResponseMessage {

	public ACTIVE_TEST_RESP(long seqNum) {
		super(seqNum, new byte[0]);
	}

	public ACTIVE_TEST_RESP(long seqNum, byte[] content, int offset, int size) {
		super(seqNum, content, offset, size);
	}

	public int getType() {
		return 0x80000020;
	}

	public String getTypeDescription() {
		return "ACTIVE_TEST_RESP";
	}
}
