// Stands in for the BEEP library (org.beepcore.beep): a small replacement, not the real protocol.
package org.beepcore.beep.core.event;

import java.util.EventObject;

import org.beepcore.beep.core.Session;

/** Its source is the session. */
public class SessionEvent extends EventObject {

	public SessionEvent(Session session) {
		super(session);
	}
}
