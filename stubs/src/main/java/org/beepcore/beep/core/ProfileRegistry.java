// Stands in for the BEEP library (org.beepcore.beep): a small replacement, not the real protocol.
package org.beepcore.beep.core;

import java.util.HashMap;
import java.util.Map;

/**
 * The profiles a session accepts, by URI.
 */
public class ProfileRegistry {

	private final Map<String, StartChannelListener> listeners = new HashMap<String, StartChannelListener>();

	public void addStartChannelListener(String uri, StartChannelListener listener, SessionTuningProperties tuning) {
		listeners.put(uri, listener);
	}

	StartChannelListener getStartChannelListener(String uri) {
		return listeners.get(uri);
	}
}
