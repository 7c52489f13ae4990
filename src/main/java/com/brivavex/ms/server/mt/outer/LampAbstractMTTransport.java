/*
 * Sends an MT message as a request over a pooled connection and blocks for the matching reply.
 * send takes a connection for the configured name, host and port, registers this object as its
 * message handler and writes the request. It then looks up the response in the inherited
 * messageMap, waiting on the request object for up to timeout when the response is not there yet.
 * A clean reply clears the warning flag. An exception in the reply, a missing reply, an
 * unavailable connection or a write failure sets the flag and is surfaced as an exception.
 */
package com.brivavex.ms.server.mt.outer;

import com.brivavex.ms.lamp.LampClientAdapter;
import com.brivavex.ms.lamp.message.MessageFactory;
import com.brivavex.ms.lamp.message.SEND_MT_TO_OUT_GATEWAY_REQ;
import com.brivavex.ms.lamp.message.SEND_MT_TO_OUT_GATEWAY_RESP;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.server.mt.MTMessageTransport;
import com.brivavex.tools.transport.Connection;
import com.brivavex.tools.transport.SelectorPolicy;

import java.io.IOException;

import org.apache.log4j.Logger;

public class LampAbstractMTTransport extends LampClientAdapter implements MTMessageTransport {

	protected static Logger logger = Logger.getLogger("server.mt.outer.transport");
	
	/**
	 * Passed both to takeoutConnection and to the reply wait, so one send can spend this value
	 * twice.
	 */
	long timeout = 5000;//默认的超时时间为5000ms

	/**
	 * name, host and port form the connection identity: for example, name "gw", host "h" and port
	 * 9000 give "gw(h:9000)".
	 */
	String name = "";
	String host;
	int port;
	
	protected boolean outerGatewayWarning = false;

	protected static final int MAX_RESENDTIMES = 16;

	protected static final String RESENDTIME_KEY = "RESENDTIME_KEY.times";
	
    
	public void send(MTMessage message) throws Exception {
		long startTime = System.currentTimeMillis();
		int resendTimes = message.getPropertyAsInteger(RESENDTIME_KEY, 0);

		// Only reads the stored count and never increments it here, so only a message arriving
		// with a count of 16 or more is rejected.
		if (resendTimes >= MAX_RESENDTIMES) {
			this.outerGatewayWarning = true;
			Exception e =  new Exception("reach max resend times [" + MAX_RESENDTIMES + "]");
			logger.info("[send_failed] " + message, e);
			throw e;
		}
		
		Connection conn = null;
		conn = selector.takeoutConnection(
				new SelectorPolicy.IdentitySelectorAndCreatePolicy(name+"("+host+":"+port+")", host, port),
				timeout
		);
		
		// A null connection is reported as all connections in use and fails at once, without a
		// retry.
		if(conn==null){
			this.outerGatewayWarning = true;
			logger.warn("[resend_by_all_connection_using] ["+(System.currentTimeMillis()-startTime)+"ms] " + message);
			throw new Exception("no avaiable connection");
		}
        
		// Set before the write, so the handler is in place before any reply can arrive.
		conn.setMessageHandler(this);
		
		SEND_MT_TO_OUT_GATEWAY_REQ req = new SEND_MT_TO_OUT_GATEWAY_REQ(
				MessageFactory.nextSequnceNum(), 
				message
		);

		try{
			conn.writeMessage(req);
		}catch(IOException e){
			this.outerGatewayWarning = true;
			// On a write failure the connection is closed rather than left for reuse.
			conn.close();
			logger.warn("[send_failed] ["+(System.currentTimeMillis()-startTime)+"ms] " + message,e);
			throw e;
		}
		
		// The deadline is fixed right after the write; it is compared at the end to tell a
		// timed-out wait from an earlier wake-up with no reply.
		long endTime = System.currentTimeMillis() + timeout;
		// Fast path: the reply may already be in the map before any waiting starts.
		SEND_MT_TO_OUT_GATEWAY_RESP res = (SEND_MT_TO_OUT_GATEWAY_RESP) messageMap.remove(req);
		if(res==null){
			
			try{
				synchronized(req){
					// Checking again under the req lock skips the wait if the reply arrived after
					// the first lookup; the wait ends early only if another thread notifies req.
					if(!messageMap.containsKey(req)) req.wait(timeout);
				}
			}catch(InterruptedException e){
				logger.warn("[wait_resp_failed] ["+(System.currentTimeMillis()-startTime)+"ms] " + message,e);
				// Restores the interrupt flag and falls through to a final lookup instead of
				// aborting.
				Thread.currentThread().interrupt();
			}
			
			res = (SEND_MT_TO_OUT_GATEWAY_RESP) messageMap.remove(req);
		}
		
		if(res!=null){
			if(res.getException()==null){
				//正常返回
				this.outerGatewayWarning = false;
				if(logger.isInfoEnabled()) logger.info("[send_succ] ["+(System.currentTimeMillis()-startTime)+"ms] " + message);
				return ;
			}else{
				this.outerGatewayWarning = true;
				logger.warn("[get_exception_from_outer] ["+(System.currentTimeMillis()-startTime)+"ms] " + message,res.getException());
				throw res.getException();
			}
		}else{
			this.outerGatewayWarning = true;
			logger.warn("[have_no_resp] ["+(System.currentTimeMillis()-startTime)+"ms] " + message);
			// Example: with timeout 5000, a wake-up after 5001 ms with no reply gives the timeout
			// message; an earlier wake-up gives "no reply".
			if(System.currentTimeMillis()>endTime){
				throw new Exception("timeout ["+timeout+"ms] for waiting reply of sending message");
			}else{
				throw new Exception("no reply of sending message");
			}
		}
	}
	
	public boolean isOuterGatewayWarning() {
		return this.outerGatewayWarning;
	}

	public void clearOuterGatewayWarning() {
		this.outerGatewayWarning = false;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	

	
	
}
