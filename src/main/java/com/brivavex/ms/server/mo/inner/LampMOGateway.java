/*
 * Serves LAMP requests from MO clients by dispatching on the request type to the
 * MessageArrivedListener and wrapping its result in the matching response with the request's
 * sequence number. A listener failure still yields a reply: a null MO, an empty map or the
 * exception itself. Only a failure while building the response escapes, as ConnectionException. An
 * unknown request type gets a null response.
 */
package com.brivavex.ms.server.mo.inner;

import com.brivavex.ms.lamp.LampServerAdapter;
import com.brivavex.ms.lamp.message.GET_MO_FROM_INNER_GATEWAY_REQ;
import com.brivavex.ms.lamp.message.GET_MO_FROM_INNER_GATEWAY_RESP;
import com.brivavex.ms.lamp.message.QUERY_MO_FROM_INNER_GATEWAY_REQ;
import com.brivavex.ms.lamp.message.QUERY_MO_FROM_INNER_GATEWAY_RESP;
import com.brivavex.ms.lamp.message.SEND_MO_TO_INNER_GATEWAY_REQ;
import com.brivavex.ms.lamp.message.SEND_MO_TO_INNER_GATEWAY_RESP;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.server.mo.MessageArrivedListener;
import com.brivavex.tools.transport.Connection;
import com.brivavex.tools.transport.ConnectionException;
import com.brivavex.tools.transport.RequestMessage;
import com.brivavex.tools.transport.ResponseMessage;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * LAMP side of the MO gateway (LampMOTransport): get_mo, query and send_mo, handed to the same
 * MessageArrivedListener as BeepMOGateway.
 */
public class LampMOGateway extends LampServerAdapter {

	private static final Logger logger = Logger.getLogger("server.mo.inner.lamp");

	/**
	 * If it is unset, each call throws NullPointerException inside the inner try and is answered
	 * as a listener failure.
	 */
	protected MessageArrivedListener msgArrivedListener;

	public void setMessageArrivedListener(MessageArrivedListener msgArrivedListener) {
		this.msgArrivedListener = msgArrivedListener;
	}

	public ResponseMessage receiveRequestMessage(Connection conn, RequestMessage message) throws ConnectionException {
		long startTime = System.currentTimeMillis();
		// The remote IP as text, passed to the listener and used in log lines.
		String remoteHost = ((InetSocketAddress) conn.getChannel().socket().getRemoteSocketAddress()).getAddress().getHostAddress();
		try {
			ResponseMessage res = null;
			if (message instanceof GET_MO_FROM_INNER_GATEWAY_REQ) {
				GET_MO_FROM_INNER_GATEWAY_REQ req = (GET_MO_FROM_INNER_GATEWAY_REQ) message;
				MOMessage mo = null;
				try {
					// On failure mo stays null, and the client gets a response with no MO.
					mo = msgArrivedListener.getMOMessage(req.getProductQueueId(), req.getTimeOut(), remoteHost);
				} catch (Exception e) {
					logger.warn("[" + remoteHost + "] [get_mo] [" + req.getProductQueueId() + "] [failed]", e);
				}
				res = new GET_MO_FROM_INNER_GATEWAY_RESP(req.getSequnceNum(), mo);
			} else if (message instanceof QUERY_MO_FROM_INNER_GATEWAY_REQ) {
				QUERY_MO_FROM_INNER_GATEWAY_REQ req = (QUERY_MO_FROM_INNER_GATEWAY_REQ) message;
				// Stays empty when the listener throws, so the response still carries a map.
				Map map = new HashMap();
				try {
					map = msgArrivedListener.queryQueuesInfo(req.getProductQueueIds(), req.getTimeOut(), remoteHost);
				} catch (Exception e) {
					logger.warn("[" + remoteHost + "] [query_info] [failed]", e);
				}
				res = new QUERY_MO_FROM_INNER_GATEWAY_RESP(req.getSequnceNum(), map);
			} else if (message instanceof SEND_MO_TO_INNER_GATEWAY_REQ) {
				SEND_MO_TO_INNER_GATEWAY_REQ req = (SEND_MO_TO_INNER_GATEWAY_REQ) message;
				Exception ex = null;
				try {
					// The exception is not logged here; it goes back to the client in the
					// response.
					msgArrivedListener.sendMOMessage(req.getMOMessage(), remoteHost);
				} catch (Exception e) {
					ex = e;
				}
				res = new SEND_MO_TO_INNER_GATEWAY_RESP(req.getSequnceNum(), ex);
			}
			// res is null when none of the three request types matched.
			if (logger.isDebugEnabled()) logger.debug("[" + remoteHost + "] [" + message.getTypeDescription() + "] [" + (res == null ? "null" : res.getTypeDescription()) + "] [" + (System.currentTimeMillis() - startTime) + "ms]");
			return res;
		} catch (Exception e) {
			// Reached when building a response fails, for example while turning its body into
			// bytes.
			throw new ConnectionException("create response of " + message.getTypeDescription() + " error: " + e.getMessage(), e);
		}
	}
}
