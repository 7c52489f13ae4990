/*
 * Contract for fetching one message object, waiting up to a timeout.
 */
package com.brivavex.ms.client.stat;

public interface StatTransport 
{
	public Object getMessage(long timeout) throws Exception;

}
