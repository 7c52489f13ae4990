package com.brivavex.tools.transport;

/**
 * Configures each connection a selector opens, before its reader starts.
 */
public interface ConnectionCreatedHandler {

	public AbstractMessageFactory getMessageFactory();

	public void connectionCreated(Connection conn);
}
