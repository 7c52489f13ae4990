/*
 * Accepts TCP connections on one background thread and wraps each in a transport Connection that
 * calls back into this adapter for every incoming message. Open connections sit in a shared list,
 * which is pruned as new clients arrive and fully closed by destroy once the server channel is
 * shut.
 */
package com.brivavex.ms.lamp;

import com.brivavex.ms.lamp.message.MessageFactory;
import com.brivavex.tools.transport.Connection;
import com.brivavex.tools.transport.ConnectionException;
import com.brivavex.tools.transport.MessageHandler;
import com.brivavex.tools.transport.RequestMessage;
import com.brivavex.tools.transport.ResponseMessage;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Server side of LAMP: listens on address:port (all addresses when address is not set) and hands
 * each request to receiveRequestMessage; a non-null result is written back. Listening starts in
 * afterPropertiesSet, so subclasses keep their own init().
 */
public class LampServerAdapter implements MessageHandler, InitializingBean, DisposableBean {

	private static final Logger logger = Logger.getLogger(LampServerAdapter.class);

	protected String address;
	protected int port;

	protected ServerSocketChannel serverChannel;
	/**
	 * Guarded by synchronizing on the list itself, because the accept thread adds to it while
	 * destroy closes and clears it.
	 */
	protected List<Connection> connections = new ArrayList<Connection>();

	public void setAddress(String address) {
		this.address = address;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void afterPropertiesSet() throws Exception {
		serverChannel = ServerSocketChannel.open();
		serverChannel.socket().setReuseAddress(true);
		serverChannel.bind(address == null || address.length() == 0 ? new InetSocketAddress(port) : new InetSocketAddress(address, port));
		// A daemon thread, so the listener on its own does not keep the JVM running.
		Thread t = new Thread(this::accept, "Lamp-Server-" + port);
		t.setDaemon(true);
		t.start();
		logger.info("[listen] [" + address + ":" + port + "]");
	}

	protected void accept() {
		while (serverChannel.isOpen()) {
			try {
				SocketChannel channel = serverChannel.accept();
				Connection conn = new Connection(channel, MessageFactory.getInstance());
				conn.setMessageHandler(this);
				synchronized (connections) {
					// Dropping closed connections here keeps the list from growing with every
					// client that has gone away.
					connections.removeIf(Connection::isClosed);
					connections.add(conn);
				}
				// Started only once it is in the list, so destroy can reach every running
				// connection.
				conn.start();
			} catch (IOException e) {
				// Closing the channel in destroy makes the blocked accept throw; that case is not
				// logged, and the loop then ends because the channel is closed.
				if (serverChannel.isOpen()) logger.warn("[accept] [error] " + e);
			}
		}
	}

	public void destroy() throws Exception {
		serverChannel.close();
		synchronized (connections) {
			for (Connection conn : connections) conn.close();
			connections.clear();
		}
	}

	/**
	 * The base adapter answers nothing; subclasses override this to return a response.
	 */
	public ResponseMessage receiveRequestMessage(Connection conn, RequestMessage message) throws ConnectionException {
		return null;
	}

	public void receiveResponseMessage(Connection conn, RequestMessage request, ResponseMessage response) {
	}
}
