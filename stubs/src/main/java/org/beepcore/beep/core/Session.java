// Stands in for the BEEP library (org.beepcore.beep): a small replacement, not the real protocol.
package org.beepcore.beep.core;

import org.beepcore.beep.core.event.ChannelListener;
import org.beepcore.beep.core.event.SessionListener;

public interface Session {

	int SESSION_STATE_ACTIVE = 2;
	int SESSION_STATE_CLOSE_PENDING = 5;
	int SESSION_STATE_CLOSING = 6;
	int SESSION_STATE_CLOSED = 7;
	int SESSION_STATE_ABORTED = 8;

	int getState();

	/** Tells the peer and closes the connection. */
	void close() throws BEEPException;

	/** Drops the connection without telling the peer. */
	void terminate(String reason);

	/** Starts a channel with the given profile; a refused profile throws BEEPError. */
	Channel startChannel(String profileUri) throws BEEPException;

	void addSessionListener(SessionListener listener);

	void removeSessionListener(SessionListener listener);

	void addChannelListener(ChannelListener listener);
}
