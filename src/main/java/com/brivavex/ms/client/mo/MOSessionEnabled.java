package com.brivavex.ms.client.mo;

/**
 * A ProductService that is given the sender's session before each call.
 */
public interface MOSessionEnabled
{

	void setSession(MOSession session);
}
