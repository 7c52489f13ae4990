/*
 * Response to a queue query, carrying a Map whose body is built from the map and read back from
 * the received bytes.
 */
package com.brivavex.ms.lamp.message;

import com.brivavex.tools.transport.ResponseMessage;

import java.util.Map;

public class QUERY_MO_FROM_INNER_GATEWAY_RESP extends AbstractLampMessage implements ResponseMessage {

	Map map;

	public QUERY_MO_FROM_INNER_GATEWAY_RESP(long seqNum, Map map) throws Exception {
		super(seqNum, mf.objectToByteArray(map));
		this.map = map;
	}

	public QUERY_MO_FROM_INNER_GATEWAY_RESP(long seqNum, byte[] content, int offset, int size) throws Exception {
		super(seqNum, content, offset, size);
		// A body holding any other type makes the cast throw ClassCastException; LampMOGateway
		// sends an empty HashMap when the query fails.
		map = (Map) mf.byteArrayToObject(content, offset, size);
	}

	public int getType() {
		return 0x80000002;
	}

	public String getTypeDescription() {
		return "QUERY_MO_FROM_INNER_GATEWAY_RESP";
	}

	public Map getMap() {
		return map;
	}
}
