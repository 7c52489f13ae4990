/*
 * Handles incoming BEEP MSG frames for truncation rules. receiveMSG reads the "method" header. For
 * "add_rule" it deserializes a TruncationRule from the body through parseTruncationRule, and for
 * "remove_rule" it takes the "rule_id" header. Either result goes to the MessageArrivedListener,
 * together with the channel and the peer's IP address. Success is answered with a RPY carrying an
 * "<method>: ok" header, failures with an ERR whose code shows where it failed, and the session is
 * terminated when even that cannot be sent.
 */
package com.brivavex.ms.server.logic.truncation;

import com.brivavex.ms.beep.BeepMsProfile;
import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.exception.UnsupporttedMethodException;
import com.brivavex.ms.util.MyByteArrayOutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.InetSocketAddress;

import org.apache.log4j.Logger;
import org.beepcore.beep.core.BEEPException;
import org.beepcore.beep.core.InputDataStreamAdapter;
import org.beepcore.beep.core.MessageMSG;
import org.beepcore.beep.core.SessionTuningProperties;
import org.beepcore.beep.core.StringOutputDataStream;
import org.beepcore.beep.transport.tcp.TCPSession;

/**
 * vrn:method:"add_rule" body: rule object
 * vrn:method:"remove_rule" vrn:"rule_id":"..."
 *
 */

public class BeepTruncationGateway  extends BeepMsProfile {
	
	protected Logger logger = Logger.getLogger("server.truncation.beep");
	/**
	 * Must be set through setMessageArrivedListener before messages arrive; it is used without a
	 * null check, so a missing listener ends in the 598 error path.
	 */
	protected MessageArrivedListener msgArrivedListener;
	public BeepTruncationGateway() {
	}
	protected String m_version = null;
	public void setVersion(String version) {
		m_version = version;
	}
	public void setMessageArrivedListener(MessageArrivedListener msgArrivedListener) {
		this.msgArrivedListener = msgArrivedListener;
	}
	public void setUri(String uri)  {
		m_uri = uri;
	}
	protected String m_uri = null;
	public String getUri()  {
		return m_uri;
	}
	public SessionTuningProperties getSessionTuningProperties()  {
	  return null;
	}
	
	/* (non-Javadoc)
	 * @see org.beepcore.beep.profile.Profile#receiveMSG(org.beepcore.beep.core.MessageMSG)
	 */
	public void receiveMSG(MessageMSG msg) {
		//读取属性[add_rule, remove_rule] value
		long startTime= System.currentTimeMillis();
		// The cast assumes a TCP transport; the socket is used only to get the peer address that
		// is logged and passed to the listener.
		TCPSession session = (TCPSession)msg.getChannel().getSession();
		
		InetSocketAddress isa = (InetSocketAddress)session.getSocket().getRemoteSocketAddress();
		String remoteHost = isa.getAddress().getHostAddress();

		InputDataStreamAdapter adapter = msg.getDataStream().getInputStream();
		String method = null;
		try {
			// Failure to read this header terminates the whole session instead of sending an ERR,
			// and nothing else in the message is processed.
			method = adapter.getHeaderValue("method");
		} catch (BEEPException e) {
			msg.getChannel().getSession().terminate(e.getMessage());
			logger.warn("get MessageMSG's header[vrn:method] error, close the beep seesion,remote["+remoteHost+"]", e);
			return;
		}
		// A null method falls through to the unsupported branch, which reports "method[null] not
		// support" with code 599.
		if (method != null && method.equals("add_rule")) {
			try {
				TruncationRule rule = parseTruncationRule(adapter);
				// The listener runs before any reply is built, so an MSException it throws becomes
				// ERR 599 and no RPY is sent.
				this.msgArrivedListener.addTruncationRule(msg.getChannel(), rule,remoteHost);
				StringOutputDataStream sods = new StringOutputDataStream("");
				sods.setHeaderValue("add_rule", "ok");
				try {
					sods.setComplete();
					msg.sendRPY(sods);
					if (logger.isDebugEnabled()) {
						logger.debug("["+remoteHost+"] [add_rule] [success] "+rule+" [" + (System.currentTimeMillis() - startTime) + "]");
					}
				} catch (BEEPException e) {
					try {
						// ERR 451 is sent only when the listener already succeeded but the RPY
						// failed, so the rule may already be in effect.
						msg.sendERR(451, "Error sending RPY");
						if (logger.isDebugEnabled()) {
							logger.debug("["+remoteHost+"] [add_rule] [failed-by-sendRPY] "+rule+" [" + (System.currentTimeMillis() - startTime) + "]",e);
						}
					} catch (BEEPException ex) {
						// If the ERR cannot be sent either, the session is terminated; every
						// branch ends this way.
						msg.getChannel().getSession().terminate(ex.getMessage());
						logger.warn("sendERR failed by sendRPY failed, close the beep seesion,remote["+remoteHost+"]", ex);
					}
				}				
			} catch (MSException e) {
				try {
					msg.sendERR(599, MSException.format(e));
					if (logger.isDebugEnabled()) {
						logger.debug("["+remoteHost+"] [add_rule] [failed-by-server] [-] [" + (System.currentTimeMillis() - startTime) + "]",e);
					}
				} catch (BEEPException ex) {
					msg.getChannel().getSession().terminate(ex.getMessage());
					logger.warn("sendERR failed by msgArrivedListener.getMOMessage failed, close the beep seesion,remote["+remoteHost+"]", ex);
				}
			} catch (Exception e) {
				try {
					msg.sendERR(598, e.getMessage());
					if (logger.isDebugEnabled()) {
						logger.debug("["+remoteHost+"] [add_rule] [failed-by-server] [-] [" + (System.currentTimeMillis() - startTime) + "]",e);
					}
				} catch (BEEPException ex) {
					msg.getChannel().getSession().terminate(ex.getMessage());
					logger.warn("sendERR failed by msgArrivedListener.getMOMessage failed, close the beep seesion,remote["+remoteHost+"]", ex);
				}
			}			
		} else if (method != null && method.equals("remove_rule")){
			try {
				// Whatever getHeaderValue returns, null included, is passed on unchecked; a
				// BEEPException here goes to the 598 branch rather than terminating the session.
				String id = adapter.getHeaderValue("rule_id");
				this.msgArrivedListener.removeTruncationRule(msg.getChannel(), id,remoteHost);
				StringOutputDataStream sods = new StringOutputDataStream("");
				sods.setHeaderValue("remove_rule", "ok");
				try {
					sods.setComplete();
					msg.sendRPY(sods);
					if (logger.isDebugEnabled()) {
						logger.debug("["+remoteHost+"] [remove_rule] [success] [rule:"+id+"] [" + (System.currentTimeMillis() - startTime) + "]");
					}
				} catch (BEEPException e) {
					try {
						msg.sendERR(451, "Error sending RPY");
						if (logger.isDebugEnabled()) {
							logger.debug("["+remoteHost+"] [remove_rule] [failed-by-sendRPY] ["+id+"] [" + (System.currentTimeMillis() - startTime) + "]",e);
						}
					} catch (BEEPException ex) {
						msg.getChannel().getSession().terminate(ex.getMessage());
						logger.warn("sendERR failed by sendRPY failed, close the beep seesion,remote["+remoteHost+"]", ex);
					}
				}				
			} catch (MSException e) {
				try {
					msg.sendERR(599, MSException.format(e));
					if (logger.isDebugEnabled()) {
						logger.debug("["+remoteHost+"] [remove_rule] [failed-by-server] [-] [" + (System.currentTimeMillis() - startTime) + "]",e);
					}
				} catch (BEEPException ex) {
					msg.getChannel().getSession().terminate(ex.getMessage());
					logger.warn("sendERR failed by msgArrivedListener.getMOMessage failed, close the beep seesion,remote["+remoteHost+"]", ex);
				}
			} catch (Exception e) {
				try {
					msg.sendERR(598, e.getMessage());
					if (logger.isDebugEnabled()) {
						logger.debug("["+remoteHost+"] [remove_rule] [failed-by-server] [-] [" + (System.currentTimeMillis() - startTime) + "]",e);
					}
				} catch (BEEPException ex) {
					msg.getChannel().getSession().terminate(ex.getMessage());
					logger.warn("sendERR failed by msgArrivedListener.getMOMessage failed, close the beep seesion,remote["+remoteHost+"]", ex);
				}
			}	
		} else {
			// Any method other than the two handled names is rejected with ERR 599, formatted the
			// same way as listener failures.
			UnsupporttedMethodException e = new UnsupporttedMethodException("method["+method+"] not support");
			try {
				msg.sendERR(599, MSException.format(e));
				if (logger.isDebugEnabled()) {
					logger.debug("["+remoteHost+"] [unsupport-method] ["+method+"] [-] [failed] [" + (System.currentTimeMillis() - startTime) + "]");
				}
			} catch (BEEPException ex) {
				msg.getChannel().getSession().terminate(ex.getMessage());
				logger.warn("sendERR failed by unsupport method, close the beep seesion,remote["+remoteHost+"]", ex);
			}			
		}
	}
	
	/**
	 * Both buffers are instance state reused by every parse, which is why parseTruncationRule is
	 * synchronized.
	 */
	protected MyByteArrayOutputStream buffer = new MyByteArrayOutputStream(8192);
	protected byte[] tmpBytes = new byte[1024];

	public synchronized TruncationRule parseTruncationRule(InputDataStreamAdapter adapter) throws Exception {

		// Clearing first keeps bytes from the previous message out of this one.
		buffer.reset();
		int n = 0;
		// Reads the body in chunks of up to 1024 bytes, passing 3000L as the read timeout, and
		// stops as soon as read returns 0 or less.
		while ((n = adapter.read(tmpBytes, 0, tmpBytes.length, 3000L)) > 0) {
			buffer.write(tmpBytes, 0, n);
		}
		
		// Only the first size() bytes of the backing array are read. Class resolution is limited
		// to the names accepted by isRuleClass, and proxy classes are refused, so any other type
		// in the stream aborts with InvalidClassException.
		ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(buffer.getBuffer(), 0, buffer.size())) {
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!isRuleClass(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "class not allowed in truncation rule");
				}
				return super.resolveClass(desc);
			}

			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("proxy class not allowed in truncation rule");
			}
		};
		// A top-level object of another allowed type, such as a String, fails this cast with
		// ClassCastException.
		TruncationRule message = (TruncationRule)input.readObject();
		
		return message;
	}

	/**
	 * Only exact names match: TruncationRule and the types of its serialized fields (String id,
	 * Properties tables with Hashtable as their superclass, HashMap caches holding Pattern
	 * values). Subclasses and any other name are refused.
	 */
	private static boolean isRuleClass(String name) {
		return name.equals(TruncationRule.class.getName())
				|| name.equals("java.lang.String")
				|| name.equals("java.util.Properties")
				|| name.equals("java.util.Hashtable")
				|| name.equals("java.util.HashMap")
				|| name.equals("java.util.regex.Pattern");
	}
}
