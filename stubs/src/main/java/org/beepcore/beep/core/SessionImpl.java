// Stands in for the BEEP library (org.beepcore.beep): a small replacement, not the real protocol.
package org.beepcore.beep.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.beepcore.beep.core.event.ChannelEvent;
import org.beepcore.beep.core.event.ChannelListener;
import org.beepcore.beep.core.event.SessionEvent;
import org.beepcore.beep.core.event.SessionListener;

/**
 * A session over one socket. Wire format (this replacement's own), one frame:
 * kind (byte: 1 MSG, 2 RPY, 3 ERR, 4 CLOSE), channel (int), message number (int), header block
 * length (int) and the headers as UTF-8 "name: value\r\n" lines, body length (int) and the body.
 * Channel 0 starts channels: a MSG with header "profile" whose message number is the new channel,
 * answered with RPY or ERR. One reader thread per session reads the frames and delivers replies.
 */
public class SessionImpl implements Session {

	private static final Logger logger = Logger.getLogger(SessionImpl.class);

	static final int MSG = 1, RPY = 2, ERR = 3, CLOSE = 4;
	private static final byte[] NO_BODY = new byte[0];
	/** The longest header or body block read; a longer declared length aborts the session. */
	private static final int MAX_BLOCK_LENGTH = 16 << 20;

	/** Kept after the session ends, which shows in its state. */
	protected final Socket socket;
	private final ProfileRegistry registry;
	private final DataInputStream in;
	private final DataOutputStream out;
	private volatile int state = SESSION_STATE_ACTIVE;
	private int nextChannel;
	private final Channel zero = new Channel(this, 0, null);
	private final Map<Integer, Channel> channels = new ConcurrentHashMap<Integer, Channel>();
	/** Channels asked of the peer and not yet answered. */
	private final Map<Integer, Channel> starting = new HashMap<Integer, Channel>();
	private final CopyOnWriteArrayList<SessionListener> sessionListeners = new CopyOnWriteArrayList<SessionListener>();
	private final CopyOnWriteArrayList<ChannelListener> channelListeners = new CopyOnWriteArrayList<ChannelListener>();

	/** Starts the reader thread; an initiator numbers its channels odd, a listener even. */
	protected SessionImpl(Socket socket, ProfileRegistry registry, boolean initiator) throws BEEPException {
		this.socket = socket;
		this.registry = registry;
		this.nextChannel = initiator ? 1 : 2;
		try {
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		} catch (IOException e) {
			throw new BEEPException(e.toString());
		}
		Thread reader = new Thread(this::readLoop, "BEEP-reader-" + socket.getRemoteSocketAddress());
		reader.setDaemon(true);
		reader.start();
	}

	public int getState() {
		return state;
	}

	public void close() throws BEEPException {
		if (state != SESSION_STATE_ACTIVE) {
			return;
		}
		try {
			send(CLOSE, 0, 0, new OutputDataStream(NO_BODY));
		} catch (BEEPException e) {
			// the peer is gone already
		}
		end(SESSION_STATE_CLOSED);
	}

	public void terminate(String reason) {
		end(SESSION_STATE_ABORTED);
	}

	public Channel startChannel(String profileUri) throws BEEPException {
		Channel c;
		synchronized (starting) {
			c = new Channel(this, nextChannel, profileUri);
			nextChannel += 2;
			starting.put(c.number, c);
		}
		OutputDataStream start = new OutputDataStream(NO_BODY);
		start.setHeaderValue("profile", profileUri);
		try {
			send(MSG, 0, c.number, start);
			synchronized (starting) {
				while (starting.containsKey(c.number) && state == SESSION_STATE_ACTIVE) {
					starting.wait();
				}
			}
		} catch (InterruptedException e) {
			throw new BEEPInterruptedException("interrupted while starting channel " + profileUri);
		} finally {
			synchronized (starting) {
				starting.remove(c.number);
			}
		}
		if (c.refusal != null) {
			throw c.refusal;
		}
		if (channels.get(c.number) != c) {
			throw new BEEPException("session closed while starting channel " + profileUri);
		}
		fireChannel(c, true);
		return c;
	}

	public void addSessionListener(SessionListener listener) {
		sessionListeners.addIfAbsent(listener);
	}

	public void removeSessionListener(SessionListener listener) {
		sessionListeners.remove(listener);
	}

	public void addChannelListener(ChannelListener listener) {
		channelListeners.addIfAbsent(listener);
	}

	void send(int kind, int channel, int msgno, OutputDataStream stream) throws BEEPException {
		if (state != SESSION_STATE_ACTIVE) {
			throw new BEEPException("session is not active, state " + state);
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> h : stream.headers.entrySet()) {
			sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
		}
		byte[] head = sb.toString().getBytes(StandardCharsets.UTF_8);
		synchronized (out) {
			try {
				out.writeByte(kind);
				out.writeInt(channel);
				out.writeInt(msgno);
				out.writeInt(head.length);
				out.write(head);
				out.writeInt(stream.body.length);
				out.write(stream.body);
				out.flush();
			} catch (IOException e) {
				throw new BEEPException(e.toString());
			}
		}
	}

	private void readLoop() {
		try {
			while (true) {
				int kind = in.readUnsignedByte();
				int channel = in.readInt();
				int msgno = in.readInt();
				Map<String, String> headers = new LinkedHashMap<String, String>();
				for (String line : new String(readBlock(), StandardCharsets.UTF_8).split("\r\n")) {
					int i = line.indexOf(": ");
					if (i > 0) {
						headers.put(line.substring(0, i), line.substring(i + 2));
					}
				}
				InputDataStream data = new InputDataStream(headers, readBlock());
				if (kind == CLOSE) {
					end(SESSION_STATE_CLOSED);
					return;
				}
				receive(kind, channel, msgno, data);
			}
		} catch (Exception e) {
			end(SESSION_STATE_ABORTED);
		}
	}

	private byte[] readBlock() throws IOException {
		int len = in.readInt();
		if (len < 0 || len > MAX_BLOCK_LENGTH) throw new IOException("bad block length " + len);
		byte[] b = new byte[len];
		in.readFully(b);
		return b;
	}

	private void receive(int kind, int number, int msgno, InputDataStream data) throws BEEPException {
		if (number == 0 && kind == MSG) {
			acceptChannel(new MessageMSG(zero, msgno, data));
			return;
		}
		if (number == 0) {
			synchronized (starting) {
				Channel c = starting.remove(msgno);
				if (c != null && kind == RPY) {
					channels.put(msgno, c);
				} else if (c != null) {
					c.refusal = BEEPError.convertMessageERRToException(new Message(ERR, c, msgno, data));
				}
				starting.notifyAll();
			}
			return;
		}
		Channel c = channels.get(number);
		if (c == null) {
			return;
		}
		if (kind == MSG) {
			c.receiveMSG(new MessageMSG(c, msgno, data));
			return;
		}
		ReplyListener l = c.replyListeners.remove(msgno);
		if (l == null) {
			return;
		}
		Message m = new Message(kind, c, msgno, data);
		if (kind == RPY) {
			l.receiveRPY(m);
		} else {
			l.receiveERR(m);
		}
	}

	/** The peer asks for the channel numbered by the request: the registered profile may refuse it. */
	private void acceptChannel(MessageMSG request) throws BEEPException {
		String profileUri = request.data.headers.get("profile");
		StartChannelListener listener = registry.getStartChannelListener(profileUri);
		if (listener == null) {
			request.sendERR(550, "profile not supported: " + profileUri);
			return;
		}
		Channel c = new Channel(this, request.msgno, profileUri);
		try {
			listener.startChannel(c, null, null);
		} catch (StartChannelException e) {
			request.sendERR(e.getCode(), e.getMessage());
			return;
		}
		channels.put(c.number, c);
		request.sendRPY(new OutputDataStream(NO_BODY));
		fireChannel(c, true);
	}

	private void fireChannel(Channel c, boolean started) {
		ChannelEvent event = new ChannelEvent(c);
		for (ChannelListener l : channelListeners) {
			if (started) {
				l.channelStarted(event);
			} else {
				l.channelClosed(event);
			}
		}
	}

	/**
	 * Ends the session once: closes the socket, wakes channel starts, closes the channels (their
	 * profiles and channel listeners hear of it) and tells the session listeners.
	 */
	private void end(int endState) {
		synchronized (this) {
			if (state != SESSION_STATE_ACTIVE) {
				return;
			}
			state = endState;
		}
		try {
			socket.close();
		} catch (IOException e) {
			// closing anyway
		}
		synchronized (starting) {
			starting.notifyAll();
		}
		for (Channel c : channels.values()) {
			c.shutdown();
			StartChannelListener profile = registry.getStartChannelListener(c.getProfile());
			try {
				if (profile != null) {
					profile.closeChannel(c);
				}
				fireChannel(c, false);
			} catch (Exception e) {
				logger.warn("closing " + c.getProfile() + " failed", e);
			}
		}
		SessionEvent event = new SessionEvent(this);
		for (SessionListener l : sessionListeners) {
			try {
				l.sessionClosed(event);
			} catch (RuntimeException e) {
				logger.warn("session listener failed", e);
			}
		}
	}
}
