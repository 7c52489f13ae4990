/*
 * Opens blocking socket connections and hands them out by policy. One way is round-robin over a
 * pool to the fixed host and port, capped at maxConnectionNum. The other is one connection per
 * identity string, to a host and port given with it. Each new connection takes its factory from
 * the connection-created handler, is passed to that handler, then started, so the handler must be
 * set before init or any takeout. The selector's lock guards both collections, and closed
 * connections are dropped or replaced at the next selection.
 */
package com.brivavex.tools.transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Hands out shared connections (many requests may be in flight on one, told apart by sequence
 * number). Each connection it opens is passed to the connection-created handler first.
 */
public class DefaultConnectionSelector {

	private static final Logger logger = Logger.getLogger(DefaultConnectionSelector.class);

	protected String host;
	protected int port;
	protected int minConnectionNum;
	protected int maxConnectionNum;

	protected ConnectionCreatedHandler connectionCreatedHandler;

	protected List<Connection> pool = new ArrayList<Connection>();
	/**
	 * Connections opened by identity. They are not part of the round-robin pool and do not count
	 * against maxConnectionNum.
	 */
	protected Map<String, Connection> identityMap = new HashMap<String, Connection>();
	protected int next = 0;

	public DefaultConnectionSelector(String host, int port, int minConnectionNum, int maxConnectionNum) {
		this.host = host;
		this.port = port;
		this.minConnectionNum = minConnectionNum;
		this.maxConnectionNum = maxConnectionNum;
	}

	public void setConnectionCreatedHandler(ConnectionCreatedHandler handler) {
		this.connectionCreatedHandler = handler;
	}

	/** Opens the minimum number of pool connections; failures are logged. */
	public synchronized void init() {
		// Starts from the current size, so calling init again only tops the pool up to the
		// minimum.
		for (int i = pool.size(); i < minConnectionNum; i++) {
			try {
				pool.add(createConnection(host, port, 5000));
			} catch (IOException e) {
				logger.warn("[init] [connect-failed] [" + host + ":" + port + "] " + e);
			}
		}
	}

	/** Returns null when no connection could be had within timeout ms. */
	public Connection takeoutConnection(SelectorPolicy policy, long timeout) {
		try {
			return policy.select(this, timeout);
		} catch (Exception e) {
			logger.warn("[takeout] [failed] " + e);
			return null;
		}
	}

	synchronized Connection selectFromPool(long timeout) throws IOException {
		// Dead connections leave first, so they neither count toward the cap nor get handed out.
		pool.removeIf(Connection::isClosed);
		// Below the cap every call opens a new connection, so the pool fills to maxConnectionNum
		// before any reuse.
		if (pool.size() < maxConnectionNum) {
			try {
				Connection conn = createConnection(host, port, timeout);
				pool.add(conn);
				return conn;
			} catch (IOException e) {
				// A failed connect propagates only when no other connection exists; otherwise an
				// existing one is reused.
				if (pool.isEmpty()) throw e;
				logger.warn("[takeout] [connect-failed] [" + host + ":" + port + "] " + e);
			}
		}
		if (pool.isEmpty()) return null;
		// Example: with three connections and next at 2, next becomes 0 and the first connection
		// is returned.
		next = (next + 1) % pool.size();
		return pool.get(next);
	}

	synchronized Connection selectByIdentity(String identity, String host, int port, long timeout) throws IOException {
		Connection conn = identityMap.get(identity);
		if (conn == null || conn.isClosed()) {
			conn = createConnection(host, port, timeout);
			identityMap.put(identity, conn);
		}
		return conn;
	}

	protected Connection createConnection(String host, int port, long timeout) throws IOException {
		SocketChannel channel = SocketChannel.open();
		try {
			channel.socket().connect(new InetSocketAddress(host, port), (int) timeout);
		} catch (Exception e) {
			// Closes the unconnected channel so that a failed or timed-out connect does not leave
			// it open.
			channel.close();
			throw e;
		}
		Connection conn = new Connection(channel, connectionCreatedHandler.getMessageFactory());
		connectionCreatedHandler.connectionCreated(conn);
		conn.start();
		return conn;
	}

	public synchronized void close() {
		for (Connection conn : pool) conn.close();
		for (Connection conn : identityMap.values()) conn.close();
		pool.clear();
		identityMap.clear();
	}
}
