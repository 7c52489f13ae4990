/*
 * Callback that is handed a status-change event carrying the changed item.
 */
package com.brivavex.ms.server.logic.subscribe.event;

import java.util.EventListener;

public interface SubscribeStatusChangedListener extends EventListener {
	void statusChanged(SubscribeStatusChangedEvent e);
}
