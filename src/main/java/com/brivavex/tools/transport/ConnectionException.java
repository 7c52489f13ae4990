/*
 * Checked failure that a message factory or a request handler may raise for a connection.
 */
package com.brivavex.tools.transport;

public class ConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectionException(String message) {
		super(message);
	}

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
