/*
 * Declares one operation that maps an MT message to another and may throw
 * SubscribeNotExistsException.
 */
package com.brivavex.ms.server.logic.subscribe;

import com.brivavex.ms.exception.SubscribeNotExistsException;
import com.brivavex.ms.message.MTMessage;

public interface MTSubHandler {
	public MTMessage doHandle(MTMessage mtMsg) throws SubscribeNotExistsException;
}
