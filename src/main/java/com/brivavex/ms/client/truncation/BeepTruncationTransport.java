package com.brivavex.ms.client.truncation;

import com.brivavex.ms.beep.BeepReply;
import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.exception.MyBeepError;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.server.logic.truncation.TruncationRule;
import com.brivavex.ms.util.MyByteArrayOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.beepcore.beep.core.BEEPError;
import org.beepcore.beep.core.BEEPException;
import org.beepcore.beep.core.ByteOutputDataStream;
import org.beepcore.beep.core.Channel;
import org.beepcore.beep.core.InputDataStreamAdapter;
import org.beepcore.beep.core.Message;
import org.beepcore.beep.core.MessageMSG;
import org.beepcore.beep.core.OutputDataStream;
import org.beepcore.beep.core.ProfileRegistry;
import org.beepcore.beep.core.RequestHandler;
import org.beepcore.beep.core.Session;
import org.beepcore.beep.core.StringOutputDataStream;
import org.beepcore.beep.transport.tcp.TCPSession;

/**
 * Client of BeepTruncationGateway. The rules live on the server per channel, so one session and
 * channel carry the rules and the MTs the server pushes back on it; a pushed MT is answered with
 * an empty RPY and kept until receiveMTMessage, with the header "truncation" (true: withheld,
 * false: a copy) put into its property "truncation".
 */
public class BeepTruncationTransport implements TruncationTransport, RequestHandler {

	private static final Logger logger = Logger.getLogger(BeepTruncationTransport.class);

	protected String profileUri;
	protected String host;
	protected int port;

	protected Session session;
	protected Channel channel;
	protected Socket socket;
	protected BeepReply reply = new BeepReply(30000);

	protected ArrayList<TruncationRule> rules = new ArrayList<TruncationRule>();
	protected LinkedBlockingQueue<MTMessage> received = new LinkedBlockingQueue<MTMessage>();

	public void setProfileUri(String uri) {
		this.profileUri = uri;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	protected void connect() throws Exception {
		close();
		socket = new Socket();
		// no read timeout: the session waits for pushed MTs as long as the rules stand
		socket.connect(new InetSocketAddress(host, port), 5000);
		session = TCPSession.createInitiator(socket, new ProfileRegistry());
		channel = session.startChannel(profileUri);
		channel.setRequestHandler(this);
		session.addSessionListener(reply);
	}

	protected boolean isConnected() {
		return channel != null && session != null && session.getState() == Session.SESSION_STATE_ACTIVE;
	}

	public synchronized void addTruncationRule(TruncationRule rule) throws Exception {
		MyByteArrayOutputStream buffer = new MyByteArrayOutputStream(1024);
		ObjectOutputStream output = new ObjectOutputStream(buffer);
		output.writeObject(rule);
		output.flush();
		ByteOutputDataStream bods = new ByteOutputDataStream(buffer.getBuffer(), 0, buffer.size());
		bods.setHeaderValue("method", "add_rule");
		request(bods);
		for (int i = 0; i < rules.size(); i++) {
			if (rules.get(i).getId().equals(rule.getId())) {
				rules.set(i, rule);
				return;
			}
		}
		rules.add(rule);
	}

	public synchronized void removeTruncationRule(String ruleId) throws Exception {
		StringOutputDataStream sods = new StringOutputDataStream("");
		sods.setHeaderValue("method", "remove_rule");
		sods.setHeaderValue("rule_id", ruleId);
		request(sods);
		for (int i = 0; i < rules.size(); i++) {
			if (rules.get(i).getId().equals(ruleId)) {
				rules.remove(i);
				return;
			}
		}
	}

	public synchronized TruncationRule[] getAllRules() {
		return rules.toArray(new TruncationRule[0]);
	}

	public synchronized void removeAllRules() {
		TruncationRule[] rs = getAllRules();
		for (int i = 0; i < rs.length; i++) {
			try {
				removeTruncationRule(rs[i].getId());
			} catch (Exception e) {
				logger.warn("[remove-rule] [failed] " + rs[i], e);
			}
		}
	}

	/**
	 * Sends one request and waits for its reply; an ERR 599 comes back as the server's
	 * MSException. A failed connection is dropped so the next request reconnects.
	 */
	protected void request(OutputDataStream ods) throws Exception {
		if (!isConnected()) connect();
		reply.reset();
		ods.setComplete();
		try {
			channel.sendMSG(ods, reply);
			Message m = reply.getNextReply();
			if (m.getMessageType() == 3) {
				BEEPError be = MyBeepError.messageToBeepError(m);
				if (be.getCode() == 599) throw MSException.parser(be.getMessage());
				throw new MSException(be.getMessage());
			}
		} catch (MSException e) {
			throw e;
		} catch (Exception e) {
			channel = null;
			throw e;
		}
	}

	/**
	 * Null when no MT arrived within timeout milliseconds.
	 */
	public MTMessage receiveMTMessage(long timeout) throws Exception {
		return received.poll(timeout, TimeUnit.MILLISECONDS);
	}

	/** An MT pushed by the server. */
	public void receiveMSG(MessageMSG msg) {
		try {
			InputDataStreamAdapter adapter = msg.getDataStream().getInputStream();
			String truncation = adapter.getHeaderValue("truncation");
			ObjectInputStream input = new ObjectInputStream(adapter);
			input.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.**;com.brivavex.**;!*"));
			MTMessage message = (MTMessage) input.readObject();
			message.setProperty("truncation", truncation);
			received.add(message);
			msg.sendRPY(new StringOutputDataStream(""));
		} catch (Exception e) {
			logger.warn("[receive-mt] [failed] [" + host + ":" + port + "]", e);
			try {
				msg.sendERR(598, "" + e.getMessage());
			} catch (BEEPException ex) {
				msg.getChannel().getSession().terminate(ex.getMessage());
			}
		}
	}

	/** Closing the session drops this client's rules on the server, so they are forgotten here too. */
	public synchronized void close() {
		if (session != null) {
			try {
				session.close();
			} catch (Exception e) {
				logger.warn("[close] [failed] [" + host + ":" + port + "]", e);
			}
			session.removeSessionListener(reply);
		}
		try {
			if (socket != null && !socket.isClosed()) socket.close();
		} catch (Exception e) {}
		session = null;
		channel = null;
		socket = null;
		rules.clear();
	}
}
