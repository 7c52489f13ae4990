package com.brivavex.ms.client.mo;

/**
 * Keeps the sessions, one per id.
 */
public interface MOSessionManager
{

	/** Creates the session when there is none for the id. */
	MOSession getSession(String id);

	void removeSession(MOSession session);
}
