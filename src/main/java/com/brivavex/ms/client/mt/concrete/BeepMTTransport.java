/*
 * Sends MT messages to a gateway over a BEEP channel, as Java-serialized objects with a version
 * header and a "send_mt" method header. send checks that the session and channel are usable and
 * calls connect if they are not. It then serializes the message with formatMessage, sends it with
 * the shared reply listener, and blocks for the next reply. An error reply becomes an MSException.
 * Any other failure also clears channel, so the next send reconnects. The buffer, tmpBytes, reply
 * and connection fields are shared across calls, so send is synchronized. main is a command-line
 * tool that builds one message from its arguments and sends it once.
 */
package com.brivavex.ms.client.mt.concrete;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.beep.BeepReply;
import com.brivavex.ms.client.mt.MTTransport;
import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.exception.MyBeepError;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.MessageLogFormatter;
import com.brivavex.ms.message.sms.mt.MTSMCMessage;
import com.brivavex.ms.message.sms.mt.MTTextMessage;
import com.brivavex.ms.message.sms.mt.MTWapushMessage;
import com.brivavex.ms.util.MyByteArrayOutputStream;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.beepcore.beep.core.BEEPError;
import org.beepcore.beep.core.BEEPException;
import org.beepcore.beep.core.ByteOutputDataStream;
import org.beepcore.beep.core.Channel;
import org.beepcore.beep.core.InputDataStreamAdapter;
import org.beepcore.beep.core.Message;
import org.beepcore.beep.core.OutputDataStream;
import org.beepcore.beep.core.ProfileRegistry;
import org.beepcore.beep.core.Session;
import org.beepcore.beep.transport.tcp.TCPSession;

public class BeepMTTransport  implements MTTransport {
	
	protected String profileUri="beep://brivavex.com/mt";
	protected String host;
	protected int port;
	protected boolean debug = false;
	
	public void setConnectTimeout(int timeout){
		this.connectTimeout = timeout;
	}
	
	public void setDebug(boolean o){
		this.debug = o;
	}
	
	public void setReadTimeout(int timeout){
		this.readTimeout = timeout;
	}
	
	protected String version = "1.0.0";
	
	protected Session session;
	protected Channel channel;
	protected Socket socket;
	
	protected int  connectTimeout = 5000;
	/**
	 * Socket read timeout in milliseconds (3600000 is one hour); connect applies the larger of
	 * this and its own argument.
	 */
	protected int  readTimeout = 3600000;
	
		
	/**
	 * One reply collector serves every send: it is reset before each message and attached to each
	 * new session in connect.
	 */
	protected BeepReply reply = new BeepReply(30000);
	
	public BeepMTTransport() {
		
	}
	
	public void setProfileUri(String uri){
		this.profileUri = uri;
	}
	public void setHost(String host){
		this.host = host;
	}
	public void setPort(int port){
		this.port = port;
	}
	
	
	/**
	 * Closes the session, then the socket if it is still open, and detaches the reply listener.
	 * Close errors are printed, not thrown. The fields are cleared even when session was already
	 * null, so the next send always reconnects.
	 */
	public void close(){
		if(session != null){
			try{
				session.close();
			}catch(Exception e){
				e.printStackTrace();
			}
			try{
				if(socket.isClosed() == false) socket.close();
			}catch(Exception e){}
			session.removeSessionListener(reply);
		}
		session = null;
		channel = null;
		socket = null;
	}
	
	/**
	 * Drops any previous connection the same way close does, except that close errors are logged
	 * when debug is on. It then opens a TCP socket within connectTimeout, creates an initiator
	 * session and starts a channel for profileUri. The reply listener is added only once all of
	 * these steps have succeeded.
	 */
	protected void  connect(long readtimeout) throws Exception{
		if(session != null){
			try{
				session.close();
			}catch(Exception e){
				if(debug){
					log("[close_provious_connection] [error] [" + host + ":" + port + "]", e);
				}else{
					System.err.println("Beep: close previous session error when create newly session.");
					e.printStackTrace();					
				}
			}
			try{
				if(socket.isClosed() == false) socket.close();
			}catch(Exception e){}
			session.removeSessionListener(reply);
		}
		session = null;
		channel = null;
		socket = null;
			
		try{
				ProfileRegistry pr = new ProfileRegistry();
				socket = new Socket();
				socket.connect(new InetSocketAddress(host,port), connectTimeout);
				
				// For example, send calls connect(0), so max(0, 3600000) gives a one-hour read
				// timeout.
				socket.setSoTimeout((int)Math.max(readtimeout,readTimeout));
				
				session = TCPSession.createInitiator(socket, pr);
		} catch(ConnectException e){
				// A refused connection waits one second before rethrowing, so a caller that
				// retries at once still waits at least a second between attempts.
				try {Thread.sleep(1000);} catch(InterruptedException e2 ) {e2.printStackTrace();}
				throw e;
		} catch(Exception e) {
				// The half-open socket is closed. The "" + prefix turns a null message into "null"
				// so indexOf cannot throw. Refused or reset errors get the same one-second pause.
				if(socket != null) try{ socket.close(); }catch(Exception ex){}
				String message = "" + e.getMessage();
				if(message.indexOf("Connection refused")>=0
					|| message.indexOf("Connection reset")>=0 
				){
					try {Thread.sleep(1000);} catch(InterruptedException e2 ) {e2.printStackTrace();}
				}
				throw e;
		} 
		
		try {
			this.channel = this.session.startChannel(this.profileUri);
		} catch(BEEPError e) {
			throw e;
		}
		
		// If startChannel throws, this line is skipped: session stays set and channel stays null,
		// so the next send's check reconnects.
		session.addSessionListener(reply);
		
	}
	
	
	/**
	 * Created lazily by either log method; both log at WARN level.
	 */
	protected static Logger logger = null;
	 
	protected void log(String s){
		if(logger == null) logger = Logger.getLogger(BeepMTTransport.class);
		logger.warn(s);
	}	 
	 
	protected  void  log(String s, Throwable t){
		if(logger == null) logger = Logger.getLogger(BeepMTTransport.class);
		logger.warn(s,t);
	}
	
	

	

	/**
	 * Scratch space for the body of a normal reply. At most 1024 bytes are read and not used.
	 */
	protected byte[] tmpBytes = new byte[1024];

	/**
	 * Opens a connection on demand, sends one message and waits for its reply. It returns normally
	 * only when the reply is not of type 3. On a MSException the channel is kept; on any other
	 * exception it is set to null, so the following call opens a fresh connection.
	 */
	public synchronized void send(MTMessage message) throws Exception{
		
		long startTime = System.currentTimeMillis();
		
		// Any of these conditions forces a reconnect: no channel, no session, a session that is
		// closing, closed, close-pending or aborted, or a TCP session without a socket.
		if(channel == null || session == null || 
				session.getState() == Session.SESSION_STATE_CLOSING ||
				session.getState() == Session.SESSION_STATE_CLOSED ||
				session.getState() == Session.SESSION_STATE_CLOSE_PENDING ||
				session.getState() == Session.SESSION_STATE_ABORTED || 
				((TCPSession)session).getSocket() == null){
			if(debug){
				String errorType  = "";
				if(channel == null) errorType = "channel_is_null";
				else if(session == null) errorType = "session_is_null";
				else if(session.getState() == Session.SESSION_STATE_CLOSING ) errorType = "state_is_SESSION_STATE_CLOSING";
				else if(session.getState() == Session.SESSION_STATE_CLOSED) errorType = "state_is_SESSION_STATE_CLOSED";
				else if(session.getState() == Session.SESSION_STATE_CLOSE_PENDING ) errorType = "state_is_SESSION_STATE_CLOSE_PENDING";
				else if(session.getState() == Session.SESSION_STATE_ABORTED ) errorType = "state_is_SESSION_STATE_ABORTED";
				else if(((TCPSession)session).getSocket() == null ) errorType = "socket_is_null";
				
				log(
					"[need_connect] [" 
					+ errorType+"] ["
					+ host+":"+port + "] "
					+ format(message)
					+ " [cost:"
					+ (System.currentTimeMillis() - startTime)+"]");
			}
			try {
				connect(0);
				if(debug){
					log(
						"[connect] [success] [" 
						+ host+":"+port + "] "
						+ format(message)
						+ " [cost:"
						+ (System.currentTimeMillis() - startTime)+"]");
				}
			} catch(Exception e) {
				
				if(debug){
					log(
						"[connect] [error] [" 
						+ host+":"+port + "] "
						+ format(message)
						+ " [cost:"
						+ (System.currentTimeMillis() - startTime)+"]", e);
				}
				throw e;
			}
		}
		
		// Reached after a successful connect or when the connection was already usable; it guards
		// the send if connect left channel unset.
		if(channel == null) throw new Exception("connect failed.");
		
		// Clears leftover replies so getNextReply returns the reply to this message.
		reply.reset();
		
		OutputDataStream ods = formatMessage(message);
		
		try {
			this.channel.sendMSG(ods ,reply);
		} catch(Exception e) {
			// Clearing channel makes the next send reconnect instead of reusing a failed channel.
			channel = null;
			if(debug){
				log("[sendMSG] [error] [set_channel_to_null] " + format(message)
					+ " [cost:"
					+ (System.currentTimeMillis() - startTime)+"]", e);
			}
			throw e;
		}
		
		try {
			// Blocks until the reply listener hands over the answer to the message just sent.
			Message m = reply.getNextReply();
			// type 3: error reply
			if(m.getMessageType() == 3){
				try{
					
					BEEPError be = MyBeepError.messageToBeepError(m);
					// Error code 599 is turned into an exception by MSException.parser; every
					// other code becomes a plain MSException carrying the error text.
					if(be.getCode() == 599){
						throw MSException.parser(be.getMessage());
					}else{
						throw new MSException(be.getMessage());
					}
				}catch(BEEPException bex){
					// An error reply that cannot be decoded is rethrown as a generic Exception, so
					// the outer handler treats it as a connection failure and clears channel.
					throw new Exception("BeepReply format error.",bex);
				}
			}else{
				//读取返回值
				InputDataStreamAdapter adapter = m.getDataStream().getInputStream();
				adapter.read(tmpBytes,0,tmpBytes.length,3000);
			}
		}catch(MSException e){
			if(debug){
				log("[receiveRLY] [warn] [do_nothing] "+format(message)
						+ " [cost:"
						+ (System.currentTimeMillis() - startTime)+"]", e);
			}
			throw e;
		}catch(Exception e){
			channel = null;
			if(debug){
				log(
					"[receiveRLY] [error] [set_channel_to_null] "+format(message)
					+ " [cost:"
					+ (System.currentTimeMillis() - startTime)+"]", e);
			}
			throw e;
		}
		
		
	}
	
	/**
	 * Reused for every message; formatMessage resets it first, and the synchronized send keeps two
	 * messages from writing into it at the same time.
	 */
	protected MyByteArrayOutputStream buffer = new MyByteArrayOutputStream(8192);
	/**
	 * Serializes the whole message with Java object serialization. It then wraps the written
	 * bytes, from offset 0 to buffer.size(), as a complete BEEP output stream with a version
	 * header and a send_mt method header.
	 */
	protected OutputDataStream formatMessage(MTMessage message) throws IOException {
		buffer.reset();
		try {
			ObjectOutputStream output = new ObjectOutputStream(buffer);
			output.writeObject(message);
	     }catch (IOException e) {
	       
	        throw e;
		}
	
		ByteOutputDataStream bods = new ByteOutputDataStream(buffer.getBuffer(),0,buffer.size());
		bods.setHeaderValue("version", version);
		bods.setHeaderValue("urn:method", "send_mt");
		bods.setComplete();
		return bods;
	}

	/**
	 * Sets log4j to print only ERROR messages to the console. It then parses the options, builds a
	 * single message, sends it through a BeepMTTransport, closes the transport and exits with
	 * status 0.
	 */
	public static void main(String[] args) throws Exception{
		Properties props = new Properties();
		props.setProperty("log4j.rootLogger", "ERROR,A");
		props.setProperty("log4j.appender.A", "org.apache.log4j.ConsoleAppender");
		props.setProperty("log4j.appender.A.layout", "org.apache.log4j.PatternLayout");
		props.setProperty("log4j.appender.A.layout.ConversionPattern", "[%p] %-d{yyyy-MM-dd HH:mm:ss} %m%n");
		PropertyConfigurator.configure(props);
				
		String spid = "cmcc";
		String spCode = "2000";
		String toicp = "";
		String product = "UNKNOWN_PRODUCT";
		String feeCategory = "free";
		String channel = "UNKNOWN_UNKNOWN_UNKNOWN";	
		MSISDN toMobile = null;
		MSISDN feeMobile = null;
		String  url = null;
		String content = null;
		
		String node = null;
		
		String feecode = null;
		String feetype = null;
		int feeprice = 0;
		
		String actiontype = null;
		String actionitem = null;
		
		String linkid = null;
		
		boolean smc = false;
		
		String host = "203.0.113.10";
		int port = 60000;
		String uri = "beep://brivavex.com/mt";
		boolean usingTFW =false;
		
		// Each option that takes a value consumes the next argument. An option given as the last
		// argument, with no value after it, is ignored, as is any argument it does not recognise.
		for(int i=0; i<args.length;i++){
			if(args[i].equals("-spid") && i+1 < args.length){
				spid = args[i+1];
				i++;
			}else if(args[i].equals("-spcode") && i+1 < args.length){
				spCode = args[i+1];
				i++;
			}else if(args[i].equals("-toicp") && i+1 < args.length){
				toicp = args[i+1];
				i++;
			}else if(args[i].equals("-product") && i+1 < args.length){
				product = args[i+1];
				i++;
			}else if(args[i].equals("-fee") && i+1 < args.length){
				feeCategory = args[i+1];
				i++;
			}else if(args[i].equals("-channel") && i+1 < args.length){
				channel = args[i+1];
				i++;
			}else if(args[i].equals("-to") && i+1 < args.length){
				toMobile = new MSISDN(args[i+1]);
				i++;
			}else if(args[i].equals("-from") && i+1 < args.length){
				feeMobile = new MSISDN(args[i+1]);
				i++;
			}else if(args[i].equals("-content") && i+1 < args.length){
				content = args[i+1];
				i++;
			}else if(args[i].equals("-host") && i+1 < args.length){
				host = args[i+1];
				i++;
			}else if(args[i].equals("-port") && i+1 < args.length){
				port = Integer.parseInt(args[i+1]);
				i++;
			}else if(args[i].equals("-uri") && i+1 < args.length){
				uri = args[i+1];
				i++;
			}else if(args[i].equals("-url") && i+1 < args.length){
				url = args[i+1];
				i++;
			}else if(args[i].equals("-node") && i+1 < args.length){
				node = args[i+1];
				i++;
			}else if(args[i].equals("-actiontype") && i+1 < args.length){
				actiontype = args[i+1];
				i++;
			}else if(args[i].equals("-actionitem") && i+1 < args.length){
				actionitem = args[i+1];
				i++;
			}else if(args[i].equals("-feecode") && i+1 < args.length){
				feecode = args[i+1];
				i++;
			}else if(args[i].equals("-linkid") && i+1 < args.length){
				linkid = args[i+1];
				i++;
			}else if(args[i].equals("-feetype") && i+1 < args.length){
				feetype = args[i+1];
				i++;
			}else if(args[i].equals("-smc") && i+1 < args.length){
				// Only the exact text "true" enables this mode; any other value leaves it false.
				smc = args[i+1].equals("true");
				i++;
			}else if(args[i].equals("-feeprice") && i+1 < args.length){
				feeprice = Integer.parseInt(args[i+1]);
				i++;
			}else if(args[i].equals("-tfw")){
				usingTFW = true;
			}else if(args[i].equals("-h")){
				printHelp();
				System.exit(0);
			}
			
		}
		// The process exits with status 0 even when a required argument is missing.
		if(toMobile == null || content == null){
			System.out.println("缺少必须的参数，toMobile或者content，请用-h查询帮助信息。");
			System.exit(0);
		}
		
		// When every character fits ISO-8859-1, turns the argument's characters into ISO-8859-1
		// bytes and decodes those bytes with the platform default charset.
		if(java.nio.charset.Charset.forName("ISO-8859-1").newEncoder().canEncode(content)){
			content = new String(content.getBytes("ISO-8859-1"));
		}
		
		// The charged number defaults to the recipient.
		if(feeMobile == null){
			feeMobile = toMobile;
		}
		
		MTMessage message = null;
		
		// This mode builds the message only from spid, toicp, toMobile (given for both number
		// arguments), product, channel and the content bytes in the platform default charset. The
		// values of url, -fee and -from are not passed.
		if(smc){
			message = new MTSMCMessage(spid,toicp,8,toMobile,toMobile,product,"MONTH",null,content.getBytes(),null,null,channel);
		}else{
			// Giving a url selects a WAP push message; without one a plain text message is built.
			if( url == null){
				 message = new MTTextMessage(spid,
						toicp,
						product,
						feeCategory,
						channel,
						toMobile,
						feeMobile,
						content);
			}else{
				 message = new MTWapushMessage(spid,
						 toicp,
						 toMobile,
						 feeMobile,
						 product,
						 feeCategory,
						 channel,
						 url,
						 content);
			}
		}
		// The optional fields are set only when their options were given, so the message's own
		// defaults stay in place otherwise.
		message.setSpCode(spCode);
		if(linkid != null)message.setLinkId(linkid);
		if(node != null) message.setNode(node);
		
		if(actionitem != null) message.setActionItem(actionitem);
		if(actiontype != null) message.setActionType(actiontype);
		// The price and fee type are applied only together with a fee code; -feeprice and -feetype
		// alone have no effect.
		if(feecode != null){
			message.setFeeCode(feecode);
			message.setFeePrice(feeprice);
			if(feetype != null){
				message.setFeeType(feetype);
			}
		}
		
		MTTransport transport = null;
		
		// The -tfw option always ends in an UnsupportedOperationException before anything is sent.
		if(usingTFW){
			throw new java.lang.UnsupportedOperationException("TFWMTTransport is not supported");
		}else{
			BeepMTTransport beeptransport = new BeepMTTransport();
			beeptransport.setHost(host);
			beeptransport.setPort(port);
			beeptransport.setProfileUri(uri);
			transport = beeptransport;
		}
					
		long startTime = System.currentTimeMillis();
		// A failed send is printed with its stack trace instead of being thrown, and the finally
		// block closes the connection in both cases.
		try{
			transport.send(message);
			System.out.println("[send_succ] "+ format(message) + " ["+(System.currentTimeMillis() - startTime)+"ms]");
		}catch(Exception e){
			System.out.println("[send_failed] "+ format(message) + " ["+(System.currentTimeMillis() - startTime)+"ms]");
			e.printStackTrace(System.out);
		}finally{
			if(usingTFW){
				throw new java.lang.UnsupportedOperationException("TFWMTTransport is not supported");
			}else{
				((BeepMTTransport)transport).close();
			}
		}
		
		System.exit(0);
		
	}
	
	/**
	 * Prints the usage text; called for -h, after which main exits.
	 */
	public static void printHelp(){
		System.out.println("Usage: java -cp . com.brivavex.ms.client.mt.concrete.BeepMTTransport [options]");
		System.out.println("version: 1.0.0");
		System.out.println("author: msdev");
		System.out.println("options:");
		System.out.println("        -spid spid 运营商的标识，可选项，默认为cmcc");
		System.out.println("        -smc smc 是否为话单,可选项,默认为 false");
		System.out.println("        -spcode spcode 运营商的特服号，可选项，默认为2000");
		System.out.println("        -toicp toicp 长号码，可选项，默认为空字符");
		System.out.println("        -product product 产品标识符，可选项，默认为unknown_product");
		System.out.println("        -fee feecategory 产品的计费种类，可选项，默认为dbfee");
		System.out.println("        -channel channel 渠道标识符，可选项，默认为unknown_channel");
		System.out.println("        -from fromMobile 消息计费的手机号码，可选项，默认为toMobile");
		System.out.println("        -to toMobile 消息接收的手机号码，必选项");
		System.out.println("        -url url wappush的链接地址，如果设置此属性，表明是发送wappush消息，必选项");
		System.out.println("        -content content 消息内容，必选项");
		System.out.println("        -host host 下行网关的TCP的地址，可选项，默认为203.0.113.10");
		System.out.println("        -port port 下行网关的TCP端口，可选项，默认为60000");
		System.out.println("        -uri uri Beep Profile的标识符，可选项，默认为beep://brivavex.com/mt");
		System.out.println("        -node node 接入点，可选项，默认为null");
		System.out.println("        -actiontype actiontype 动作类型，可选项，默认为null");
		System.out.println("        -actionitem actionitem 动作条目，可选项，默认为null");
		System.out.println("        -feecode feecode 计费代码，可选项，默认为null");
		System.out.println("        -feetype feetype 计费类型，可选项，默认为null");
		System.out.println("        -feeprice price 价格，可选项，默认为0");
		System.out.println("        -tfw 使用TFW传输协议，默认采用BEEP协议");
	}
	
	/**
	 * Builds the log text for a message with MessageLogFormatter; used by the log lines in send
	 * and by main.
	 */
	public static String format(MTMessage mt){
		return MessageLogFormatter.format(mt);
	}

	
	
}
