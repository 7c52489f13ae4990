// Stands in for the BEEP library (org.beepcore.beep): a small replacement, not the real protocol.
package org.beepcore.beep.core.event;

import org.beepcore.beep.core.Session;

public class SessionResetEvent extends SessionEvent {

	public SessionResetEvent(Session session) {
		super(session);
	}
}
