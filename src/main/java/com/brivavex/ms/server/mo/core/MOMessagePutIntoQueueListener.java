/*
 * Callback that AdvanceMOGatewayServer invokes with the product and message after queuing a
 * message or dropping a status-only one.
 */
package com.brivavex.ms.server.mo.core;

import com.brivavex.ms.message.MOMessage;

public interface MOMessagePutIntoQueueListener {

	public void putIntoQueue(String product, MOMessage mo);
}
