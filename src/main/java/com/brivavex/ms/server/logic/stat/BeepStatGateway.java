/*
 * Answers BEEP requests whose "method" header is "get_message" by asking a MessageArrivedListener
 * for one message and returning it as a reply. The "timeout" header is passed to the listener as a
 * number. A message the listener returns is Java-serialized into the reply body with header
 * empty-message=false, and a null message gets an empty body with empty-message=true. Failures
 * become ERR replies: 599 for an unsupported method or an MSException, 598 for any other
 * exception, and 451 when the reply cannot be sent. If even the ERR cannot be sent, the session is
 * terminated. setMessageArrivedListener must be called before requests arrive.
 */
package com.brivavex.ms.server.logic.stat;

import com.brivavex.ms.beep.BeepMsProfile;
import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.exception.UnsupporttedMethodException;
import com.brivavex.ms.util.MyByteArrayOutputStream;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;

import org.apache.log4j.Logger;
import org.beepcore.beep.core.BEEPException;
import org.beepcore.beep.core.ByteOutputDataStream;
import org.beepcore.beep.core.InputDataStreamAdapter;
import org.beepcore.beep.core.MessageMSG;
import org.beepcore.beep.core.OutputDataStream;
import org.beepcore.beep.core.SessionTuningProperties;
import org.beepcore.beep.core.StringOutputDataStream;
import org.beepcore.beep.transport.tcp.TCPSession;



public class BeepStatGateway extends BeepMsProfile {
	
	/**
	 * Every debug line has the form [host] [action] [timeout] [result] [message] [elapsed ms].
	 */
	protected Logger logger = Logger.getLogger("server.stat.beep");
	
	protected MessageArrivedListener msgArrivedListener;
	
	protected String m_version = null;
	
	protected String m_uri = null;
	
	public void setVersion(String version) {
		m_version = version;
	}

	public void setMessageArrivedListener(MessageArrivedListener msgArrivedListener) {
		this.msgArrivedListener = msgArrivedListener;
	}
	
	@Override
	public String getUri() {
		return m_uri;
	}
	
	public void setUri(String uri) {
		m_uri = uri;
	}

	@Override
	public SessionTuningProperties getSessionTuningProperties() {
		return null;
	}

	/**
	 * startTime is taken first so the elapsed time in each debug line covers header parsing, the
	 * listener's wait and the reply.
	 */
	public void receiveMSG(MessageMSG msg) {
		long startTime = System.currentTimeMillis();
		// The casts assume a TCP transport; the client IP found here is what the listener checks
		// against its allow list.
		TCPSession session = (TCPSession)msg.getChannel().getSession();
		InetSocketAddress isa = (InetSocketAddress)session.getSocket().getRemoteSocketAddress();
		String remoteHost = isa.getAddress().getHostAddress();
		
		String method = null;
		long timeout = 0;
		String timeoutHeader = null;
		InputDataStreamAdapter adapter = msg.getDataStream().getInputStream();
		try {
			method = adapter.getHeaderValue("method");
			timeoutHeader = adapter.getHeaderValue("timeout");
		} catch (BEEPException e) {
			msg.getChannel().getSession().terminate(e.getMessage());
			logger.warn("get MessageMSG's header[vrn:method] error, close the beep seesion,remote[" + remoteHost + "]",e);
			return;
		}
		
		// The check is case-sensitive, and a missing header (null) is rejected the same way as any
		// other method name.
		if(method==null || method.equals("get_message")==false){			
			UnsupporttedMethodException e = new UnsupporttedMethodException(
					"method["+method+"] not support");
			try{
				msg.sendERR(599,MSException.format(e));
			if(logger.isDebugEnabled()){
				logger.debug("["+remoteHost+"] [unsupport-method] ["+method+"] [-] ["+	
						"failed] ["+(System.currentTimeMillis() - startTime)+"]");
			}
			}catch(BEEPException e1){
				msg.getChannel().getSession().terminate(e1.getMessage());
				logger.warn("sendERR failed by unsupport method, close the beep seesion,remote[" + remoteHost + "]",e1);
			}
			return;
		}
		
		try {
			// A missing or non-numeric timeout header throws NumberFormatException, which falls
			// through to the generic handler and is answered with ERR 598.
			timeout = Long.parseLong(timeoutHeader);
			Object message = msgArrivedListener.getMessage(timeout,remoteHost);
			OutputDataStream ods = null;
			if (message != null) {
				ods = formatMessage(message);
			} else {
				StringOutputDataStream sods = new StringOutputDataStream("");
				sods.setHeaderValue("empty-message","true");
				ods = sods;
			}
		
			try {
				// formatMessage already completes its stream, but the empty-message stream does
				// not, so completion is done here for both.
				ods.setComplete();
				msg.sendRPY(ods);
				if (logger.isDebugEnabled() ) {
					logger.debug("["+remoteHost+"] [get_mo] ["+timeout+"] [success] "+format(message)+" ["+(System.currentTimeMillis() - startTime)+"]");
				}
			} catch (BEEPException e1) {
				// The failed reply is first reported to the peer as ERR 451; the session is closed
				// only if that ERR also fails.
				try{
					msg.sendERR(451, "Error sending RPY");
					if (logger.isDebugEnabled() ) {
						logger.debug("["+remoteHost+"] [get_mo] ["+timeout+"] [failed-by-sendRPY] "+format(message)+" ["+(System.currentTimeMillis() - startTime)+"]",e1);
					}
				}catch(BEEPException e2){
					msg.getChannel().getSession().terminate(e2.getMessage());
					logger.warn("sendERR failed by sendRPY failed, close the beep seesion,remote[" + remoteHost + "]",e2);
				}
			}
		} catch (MSException e) {
			try {
				msg.sendERR(599,MSException.format(e));
				if (logger.isDebugEnabled() ) {
					logger.debug("["+remoteHost+"] [get_mo] ["+timeout+"] [failed-by-server] [-] ["+(System.currentTimeMillis() - startTime)+"]",e);
				}
			} catch (BEEPException e1) {
				msg.getChannel().getSession().terminate(e1.getMessage());
				logger.warn("sendERR failed by msgArrivedListener.getMOMessage failed, close the beep seesion,remote[" + remoteHost + "]",e1);
			}
		} catch (Exception e) {
			try {
				msg.sendERR(598,e.getMessage());
				if (logger.isDebugEnabled() ) {
					logger.debug("["+remoteHost+"] [get_mo] ["+timeout+"] [failed-by-server] [-] ["+(System.currentTimeMillis() - startTime)+"]",e);
				}
			} catch (BEEPException e1) {
				msg.getChannel().getSession().terminate(e1.getMessage());
				logger.warn("sendERR failed by msgArrivedListener.getMOMessage failed, close the beep seesion,remote[" + remoteHost + "]",e1);
			}
		}
	}
	
	/**
	 * This buffer is shared by every call, which is why formatMessage is synchronized: the bytes
	 * are copied out by toByteArray before the lock is released.
	 */
	protected MyByteArrayOutputStream buffer = new MyByteArrayOutputStream(8192);
	protected byte[] tmpBytes = new byte[1024];
	/**
	 * The buffer is reset first so earlier serialized objects are not sent again. A new
	 * ObjectOutputStream is made each time, so every reply carries its own stream header and can
	 * be read on its own. IOException from a non-serializable message is rethrown and becomes ERR
	 * 598 in receiveMSG.
	 */
	public synchronized OutputDataStream formatMessage(Object message) throws Exception{
		buffer.reset();
		try {
			ObjectOutputStream output = new ObjectOutputStream(
					buffer);
			output.writeObject(message);
		} catch (IOException e) {
			throw e;
		}

		ByteOutputDataStream bods = new ByteOutputDataStream(buffer
				.toByteArray());
		bods.setHeaderValue("empty-message","false");
		bods.setComplete();
		return bods;
	}

	/**
	 * Used only for logging, so a null message prints as "null" instead of throwing.
	 */
	public static String format(Object message){
		if (message != null) {
			return message.toString();
		}
		return "null";
	}
}
