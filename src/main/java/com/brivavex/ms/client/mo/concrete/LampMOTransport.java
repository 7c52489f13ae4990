/*
 * Carries MO messages over pooled connections as request and reply: each call takes a connection
 * from the inherited selector, writes a request with a new sequence number, then waits on that
 * request object's monitor until a reply shows up in the inherited messageMap keyed by the
 * request, or a time limit passes. receive first looks in messageMap for a reply already held for
 * the same queue before sending anything. send turns a missing or failed reply into an exception,
 * while receive and queryQueuesInfo return null or an empty map instead. A failed write closes the
 * connection and rethrows.
 */
package com.brivavex.ms.client.mo.concrete;

import com.brivavex.ms.client.mo.MOTransport;
import com.brivavex.ms.lamp.LampClientAdapter;
import com.brivavex.ms.lamp.message.GET_MO_FROM_INNER_GATEWAY_REQ;
import com.brivavex.ms.lamp.message.GET_MO_FROM_INNER_GATEWAY_RESP;
import com.brivavex.ms.lamp.message.MessageFactory;
import com.brivavex.ms.lamp.message.QUERY_MO_FROM_INNER_GATEWAY_REQ;
import com.brivavex.ms.lamp.message.QUERY_MO_FROM_INNER_GATEWAY_RESP;
import com.brivavex.ms.lamp.message.SEND_MO_TO_INNER_GATEWAY_REQ;
import com.brivavex.ms.lamp.message.SEND_MO_TO_INNER_GATEWAY_RESP;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.tools.transport.Connection;
import com.brivavex.tools.transport.SelectorPolicy;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LampMOTransport  extends LampClientAdapter implements MOTransport {

	/**
	 * Milliseconds that send waits for its reply; endTime is derived from the same value.
	 */
	long sendMOTimeout = 5000;
	long takeoutTImeout = 1000;
	/**
	 * Extra milliseconds added to the caller's timeout in receive and queryQueuesInfo, so a 0
	 * timeout still waits 5000 ms by default.
	 */
	long receiveMOTimeout = 5000;
	
	public MOMessage receive(String productid) throws Exception {
		return receive(productid, 0);
	}

	public MOMessage receive(String productid,long timeout) throws Exception {
		// A held reply for this queue is returned with no request sent at all.
		MOMessage mm = getMoMessageFromMap(productid);
		if(mm != null){
			return mm;
		}
		
		if(timeout<0) timeout = 0;
		
		Connection conn = null;
		conn = selector.takeoutConnection(SelectorPolicy.DefaultClientModelPolicy, takeoutTImeout);
		// No connection within takeoutTImeout yields null, not an exception.
		if(conn == null) return null;
		
		long seq = MessageFactory.nextSequnceNum();
		GET_MO_FROM_INNER_GATEWAY_REQ req = new GET_MO_FROM_INNER_GATEWAY_REQ(seq,productid,timeout);

		try {
			conn.writeMessage(req);
		}catch(IOException e){
			conn.close();
			throw e;
		}
		
		// The reply may already be stored before this thread starts waiting, so the map is checked
		// first.
		GET_MO_FROM_INNER_GATEWAY_RESP res = (GET_MO_FROM_INNER_GATEWAY_RESP)messageMap.remove(req);
		if (res == null)
		{
			try
			{
				// The check is repeated under the request's lock so the wait is skipped if the
				// reply was stored after the remove above.
				synchronized (req)
				{
					/** 等待超时时间 */
					if (!messageMap.containsKey(req)) req.wait(timeout+receiveMOTimeout);
				}
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				// The interrupt flag is restored and the code goes on to a last map check.
				Thread.currentThread().interrupt();
			}
			res = (GET_MO_FROM_INNER_GATEWAY_RESP)messageMap.remove(req);
		}
		
		if(res != null){
			return res.getMOMessage();
		}
		return null;
	}

	/**
	 * Iterates over an array snapshot, so the map may change during the loop; the first entry
	 * whose request queue equals queue and whose reply holds an MOMessage is removed, and notify
	 * wakes a thread waiting on that request, whose own remove then finds nothing and returns
	 * null.
	 */
	public MOMessage getMoMessageFromMap(String queue){
		if(messageMap.size()>0){
			Map.Entry[] me = messageMap.entrySet().toArray(new Map.Entry[0]);
			for(int i=0;i<me.length;i++){
				if(me[i].getKey() instanceof GET_MO_FROM_INNER_GATEWAY_REQ
						&&me[i].getValue() instanceof GET_MO_FROM_INNER_GATEWAY_RESP){
					GET_MO_FROM_INNER_GATEWAY_RESP res = (GET_MO_FROM_INNER_GATEWAY_RESP)me[i].getValue();					
					GET_MO_FROM_INNER_GATEWAY_REQ req = (GET_MO_FROM_INNER_GATEWAY_REQ)me[i].getKey();
					if(req != null && res!=null
							&& res.getMOMessage() != null
							&& req.getProductQueueId()!=null
							&& req.getProductQueueId().equals(queue)){
						messageMap.remove(req);
						synchronized(req){
							req.notify();
						}
						return res.getMOMessage();
					}
				}
			}
		}
		return null;
	}

	public Map queryQueuesInfo(String[] productQueueIds, long timeout)throws Exception {
		
		// A zero or negative timeout becomes 5, so the wait is 5005 ms with the default
		// receiveMOTimeout.
		if(timeout <= 0)timeout = 5;
		
		Connection conn = null;
		conn = selector.takeoutConnection(SelectorPolicy.DefaultClientModelPolicy, takeoutTImeout);
		if(conn == null) return new HashMap();
		
		QUERY_MO_FROM_INNER_GATEWAY_REQ req = new QUERY_MO_FROM_INNER_GATEWAY_REQ(MessageFactory.nextSequnceNum(),productQueueIds,timeout);
		
		try {
			conn.writeMessage(req);
		}catch(IOException e){
			conn.close();
			throw e;
		}
		
		try
		{
			synchronized (req)
			{
				/** 等待超时时间 */
				if (!messageMap.containsKey(req)) req.wait(timeout+receiveMOTimeout);
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
		
		QUERY_MO_FROM_INNER_GATEWAY_RESP res = (QUERY_MO_FROM_INNER_GATEWAY_RESP)messageMap.remove(req);
		if(res != null){
			return res.getMap();
		}
		return new HashMap();
	}

	public void send(MOMessage mo) throws Exception {
		Connection conn = null;
		conn = selector.takeoutConnection(SelectorPolicy.DefaultClientModelPolicy, takeoutTImeout);
		// Unlike receive, send reports a missing connection as an exception.
		if(conn == null) throw new Exception("no avaiable connection");
		
		SEND_MO_TO_INNER_GATEWAY_REQ req = new SEND_MO_TO_INNER_GATEWAY_REQ(MessageFactory.nextSequnceNum(),mo);
		
		try {
			conn.writeMessage(req);
		}catch(IOException e){
			conn.close();
			throw e;
		}
		
		// Lets the code tell a real timeout from an early wake-up, such as an interrupt, that left
		// no reply.
		long endTime = System.currentTimeMillis()+sendMOTimeout;
		try{
			synchronized(req){
				if(!messageMap.containsKey(req)) req.wait(sendMOTimeout);
			}
		}catch(InterruptedException ex){
			ex.printStackTrace();
			Thread.currentThread().interrupt();
		}
		
		SEND_MO_TO_INNER_GATEWAY_RESP res = (SEND_MO_TO_INNER_GATEWAY_RESP)messageMap.remove(req);
		if(res != null){
			if(res.getException() != null){
				// The exception carried in the reply is rethrown to the caller.
				throw res.getException();
			}else{
				return ;
			}
		}else{
			if(System.currentTimeMillis()>endTime){
				throw new Exception("timeout ["+sendMOTimeout+"ms] for waiting reply of sending message");
			}else{
				throw new Exception("no reply of sending message");
			}
		}
	}
	public long getSendMOTimeout() {
		return sendMOTimeout;
	}
	public void setSendMOTimeout(long sendMOTimeout) {
		this.sendMOTimeout = sendMOTimeout;
	}

	public long getTakeoutTImeout() {
		return takeoutTImeout;
	}

	public void setTakeoutTImeout(long takeoutTImeout) {
		this.takeoutTImeout = takeoutTImeout;
	}

	public long getReceiveMOTimeout() {
		return receiveMOTimeout;
	}

	public void setReceiveMOTimeout(long receiveMOTimeout) {
		this.receiveMOTimeout = receiveMOTimeout;
	}
}
