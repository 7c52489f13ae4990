/*
 * Callback interface: implementers receive an MTSMCMessage through SmcSend.
 */
package com.brivavex.ms.server.logic.smc.event;

import com.brivavex.ms.message.sms.mt.MTSMCMessage;

public interface SmcSendListener {
	public void SmcSend(MTSMCMessage mm);
}
