// Stands in for the BEEP library (org.beepcore.beep): a small replacement, not the real protocol.
package org.beepcore.beep.core.event;

/**
 * sessionClosed fires once when the session ends: closed by either side, terminated, or its
 * socket failed or timed out. The other two never fire in this replacement.
 */
public interface SessionListener {

	void greetingReceived(SessionEvent event);

	void sessionClosed(SessionEvent event);

	void sessionReset(SessionResetEvent event);
}
