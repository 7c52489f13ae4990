package com.brivavex.tools.transport;

/**
 * Receives what arrives on a connection.
 */
public interface MessageHandler {

	/** A non-null result is written back on the same connection. */
	public ResponseMessage receiveRequestMessage(Connection conn, RequestMessage message) throws ConnectionException;

	/** A response, with the request of the same sequence number that was written on conn. */
	public void receiveResponseMessage(Connection conn, RequestMessage request, ResponseMessage response);
}
