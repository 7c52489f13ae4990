/*
 * Declares the hook that processes an order-relation update, given the sender's IP, and returns
 * the reply whose code and streamingNo the servlet sends back.
 */
package com.brivavex.ms.server.logic.provision.telcom;

import com.brivavex.ms.server.logic.provision.telcom.message.ISMGRequestMessage;
import com.brivavex.ms.server.logic.provision.telcom.message.ISMGResponseMessage;

public interface OrderRelationUpdater {
	public ISMGResponseMessage handleSyncOrderRelationRequestMessage(ISMGRequestMessage message,String ip);
}
