package com.brivavex.ms.lamp;

import com.brivavex.ms.lamp.message.MessageFactory;
import com.brivavex.tools.transport.AbstractMessageFactory;
import com.brivavex.tools.transport.Connection;
import com.brivavex.tools.transport.ConnectionCreatedHandler;
import com.brivavex.tools.transport.ConnectionException;
import com.brivavex.tools.transport.DefaultConnectionSelector;
import com.brivavex.tools.transport.MessageHandler;
import com.brivavex.tools.transport.RequestMessage;
import com.brivavex.tools.transport.ResponseMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client side of LAMP. Callers write a request on a connection from the selector and wait() on
 * it; the response is put in messageMap under the request, which is then notified.
 */
public class LampClientAdapter implements MessageHandler, ConnectionCreatedHandler {

	protected DefaultConnectionSelector selector;

	protected Map<RequestMessage, ResponseMessage> messageMap = new ConcurrentHashMap<RequestMessage, ResponseMessage>();

	/** The selector has no pool address: use it with IdentitySelectorAndCreatePolicy, or set another. */
	public LampClientAdapter() {
		selector = new DefaultConnectionSelector(null, 0, 0, 0);
		selector.setConnectionCreatedHandler(this);
	}

	public LampClientAdapter(String host, int port, int minConnectionNum, int maxConnectionNum) throws Exception {
		selector = new DefaultConnectionSelector(host, port, minConnectionNum, maxConnectionNum);
		selector.setConnectionCreatedHandler(this);
		selector.init();
	}

	public void setConnectionSelector(DefaultConnectionSelector selector) {
		this.selector = selector;
	}

	public void close() {
		selector.close();
	}

	public AbstractMessageFactory getMessageFactory() {
		return MessageFactory.getInstance();
	}

	public void connectionCreated(Connection conn) {
		conn.setMessageHandler(this);
	}

	public ResponseMessage receiveRequestMessage(Connection conn, RequestMessage message) throws ConnectionException {
		return null;
	}

	public void receiveResponseMessage(Connection conn, RequestMessage request, ResponseMessage response) {
		messageMap.put(request, response);
		synchronized (request) {
			request.notify();
		}
	}
}
