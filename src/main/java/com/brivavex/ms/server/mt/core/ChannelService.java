/*
 * Declares one operation on an MTMessage, which may fail with ChannelNotValidException.
 */
package com.brivavex.ms.server.mt.core;

import com.brivavex.ms.exception.ChannelNotValidException;
import com.brivavex.ms.message.MTMessage;

public interface ChannelService {
	
	public void doChannelByMTMessage(MTMessage message) throws ChannelNotValidException;

}
