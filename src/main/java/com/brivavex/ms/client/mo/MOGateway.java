package com.brivavex.ms.client.mo;

import com.brivavex.ms.message.MOMessage;

/**
 * Client gateway for MO messages. Only sendDirectly declares a checked failure to the caller.
 */
public interface MOGateway
{

	MOMessage receive(String productId);

	void send(MOMessage message);

	void send(MOMessage message, long delay);

	void sendDirectly(MOMessage message) throws Exception;
}
