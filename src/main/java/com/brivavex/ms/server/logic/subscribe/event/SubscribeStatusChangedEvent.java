/*
 * Signals a subscription status change; the notify listener casts the source to SubscribeItem.
 */
package com.brivavex.ms.server.logic.subscribe.event;

import java.util.EventObject;

public class SubscribeStatusChangedEvent extends EventObject {
	public SubscribeStatusChangedEvent(Object source) {
		super(source);		
	}
}
