// Stands in for the BEEP library (org.beepcore.beep): a small replacement, not the real protocol.
package org.beepcore.beep.core;

/**
 * Receives the replies to one MSG, on the session's reader thread.
 */
public interface ReplyListener {

	void receiveRPY(Message message);

	void receiveERR(Message message);

	void receiveANS(Message message);

	void receiveNUL(Message message);
}
