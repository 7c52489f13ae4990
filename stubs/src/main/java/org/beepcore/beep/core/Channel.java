// Stands in for the BEEP library (org.beepcore.beep): a small replacement, not the real protocol.
package org.beepcore.beep.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One channel of a session, one object per channel. Incoming MSGs go, in order, to the request
 * handler on the channel's own thread, so a slow handler never holds up the session's reader.
 */
public class Channel {

	final SessionImpl session;
	final int number;
	private final String profile;
	private volatile RequestHandler handler;
	private int nextMsgno = 1;
	final Map<Integer, ReplyListener> replyListeners = new ConcurrentHashMap<Integer, ReplyListener>();
	/** Set when the peer refused to start this channel. */
	BEEPError refusal;
	/** Makes its thread at the first MSG. */
	private final ExecutorService worker;

	Channel(SessionImpl session, int number, String profile) {
		this.session = session;
		this.number = number;
		this.profile = profile;
		worker = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "BEEP-channel-" + number);
			t.setDaemon(true);
			return t;
		});
	}

	public Session getSession() {
		return session;
	}

	public String getProfile() {
		return profile;
	}

	public void setRequestHandler(RequestHandler handler) {
		this.handler = handler;
	}

	/** Sends a MSG and returns; the replies reach the listener on the session's reader thread. */
	public void sendMSG(OutputDataStream stream, ReplyListener listener) throws BEEPException {
		int msgno;
		synchronized (this) {
			msgno = nextMsgno++;
		}
		replyListeners.put(msgno, listener);
		try {
			session.send(SessionImpl.MSG, number, msgno, stream);
		} catch (BEEPException e) {
			replyListeners.remove(msgno);
			throw e;
		}
	}

	void receiveMSG(final MessageMSG message) {
		worker.execute(() -> {
			RequestHandler h = handler;
			if (h != null) {
				h.receiveMSG(message);
				return;
			}
			try {
				message.sendERR(501, "no request handler on channel " + number);
			} catch (BEEPException e) {
				// the session is gone
			}
		});
	}

	void shutdown() {
		worker.shutdown();
	}
}
