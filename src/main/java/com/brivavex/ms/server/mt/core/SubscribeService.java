/*
 * Declares one operation on an MTMessage, which may fail with SubscribeNotExistsException.
 */
package com.brivavex.ms.server.mt.core;

import com.brivavex.ms.exception.SubscribeNotExistsException;
import com.brivavex.ms.message.MTMessage;

public interface SubscribeService {
	
	public void doSubscribeByMTMessage(MTMessage message) throws SubscribeNotExistsException;

}
