/*
 * Serves LAMP send-MT requests: each MT goes to the MessageArrivedListener, and any exception it
 * throws is sent back in a SEND_MT_TO_INNER_GATEWAY_RESP with the request's sequence number rather
 * than being raised.
 */
package com.brivavex.ms.server.mt.inner;

import com.brivavex.ms.lamp.LampServerAdapter;
import com.brivavex.ms.lamp.message.SEND_MT_TO_INNER_GATEWAY_REQ;
import com.brivavex.ms.lamp.message.SEND_MT_TO_INNER_GATEWAY_RESP;
import com.brivavex.ms.message.MessageLogFormatter;
import com.brivavex.ms.server.mt.MessageArrivedListener;
import com.brivavex.tools.transport.Connection;
import com.brivavex.tools.transport.ConnectionException;
import com.brivavex.tools.transport.RequestMessage;
import com.brivavex.tools.transport.ResponseMessage;

import java.net.InetSocketAddress;

import org.apache.log4j.Logger;

/**
 * LAMP side of the MT gateway (LampMTTransport): send_mt, handed to the same
 * MessageArrivedListener as BeepMTGateway; a refusal goes back in the response.
 */
public class LampMTGateway extends LampServerAdapter {

	private static final Logger logger = Logger.getLogger("server.mt.inner.lamp");

	protected MessageArrivedListener msgArrivedListener;

	public void setMessageArrivedListener(MessageArrivedListener msgArrivedListener) {
		this.msgArrivedListener = msgArrivedListener;
	}

	public ResponseMessage receiveRequestMessage(Connection conn, RequestMessage message) throws ConnectionException {
		// Any other request type gets a null response and no log line.
		if (!(message instanceof SEND_MT_TO_INNER_GATEWAY_REQ)) return null;
		long startTime = System.currentTimeMillis();
		String remoteHost = ((InetSocketAddress) conn.getChannel().socket().getRemoteSocketAddress()).getAddress().getHostAddress();
		SEND_MT_TO_INNER_GATEWAY_REQ req = (SEND_MT_TO_INNER_GATEWAY_REQ) message;
		Exception ex = null;
		try {
			// A refusal thrown here is kept in ex for the response, not rethrown.
			msgArrivedListener.messageArrived(req.getMTMessage());
		} catch (Exception e) {
			ex = e;
		}
		// ex goes to the logger as the throwable, so a failure's stack trace shows up at debug
		// level.
		if (logger.isDebugEnabled()) logger.debug("[" + remoteHost + "] [send-mt] [" + (ex == null ? "success" : "failed") + "] " + MessageLogFormatter.format(req.getMTMessage()) + " [" + (System.currentTimeMillis() - startTime) + "ms]", ex);
		try {
			// Only a failure while building the response itself becomes a ConnectionException.
			return new SEND_MT_TO_INNER_GATEWAY_RESP(req.getSequnceNum(), ex);
		} catch (Exception e) {
			throw new ConnectionException("create SEND_MT_TO_INNER_GATEWAY_RESP error: " + e.getMessage(), e);
		}
	}
}
