// Stands in for the BEEP library (org.beepcore.beep): a small replacement, not the real protocol.
package org.beepcore.beep.transport.tcp;

import java.net.Socket;

import org.beepcore.beep.core.BEEPException;
import org.beepcore.beep.core.ProfileRegistry;
import org.beepcore.beep.core.SessionImpl;

public class TCPSession extends SessionImpl {

	TCPSession(Socket socket, ProfileRegistry registry, boolean initiator) throws BEEPException {
		super(socket, registry, initiator);
	}

	/** A session over a connected socket; this side starts the channels. */
	public static TCPSession createInitiator(Socket socket, ProfileRegistry registry) throws BEEPException {
		return new TCPSession(socket, registry, true);
	}

	public Socket getSocket() {
		return socket;
	}
}
