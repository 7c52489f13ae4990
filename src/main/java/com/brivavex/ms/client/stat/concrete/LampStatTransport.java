/*
 * Fetches one gateway message over a pooled connection, using the request-to-response map
 * inherited from LampClientAdapter. getMessage first returns any response already stored in
 * messageMap via getMessageFromMap. Otherwise it takes a connection from the selector, sends a
 * GET_MSG_FROM_GATEWAY_REQ and waits on that request object for its response entry.
 * getMessageFromMap notifies any request it drains, so a caller waiting on that request wakes and
 * gets null.
 */
package com.brivavex.ms.client.stat.concrete;

import com.brivavex.ms.client.stat.StatTransport;
import com.brivavex.ms.lamp.LampClientAdapter;
import com.brivavex.ms.lamp.message.GET_MSG_FROM_GATEWAY_REQ;
import com.brivavex.ms.lamp.message.GET_MSG_FROM_GATEWAY_RESP;
import com.brivavex.ms.lamp.message.MessageFactory;
import com.brivavex.tools.transport.Connection;
import com.brivavex.tools.transport.SelectorPolicy;

import java.io.IOException;

public class LampStatTransport extends LampClientAdapter implements StatTransport
{
	/**
	 * Longest wait in ms for the selector to hand out a connection; getMessage returns null if
	 * none comes.
	 */
	long takeoutTimeout = 1000L;
	
	/**
	 * Extra ms added to the caller's timeout while waiting for the response, e.g. 10000 + 5000 =
	 * 15000 ms.
	 */
	long receiveMOTimeout = 5000L;
	
	
	public long getTakeoutTimeout()
	{
		return takeoutTimeout;
	}

	public void setTakeoutTimeout(long takeoutTimeout)
	{
		this.takeoutTimeout = takeoutTimeout;
	}

	String name,host;
	int port;
	
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the host
	 */
	public String getHost() {
		return host;
	}

	/**
	 * @param host the host to set
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @param port the port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}

	public Object getMessage(long timeout) throws Exception
	{
		Object mm = getMessageFromMap();
		if(mm != null) return mm;
		
		Connection conn = null;
		// Connections are looked up by the key name(host:port) built from this object's fields.
		conn = selector.takeoutConnection( 
				new SelectorPolicy.IdentitySelectorAndCreatePolicy(name+"("+host+":"+port+")", host, port), takeoutTimeout
			);
		if(conn == null) return null;
		
		conn.setMessageHandler(this);
		
		GET_MSG_FROM_GATEWAY_REQ req = new GET_MSG_FROM_GATEWAY_REQ(MessageFactory.nextSequnceNum(),timeout);
		try
		{
			conn.writeMessage(req);
		}
		catch(IOException e)
		{
			// A failed write closes the connection before rethrowing.
			conn.close();
			throw e;
		}
		
		GET_MSG_FROM_GATEWAY_RESP res = (GET_MSG_FROM_GATEWAY_RESP)messageMap.remove(req);
		
		//没有收到回复消息，则等待一段时间进行第二次查询
		if(res == null)
		{
			try
			{
				synchronized (req) 
				{
					// Checking containsKey under req's lock skips the wait when the response has
					// already arrived.
					if (!messageMap.containsKey(req)) req.wait(timeout + receiveMOTimeout);
				}
			}
			catch (InterruptedException e) 
			{
				// Restores the interrupt flag and falls through to a final map check.
				Thread.currentThread().interrupt();
			}
			
			res = (GET_MSG_FROM_GATEWAY_RESP)messageMap.remove(req);
		}
		
		if(res != null) 
			return res.getMessage();
		else
			return null;
	}
	
	public Object getMessageFromMap()
	{
		if(messageMap.size() > 0)
		{
			// Copies the keys first so that entries can be removed during the scan.
			Object[] keys = messageMap.keySet().toArray(new Object[0]);
			for(int i = 0; i < keys.length;i++)
			{
				
				if(keys[i] instanceof GET_MSG_FROM_GATEWAY_REQ)
				{
					GET_MSG_FROM_GATEWAY_REQ req = (GET_MSG_FROM_GATEWAY_REQ)keys[i]; 
					if(req == null) continue;
					GET_MSG_FROM_GATEWAY_RESP res = (GET_MSG_FROM_GATEWAY_RESP)messageMap.remove(req);
					// A response whose message is null is removed and dropped, and the scan moves
					// on.
					if(res != null && res.getMessage() != null) 
					{
						synchronized (req) 
						{
							req.notify();
						}
						return res.getMessage();
					}
				}
			}
		}
		
		return null;
	}

	public long getReceiveMOTimeout() {
		return receiveMOTimeout;
	}

	public void setReceiveMOTimeout(long receiveMOTimeout) {
		this.receiveMOTimeout = receiveMOTimeout;
	}
	
	
}
