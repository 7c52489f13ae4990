package com.brivavex.ms.client.mo;

import com.brivavex.ms.message.MOMessage;

import java.util.Map;

/**
 * Talks to the MO gateway: fetches queued MO messages per product, asks for queue sizes and sends
 * MO messages in.
 */
public interface MOTransport
{

	void send(MOMessage message) throws Exception;

	MOMessage receive(String productId) throws Exception;

	MOMessage receive(String productId, long timeout) throws Exception;

	/** product -> Integer count of queued messages. */
	Map queryQueuesInfo(String[] productIds, long timeout) throws Exception;
}
