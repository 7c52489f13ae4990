/*
 * Serves one BEEP profile that answers incoming MSG frames for three operations picked by the
 * "method" header: "send_mo" deserializes an MOMessage from the body and passes it to the
 * listener, "get_mo" asks the listener for a message and returns it serialized, and "query_info"
 * returns queue information as "key=value;" text. A "version" header is checked against the
 * configured minimum before any dispatch. Failures are answered with ERR 599 (formatted
 * MSException), 598 (any other exception's message) or 451 (the reply could not be sent), and the
 * session is terminated when even the ERR cannot be sent. The listener and version must be set
 * before messages arrive, and one byte buffer is shared by the synchronized serialization helpers.
 */
package com.brivavex.ms.server.mo.inner;

import com.brivavex.ms.beep.BeepMsProfile;
import com.brivavex.ms.exception.IncompatibleVersionException;
import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.exception.UnsupporttedMethodException;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.message.MessageLogFormatter;
import com.brivavex.ms.server.mo.MessageArrivedListener;
import com.brivavex.ms.util.MyByteArrayOutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.beepcore.beep.core.BEEPException;
import org.beepcore.beep.core.ByteOutputDataStream;
import org.beepcore.beep.core.InputDataStreamAdapter;
import org.beepcore.beep.core.MessageMSG;
import org.beepcore.beep.core.OutputDataStream;
import org.beepcore.beep.core.SessionTuningProperties;
import org.beepcore.beep.core.StringOutputDataStream;
import org.beepcore.beep.transport.tcp.TCPSession;

public class BeepMOGateway extends BeepMsProfile {

	
	protected Logger logger = Logger.getLogger("server.mo.inner.beep");
	
	/**
	 * Receives parsed send_mo messages and serves the get_mo and query_info lookups; receiveMSG
	 * calls it without a null check.
	 */
	protected MessageArrivedListener msgArrivedListener;
	
	/**
	 * Minimum client version compared by isCompatibleVersion; left null, every client is accepted.
	 */
	protected String m_version = null; 
	
	/**
	 * Profile URI handed back through getUri.
	 */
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
	 * Compares the client version with the configured one character by character.
	 * A missing configured version accepts every client.
	 * @param version the client version
	 * @return whether the client version is accepted
	 */
	public boolean isCompatibleVersion(String version) {
		if(m_version == null) return true;
		if(version == null) return false;
		char [] ch1 = m_version.toCharArray();
		char [] ch2 = version.toCharArray();
		// The comparison is by character code, not by number: with "1.2" configured, client "1.3"
		// is accepted at index 2 ('3' > '2'), while client "1.10" is rejected there ('1' < '2').
		for(int  i=0; i<ch1.length; i++) {
			if(i < ch2.length) {
				if(ch2[i] > ch1[i]) {
					return true;
				} else if(ch2[i] < ch1[i]) {
					return false;
				} 
			}
		}
		// Reached only when every shared position is equal, so the longer or equal string wins:
		// "1.2.1" against "1.2" is accepted, "1" against "1.2" is rejected.
		return ch2.length >= ch1.length;
	}	
	
	public void receiveMSG(MessageMSG msg) {
		// Start time feeds the elapsed milliseconds appended to each debug log line.
		long startTime = System.currentTimeMillis();
		// The cast expects a TCP session, because the remote address is read from its socket for
		// logging and for the listener calls.
		TCPSession session = (TCPSession) msg.getChannel().getSession();
		InetSocketAddress isa = (InetSocketAddress) session.getSocket().getRemoteSocketAddress();
		String remoteHost = isa.getAddress().getHostAddress();
		InputDataStreamAdapter adapter = msg.getDataStream().getInputStream();
		String method = null;
		String version = null;
		try {
			method = adapter.getHeaderValue("method");
			version = adapter.getHeaderValue("version");
		}catch(BEEPException e) {
			// A header read failure ends the whole session instead of answering this one message.
			msg.getChannel().getSession().terminate(e.getMessage());
			logger.warn("get MessageMSG's header[vrn:method] error, close the beep seesion,remote["+remoteHost+"]",e);
			return;
		}

		// The version gate runs before method dispatch, so an incompatible client gets ERR 599
		// whatever method it asked for.
		if(!isCompatibleVersion(version)) {
			IncompatibleVersionException e = new IncompatibleVersionException("client version["+version+"] must be up to ["+m_version+"]");
			try {
				msg.sendERR(599, MSException.format(e));
				if(logger.isDebugEnabled()) logger.debug("Incompatible Version of Client ["+remoteHost+"].");
			}catch(BEEPException ex) {
				msg.getChannel().getSession().terminate(ex.getMessage());			
				logger.warn("sendERR failed by Incompatible Version, close the beep seesion,remote["+remoteHost+"]",e);
			}
			return;
		}
		
		if(method != null && method.equals("send_mo")) {
			
			MOMessage message = null;
			try {
				// Any parse failure leaves message null, so the block at the message != null check
				// is skipped and only the ERR is sent.
				message = parseMoMessage(adapter);
			}catch(MSException e) {
				try {
					msg.sendERR(599, MSException.format(e));
					if(logger.isDebugEnabled()) logger.debug("parse mo message failed, remote["+remoteHost+"]",e);
				}catch(BEEPException ex) {
					msg.getChannel().getSession().terminate(ex.getMessage());
					logger.warn("the reason for call sendERR",e);					
					logger.warn("sendERR failed by parse mo message failed, close the beep seesion,remote["+remoteHost+"]",e);
				}		
			}catch(Exception e) {
				try {
					msg.sendERR(598, e.getMessage());
					if(logger.isDebugEnabled()) logger.debug("parse mo message failed, remote["+remoteHost+"]",e);
				}catch(BEEPException ex) {
					msg.getChannel().getSession().terminate(ex.getMessage());
					logger.warn("the reason for call sendERR",e);					
					logger.warn("sendERR failed by parse mo message failed, close the beep seesion,remote["+remoteHost+"]",e);
				}
			}
			if(message != null) {
				try {
					// The listener runs before the reply, so "ok" is sent only after it returns
					// normally; an MSException from it becomes ERR 599 and any other exception
					// becomes ERR 598.
					msgArrivedListener.sendMOMessage(message, remoteHost);			
					try {
						msg.sendRPY(new StringOutputDataStream("ok"));			
						if(logger.isDebugEnabled()) logger.debug("["+remoteHost+"] [simulate-mo] [success] "+format(message) + " ["+(System.currentTimeMillis()-startTime)+"]");
					}catch(BEEPException e) {
						// Unlike get_mo and query_info, a failed reply here ends the session
						// without trying an ERR first.
						msg.getChannel().getSession().terminate(e.getMessage());
						if(logger.isDebugEnabled()) logger.debug("["+remoteHost+"] [send-mo] [failed-by-sendRPY] "+format(message) + " ["+(System.currentTimeMillis()-startTime)+"]",e);
					}
				}catch(MSException e) {
					try {
						msg.sendERR(599, MSException.format(e));
						if(logger.isDebugEnabled()) logger.debug("["+remoteHost+"] [simulate-mo] [failed] "+format(message) + " ["+(System.currentTimeMillis()-startTime)+"]",e);
					}catch(BEEPException ex) {
						msg.getChannel().getSession().terminate(ex.getMessage());
						logger.warn("the reason for call sendERR",e);					
						logger.warn("sendERR failed by simulate mo failed, close the beep seesion,remote["+remoteHost+"]",ex);
					}					
				}catch(Exception e) {
					try {
						msg.sendERR(598, e.getMessage());
						if(logger.isDebugEnabled()) logger.debug("["+remoteHost+"] [simulate-mo] [failed] "+format(message) + " ["+(System.currentTimeMillis()-startTime)+"]",e);
					}catch(BEEPException ex) {
						msg.getChannel().getSession().terminate(ex.getMessage());
						logger.warn("the reason for call sendERR",e);					
						logger.warn("sendERR failed by simulate mo failed, close the beep seesion,remote["+remoteHost+"]",ex);
					}					
				}
			}
		}else if(method != null && method.equals("get_mo")) {
			String product = null;
			String timeoutHeader = null;
			long timeout = 0L;
			try {
				product = adapter.getHeaderValue("product");
				timeoutHeader = adapter.getHeaderValue("timeout");
			}catch(BEEPException e) {
				msg.getChannel().getSession().terminate(e.getMessage());
				logger.warn("get get_mo MSG's header[product,timeout] error, close the beep seesion,remote["+remoteHost+"]",e);
				return;
			}
			
			try {
				// A missing or non-numeric timeout header makes parseLong throw
				// NumberFormatException, which the generic catch answers with ERR 598.
				timeout = Long.parseLong(timeoutHeader);
				MOMessage message = msgArrivedListener.getMOMessage(product,timeout,remoteHost);
				
				OutputDataStream ods = null;
				// A null result still gets a reply: an empty body tagged empty-message=true, while
				// formatMoMessage tags a real message false, so the client can tell the two apart.
				if(message != null) {
					ods = formatMoMessage(message);
				} else {
					StringOutputDataStream sods = new StringOutputDataStream("");
					sods.setHeaderValue("empty-message","true");
					ods = sods;					
				}
				try{
					// Marks the stream finished before sending; the formatMoMessage branch has
					// already been completed, so here it mainly matters for the empty reply.
					ods.setComplete();
					msg.sendRPY(ods);
					if(logger.isDebugEnabled()) logger.debug("["+remoteHost+"] [get_mo] ["+product+"] ["+timeout+"] [success] "+format(message) + " ["+(System.currentTimeMillis()-startTime)+"]");
				}catch(BEEPException e) {
					try {
						// A failed reply is first answered with ERR 451; the session is terminated
						// only if that ERR also fails.
						msg.sendERR(451, "Error sending RPY");
						if(logger.isDebugEnabled()) logger.debug("["+remoteHost+"] [get_mo] ["+product+"] ["+timeout+"] [failed-by-sendRPY] "+format(message) + " ["+(System.currentTimeMillis()-startTime)+"]",e);
					}catch(BEEPException ex) {
						logger.warn("the reason for call sendERR",e);					
						msg.getChannel().getSession().terminate(ex.getMessage());
						logger.warn("sendERR failed by sendRPY failed, close the beep seesion,remote["+remoteHost+"]",ex);
					}					
				}
			}catch(MSException e) {
				try {
					msg.sendERR(599, MSException.format(e));
					if(logger.isDebugEnabled()) logger.debug("["+remoteHost+"] [get_mo] ["+product+"] ["+timeout+"] [failed-by-server] "+format(null) + " ["+(System.currentTimeMillis()-startTime)+"]",e);
				}catch(BEEPException ex) {
					msg.getChannel().getSession().terminate(ex.getMessage());
					logger.warn("the reason for call sendERR",e);					
					logger.warn("sendERR failed by msgArrivedListener.getMOMessage failed, close the beep seesion,remote["+remoteHost+"]",ex);
				}					
			}catch(Exception e) {
				try {
					msg.sendERR(598, e.getMessage());
					if(logger.isDebugEnabled()) logger.debug("["+remoteHost+"] [get_mo] ["+product+"] ["+timeout+"] [failed-by-server] "+format(null) + " ["+(System.currentTimeMillis()-startTime)+"]",e);
				}catch(BEEPException ex) {
					msg.getChannel().getSession().terminate(ex.getMessage());
					logger.warn("the reason for call sendERR",e);					
					logger.warn("sendERR failed by msgArrivedListener.getMOMessage failed, close the beep seesion,remote["+remoteHost+"]",ex);
				}					
			}			
			
		}else if(method != null && method.equals("query_info")) {
			String products = null;
			String timeoutHeader = null;
			long timeout = 0L;
			try {
				products = adapter.getHeaderValue("products");
				timeoutHeader = adapter.getHeaderValue("timeout");
			}catch(BEEPException e) {
				msg.getChannel().getSession().terminate(e.getMessage());
				logger.warn("get query_info MSG's header[products,timeout] error, close the beep seesion,remote["+remoteHost+"]",e);
				return;
			}
			String[] productIds = null;
			if(products != null) {
				// "p1,p2" gives ["p1","p2"]; an absent header gives an empty array rather than
				// null, so the listener always receives an array.
				productIds = products.split(",");
			} else {
				productIds = new String[0];
			}
			
			try {
				timeout = Long.parseLong(timeoutHeader);
				Map map = msgArrivedListener.queryQueuesInfo(productIds,timeout,remoteHost);				
				// The reply body is plain text built from the returned map, with no headers set on
				// it.
				OutputDataStream ods = formatMap(map);
				try{					
					msg.sendRPY(ods);
					if(logger.isDebugEnabled()) logger.debug("["+remoteHost+"] [query_info] ["+products+"] ["+timeout+"] [success] ["+(System.currentTimeMillis()-startTime)+"]");
				}catch(BEEPException e) {
					try {
						msg.sendERR(451, "Error sending RPY");
						if(logger.isDebugEnabled()) logger.debug("["+remoteHost+"] [query_info] ["+products+"] ["+timeout+"] [failed-by-sendRPY] ["+(System.currentTimeMillis()-startTime)+"]",e);
					}catch(BEEPException ex) {
						logger.warn("the reason for call sendERR",e);					
						logger.warn("sendERR failed by sendRPY failed, close the beep seesion,remote["+remoteHost+"]",ex);
						msg.getChannel().getSession().terminate(ex.getMessage());
					}					
				}
			}catch(MSException e) {
				try {
					msg.sendERR(599, MSException.format(e));
					if(logger.isDebugEnabled()) logger.debug("["+remoteHost+"] [query_info] ["+products+"] ["+timeout+"] [failed-by-server] ["+(System.currentTimeMillis()-startTime)+"]",e);
				}catch(BEEPException ex) {
					logger.warn("the reason for call sendERR",e);					
					logger.warn("sendERR failed by msgArrivedListener.queryQueuesInfo failed, close the beep seesion,remote["+remoteHost+"]",ex);
					msg.getChannel().getSession().terminate(ex.getMessage());
				}					
			}catch(Exception e) {
				try {
					msg.sendERR(598, e.getMessage());
					if(logger.isDebugEnabled()) logger.debug("["+remoteHost+"] [query_info] ["+products+"] ["+timeout+"] [failed-by-server] ["+(System.currentTimeMillis()-startTime)+"]",e);
				}catch(BEEPException ex) {
					logger.warn("the reason for call sendERR",e);					
					logger.warn("sendERR failed by msgArrivedListener.queryQueuesInfo failed, close the beep seesion,remote["+remoteHost+"]",ex);
					msg.getChannel().getSession().terminate(ex.getMessage());
				}					
			}			
			
		}else {
			// Also taken when the method header is absent, so a null method is reported as
			// "method[null] not support" with ERR 599.
			UnsupporttedMethodException e = new UnsupporttedMethodException("method["+method+"] not support");
			try {
				msg.sendERR(599, MSException.format(e));
				if(logger.isDebugEnabled()) logger.debug("["+remoteHost+"] [unsupport-method] ["+method+"] [-] [failed] ["+(System.currentTimeMillis()-startTime)+"]");				
			}catch(BEEPException ex) {
				msg.getChannel().getSession().terminate(ex.getMessage());			
				logger.warn("sendERR failed by unsupport method, close the beep seesion,remote["+remoteHost+"]",ex);
			}
		}
	}
	
	/**
	 * Shared scratch buffer for parseMoMessage and formatMoMessage; both reset it first and are
	 * synchronized on this gateway so concurrent messages cannot interleave their bytes.
	 */
	protected MyByteArrayOutputStream buffer = new MyByteArrayOutputStream(8192);
	/**
	 * Chunk array the message body is copied through before reaching the buffer.
	 */
	protected byte [] tmpBytes = new byte[1024];

	private synchronized MOMessage parseMoMessage(InputDataStreamAdapter adapter) throws Exception{
		buffer.reset();
		int n = 0;
		// Collects the whole body into the buffer; the loop stops once read returns zero or a
		// negative count.
		while( (n = adapter.read(tmpBytes,0,tmpBytes.length,3000L) ) > 0) {
			buffer.write(tmpBytes,0,n);
		}
		// Only the first size() bytes of the backing array are valid, so the stream is bounded by
		// size rather than the array length.
		ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(buffer.getBuffer(),0,buffer.size()));
		// Deserialization accepts only classes in java.* and com.brivavex.* packages and their
		// subpackages; "!*" rejects every other class before it is instantiated.
		input.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.**;com.brivavex.**;!*"));
		// A body holding a different type throws ClassCastException here, which the caller answers
		// with ERR 598.
		MOMessage message = (MOMessage) input.readObject();
		return message;
	}
	
	/**
	 * Writes each entry as "key=value;" in the map's iteration order, e.g. {p1=3, p2=0} becomes
	 * "p1=3;p2=0;", and an empty map gives an empty body; a null map throws and becomes ERR 598 in
	 * the caller.
	 */
	private synchronized OutputDataStream formatMap(Map map) throws Exception {
		Iterator it = map.keySet().iterator();
		StringBuffer sb = new StringBuffer();
		while(it.hasNext()) {
			Object k = it.next();
			sb.append(k+"="+map.get(k)+";");
		}
		StringOutputDataStream sods = new StringOutputDataStream(sb.toString());
		return sods;
	}
	
	/**
	 * Serializes the message with Java serialization into the shared buffer and wraps the bytes as
	 * a completed BEEP stream tagged empty-message=false.
	 */
	private synchronized OutputDataStream formatMoMessage(MOMessage message) throws Exception{
		buffer.reset();
		ObjectOutputStream output = null;
		try {
			output = new ObjectOutputStream(buffer);
			output.writeObject(message);
		}catch(IOException e) {
			throw e;
		}
		// The byte array is taken after writeObject returns, so it holds the stream header plus
		// the full object graph.
		ByteOutputDataStream bods = new ByteOutputDataStream(buffer.toByteArray());
		bods.setHeaderValue("empty-message","false");
		bods.setComplete();
		return bods;
	}
	
	/**
	 * Used only to build log text; receiveMSG also passes null on failure paths where no message
	 * exists.
	 */
	public static String format(MOMessage message) {
		return MessageLogFormatter.format(message);
	}
}
