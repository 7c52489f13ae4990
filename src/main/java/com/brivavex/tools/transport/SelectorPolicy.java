package com.brivavex.tools.transport;

import java.io.IOException;

/**
 * How DefaultConnectionSelector picks a connection.
 */
public abstract class SelectorPolicy {

	/** The selector's own host:port pool, up to its maximum number of connections. */
	public static final SelectorPolicy DefaultClientModelPolicy = new SelectorPolicy() {
		Connection select(DefaultConnectionSelector selector, long timeout) throws IOException {
			return selector.selectFromPool(timeout);
		}
	};

	abstract Connection select(DefaultConnectionSelector selector, long timeout) throws IOException;

	/** One connection per identity, opened to host:port when there is none open. */
	public static class IdentitySelectorAndCreatePolicy extends SelectorPolicy {

		String identity;
		String host;
		int port;

		public IdentitySelectorAndCreatePolicy(String identity, String host, int port) {
			this.identity = identity;
			this.host = host;
			this.port = port;
		}

		Connection select(DefaultConnectionSelector selector, long timeout) throws IOException {
			return selector.selectByIdentity(identity, host, port, timeout);
		}
	}
}
