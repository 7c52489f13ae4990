/*
 * Serves as a BEEP profile that receives serialized MTMessage objects. It checks the "version"
 * header, deserializes the body through a class-name filter and hands the message to the
 * MessageArrivedListener. It replies "ok" on success, ERR 599 for version, parse and MSException
 * failures, and ERR 598 for other listener errors. When trace is on, it records in-flight
 * requests, error counts per product/spid/node/feecode/action key, and traffic per remote
 * "host:port". Traffic entries are dropped when a channel or session closes.
 */
package com.brivavex.ms.server.mt.inner;

import com.brivavex.ms.beep.BeepMsProfile;
import com.brivavex.ms.exception.IncompatibleVersionException;
import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.exception.MTMessageFormatErrorException;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.MessageLogFormatter;
import com.brivavex.ms.server.mt.MessageArrivedListener;
import com.brivavex.ms.util.MyByteArrayOutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.beepcore.beep.core.BEEPException;
import org.beepcore.beep.core.Channel;
import org.beepcore.beep.core.CloseChannelException;
import org.beepcore.beep.core.InputDataStream;
import org.beepcore.beep.core.InputDataStreamAdapter;
import org.beepcore.beep.core.MessageMSG;
import org.beepcore.beep.core.SessionTuningProperties;
import org.beepcore.beep.core.StartChannelException;
import org.beepcore.beep.core.StringOutputDataStream;
import org.beepcore.beep.core.event.SessionEvent;
import org.beepcore.beep.core.event.SessionListener;
import org.beepcore.beep.core.event.SessionResetEvent;
import org.beepcore.beep.transport.tcp.TCPSession;

public class BeepMTGateway extends BeepMsProfile implements SessionListener{

	protected Logger logger = Logger.getLogger("server.mt.inner.beep");

	protected MessageArrivedListener msgArrivedListener;
	protected String m_version = null;
	protected String m_uri = null;
	
	/**
	 * 记录所有正在运行的任务
	 */
	protected Hashtable<Long,RunningTask> runningTaskMap = new Hashtable<Long,RunningTask>(499);
	/**
	 * 记录某种类型的MTMessage所有Errors
	 */
	protected Hashtable<String,ErrMap> productErrMap = new Hashtable<String,ErrMap>();	
	/**
	 * Keyed by "host:port" of the remote socket. Entries are created lazily by getTraffic and
	 * removed in closeChannel and sessionClosed.
	 */
	protected Hashtable<String,Traffic> hostTraffic = new Hashtable<String,Traffic>();

	
	public Collection<RunningTask> getRunningTasks(){
		// Returns the values of a shallow clone, so callers can iterate while receiving threads
		// keep adding and removing tasks; the RunningTask objects themselves are shared.
		Hashtable<Long,RunningTask> t = (Hashtable)this.runningTaskMap.clone();
		return t.values();
	}
	
	protected Date lastClearTime = new Date();

	public Date getLastClearTime() {
		return lastClearTime;
	}
	
	/**
	 * Hands out the live table, so readers see counts still being added.
	 */
	public Hashtable<String,ErrMap> getProductErrMap(){
		return this.productErrMap;
	}
	
	public void clearErrMap(){
		// The timestamp records when counting restarted, so counts can be read as "since
		// lastClearTime".
		lastClearTime = new Date();
		productErrMap.clear();
	}
	
	public Hashtable<String,Traffic> getHostTrafficMap(){
		return this.hostTraffic;
	}
	
	protected boolean trace = true ;
	public void setVersion(String version){
		m_version = version;
	}
	
	public void setTrace(boolean b){
		trace = b;
	}
	
	public void setMessageArrivedListener(MessageArrivedListener msgArrivedListener){
		this.msgArrivedListener = msgArrivedListener;
	}

	public String getUri() {
		return this.m_uri;
	}
	public void setUri(String uri){
		m_uri = uri;
	}

	public SessionTuningProperties getSessionTuningProperties() {
		return null;
	}

	protected long sequnceId= 0L;
	
	/**
	 * Synchronized so concurrent receiving threads get distinct task keys. Ids start at 0 and
	 * increase by one per traced request.
	 */
	private synchronized long nextSequnceId(){
		return sequnceId++;
	}
	
	
	/**
	 * Key example: product "p", spid "s", node "n", feecode "f", action type "a", item "i" gives
	 * "p.s.n.f.a.i". The unlocked get is the fast path. The second get under the lock stops two
	 * threads from each inserting a fresh ErrMap and losing counts.
	 */
	private ErrMap getErrMap(String product,String spid,String node,String feecode,String actionType,String actionItem){
		String key = product + "." + spid + "." + node + "." + feecode + "." + actionType + "." + actionItem;
		ErrMap em = productErrMap.get(key);
		if(em!=null) return em;
		synchronized(productErrMap){
			em = productErrMap.get(key);
			if(em!=null) return em;
			em = new ErrMap();
			productErrMap.put(key, em);
			return em;
		}
	}
	
	private Traffic getTraffic(String host,int remotePort){
		Traffic t = hostTraffic.get(host+":"+remotePort);
		if(t!=null) return t;
		synchronized(hostTraffic){
			t = hostTraffic.get(host+":"+remotePort);
			if(t!=null) return t;
			t = new Traffic();
			hostTraffic.put(host+":"+remotePort, t);
			return t;
		}
	}


	/**
	 * Compares character by character against m_version; the first differing position decides.
	 * Example: m_version "1.2" with client "1.3" returns true at index 2, and with "1.1" returns
	 * false. If all shared positions are equal, the longer or equal client string passes, so
	 * "1.2.1" is accepted and "1" is rejected. No configured version accepts everything, including
	 * null.
	 */
	public boolean isCompatibleVersion(String version){
		if(m_version == null) return true;
		if(version == null) return false;
		
		char[] ch1 = m_version.toCharArray();
		char[] ch2 = version.toCharArray();
		for(int i=0;i<ch1.length;i++){
			if(i<ch2.length){
				if(ch2[i] > ch1[i]){
					return true;
				}else if(ch2[i] < ch1[i]){
					return false;
				}
			}
		}
		
		return ch2.length >= ch1.length;
	}
	
	protected String[] m_ipAllows = null;
	
	public void setIpAllows(String allows){
		// Splits on runs of spaces, commas or semicolons. Each piece is a regular expression, e.g.
		// "10\\.0\\..*, 127\\.0\\.0\\.1" yields two patterns.
		m_ipAllows = allows.split("[ ,;]+");
	}
	
	/**
	 * With no list set, every host is accepted. Otherwise String.matches needs a pattern to match
	 * the whole address.
	 */
	public boolean isIpAllows(String remoteHost){
		

		if(m_ipAllows == null) return true;
		
		for(int i=0;i<m_ipAllows.length;i++){
			if(remoteHost.matches(m_ipAllows[i])) return true;
		}
				
		return false;		
	}


	/**
	 * Handles one request in order: version header, compatibility check, deserialization, then
	 * delivery to the listener. Each failure branch answers or terminates the session, and when
	 * trace is on it counts an error and a failed traffic hit before leaving. Errors before
	 * parsing are filed under the placeholder Chinese labels, because no message fields are known
	 * yet.
	 */
	public void receiveMSG(MessageMSG msg) {
		long startTime = System.currentTimeMillis();
		String productName = "未知产品";
		TCPSession session = (TCPSession)msg.getChannel().getSession();
		java.net.InetSocketAddress isa = (java.net.InetSocketAddress)session.getSocket().getRemoteSocketAddress();
		String remoteHost = isa.getAddress().getHostAddress();
		int remotePort = isa.getPort();
		
		// Renames the worker thread after the remote host, so the thread stored in RunningTask
		// identifies the caller.
		Thread.currentThread().setName("BeepThread-"+remoteHost);
		
		InputDataStream ids = msg.getDataStream();
		InputDataStreamAdapter adapter = ids.getInputStream();
		
		String version = null;
		try {
			// If the header cannot be read, no reply is sent; the whole session is terminated
			// instead.
			version = adapter.getHeaderValue("version");
		}catch (BEEPException e) {
			//不接受，关闭beep连接
			msg.getChannel().getSession().terminate(e.getMessage());
			logger.warn("get MessageMSG's header[version] error, close the beep seesion,remote["+remoteHost+"]",e);
			if(this.trace){
				ErrMap em = this.getErrMap(productName,"未知运营商","未知接入点","未知计费代码","未知动作类型","未知动作条目");
				em.addErr("MissingVersion");
				Traffic t = this.getTraffic(remoteHost,remotePort);		
				t.add(1,0,System.currentTimeMillis()-startTime);		
			}
			return;
		}

		if (!this.isCompatibleVersion(version)){
			IncompatibleVersionException e = new IncompatibleVersionException("client version["+version+"] must be up to [" + m_version + "]");
			try {
				// Code 599 with MSException.format is the reply used for version, parse and
				// MSException failures.
				msg.sendERR(599,MSException.format(e));
				if (logger.isDebugEnabled()) logger.debug("Incompatible Version of Client [" + remoteHost + "].");
			}catch (BEEPException ex) {
				//不接受，关闭beep连接
				msg.getChannel().getSession().terminate(ex.getMessage());
				logger.warn("sendERR failed by Incompatible Version, close the beep seesion,remote["+remoteHost+"]",ex);
			}		
			if(this.trace){
				ErrMap em = this.getErrMap(productName,"未知运营商","未知接入点","未知计费代码","未知动作类型","未知动作条目");
				em.addErr(e);
				Traffic t = this.getTraffic(remoteHost,remotePort);		
				t.add(1,0,System.currentTimeMillis()-startTime);		
			}

			return;
		}

		MTMessage message = null;
		try {
			// On a parse failure, message stays null, so the delivery block below is skipped.
			message = parseMessage(adapter);
		}catch (Exception e) {
			System.err.println("[MTMessageFormatErrorException]:");
			e.printStackTrace();
			MTMessageFormatErrorException ex = new MTMessageFormatErrorException(e.getClass().getName()+":"+e.getMessage());
			try {
				msg.sendERR(599,MSException.format(ex));
				if (logger.isDebugEnabled()) logger.debug("parse mt message error ["+remoteHost+"].",e);
			}catch (BEEPException exx) {
				//不接受，关闭beep连接
				msg.getChannel().getSession().terminate(e.getMessage());
				logger.warn("sendERR failed cause parseMessage,close session,remote["+remoteHost+"]",exx);
			}
			if(this.trace){
				ErrMap em = this.getErrMap(productName,"未知运营商","未知接入点","未知计费代码","未知动作类型","未知动作条目");
				em.addErr(ex);
				Traffic t = this.getTraffic(remoteHost,remotePort);		
				t.add(1,0,System.currentTimeMillis()-startTime);		
			}
		}
		
		
		if (message != null) {
			if(message.getProduct()!=null){
				productName = message.getProduct();
			}
			//登记此次正在运行的任务
			Long oKey = null;
			// oKey stays null when trace is off, which is why the finally block removes it only
			// under the same flag.
			if(this.trace){
				oKey = nextSequnceId();
				RunningTask rt = new RunningTask(Thread.currentThread(),message,remoteHost,startTime);
				runningTaskMap.put(oKey, rt);
			}
			try {
				// The "ok" reply is sent only after the listener returns normally. An MSException
				// gets a formatted 599, while any other exception gets 598 with its raw message.
				msgArrivedListener.messageArrived(message);
				try {
					msg.sendRPY(new StringOutputDataStream("ok"));
					if (logger.isDebugEnabled()) logger.debug("[" +remoteHost+"] [send-mt] [success] "+format(message)+" ["+(System.currentTimeMillis()-startTime)+"]");
					if(this.trace){
						Traffic t = this.getTraffic(remoteHost,remotePort);		
						// Success counts as one request and one success, e.g. add(1,1,12) for a 12
						// ms request; the failure paths use add(1,0,...).
						t.add(1,1,System.currentTimeMillis()-startTime);		
					}

				}catch (BEEPException e) {
					//不接受，关闭beep连接
					msg.getChannel().getSession().terminate(e.getMessage());
					if (logger.isDebugEnabled()) logger.debug("[" +remoteHost+"] [send-mt] [failed-by-sendRPY] "+format(message)+" ["+(System.currentTimeMillis()-startTime)+"]",e);
					if(this.trace){
						ErrMap em = this.getErrMap(productName,message.getSpid(),message.getNode(),message.getFeeCode(),message.getActionType(),message.getActionItem());
						em.addErr("SendRPY-BEEPException");
						Traffic t = this.getTraffic(remoteHost,remotePort);		
						t.add(1,0,System.currentTimeMillis()-startTime);		
					}
				}						
			}catch (MSException e) {
				try {
					msg.sendERR(599,MSException.format(e));
					if (logger.isDebugEnabled()) logger.debug("[" +remoteHost+"] [send-mt] [failed-by-client] "+format(message)+" ["+(System.currentTimeMillis()-startTime)+"]",e);
				}catch (BEEPException exx) {
					//不接受，关闭beep连接
					msg.getChannel().getSession().terminate(e.getMessage());
					logger.warn("sendERR failed cause msgArrivedListener.messageArrived,close session,remote["+remoteHost+"]",exx);
				}
				if(this.trace){
					ErrMap em = this.getErrMap(productName,message.getSpid(),message.getNode(),message.getFeeCode(),message.getActionType(),message.getActionItem());
					em.addErr(e);
					Traffic t = this.getTraffic(remoteHost,remotePort);		
					t.add(1,0,System.currentTimeMillis()-startTime);		
				}
			}catch (Exception e){
				try {
					msg.sendERR(598,e.getMessage());
					if (logger.isDebugEnabled()) logger.debug("[" +remoteHost+"] [send-mt] [failed-by-client] "+format(message)+" ["+(System.currentTimeMillis()-startTime)+"]",e);
				}catch (BEEPException exx) {
					//不接受，关闭beep连接
					msg.getChannel().getSession().terminate(e.getMessage());
					logger.warn("sendERR failed cause msgArrivedListener.messageArrived,close session,remote["+remoteHost+"]",exx);
				}
				if(this.trace){
					ErrMap em = this.getErrMap(productName,message.getSpid(),message.getNode(),message.getFeeCode(),message.getActionType(),message.getActionItem());
					em.addErr("Unknown-Error");
					Traffic t = this.getTraffic(remoteHost,remotePort);		
					t.add(1,0,System.currentTimeMillis()-startTime);		
				}
			}finally {
				// Removal in finally keeps runningTaskMap from holding tasks whose reply path
				// threw or failed.
				if(this.trace)this.runningTaskMap.remove(oKey);
			}
		}
	}

	/**
	 * Each thread keeps one 8192-byte buffer and a 1024-byte read array, reused for every message
	 * it parses; parseMessage resets the buffer first, so no bytes leak between requests.
	 */
	protected ThreadLocal bufferLocal = new ThreadLocal(){
		protected synchronized Object initialValue() {
			return new MyByteArrayOutputStream(8192);
		}
	};
	
	protected ThreadLocal tmpBytesLocal = new ThreadLocal(){
		protected synchronized Object initialValue() {
			return new byte[1024];
		}
	};

	/**
	 * Reads in chunks of up to 1024 bytes, passing 3000 as the read timeout, and stops at the
	 * first read returning 0 or less. It then deserializes only the first buffer.size() bytes and
	 * casts the single top-level object to MTMessage.
	 */
	public MTMessage parseMessage(InputDataStreamAdapter adapter) throws Exception {
		MyByteArrayOutputStream buffer = (MyByteArrayOutputStream)bufferLocal.get();
		byte[] tmpBytes = (byte[])tmpBytesLocal.get();
		
		buffer.reset();

		int n = 0;
		do {
			n = adapter.read(tmpBytes, 0, tmpBytes.length, 3000);
			if (n > 0) {
				buffer.write(tmpBytes,0,n);
			}else{
				break;
			}
		} while (true);
		
		ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(buffer.getBuffer(),0,buffer.size())){
			// Each class named in the stream is checked before loading; a rejected name aborts
			// deserialization with InvalidClassException, which receiveMSG reports as a format
			// error.
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if(!isAcceptedClass(desc.getName())){
					throw new InvalidClassException(desc.getName(), "class not accepted for MTMessage");
				}
				return super.resolveClass(desc);
			}
		};

		MTMessage message = (MTMessage)input.readObject();
		return message;
	}
	
	/**
	 * Strips array dimensions first. "[Ljava.lang.String;" becomes "java.lang.String" and passes,
	 * while primitive arrays such as "[I" are accepted directly. Plain names pass only with a
	 * "java." or "com.brivavex." prefix, so "org.example.Foo" is rejected.
	 */
	private static boolean isAcceptedClass(String name){
		int i = 0;
		while(i < name.length() && name.charAt(i) == '['){
			i++;
		}
		if(i > 0){
			if(i < name.length() && name.charAt(i) == 'L' && name.endsWith(";")){
				name = name.substring(i + 1, name.length() - 1);
			}else{
				return true;
			}
		}
		return name.startsWith("java.") || name.startsWith("com.brivavex.");
	}
	
	
	public static String format(MTMessage message){
		return MessageLogFormatter.format(message);
	}
	

	/**
	 * 运行列表结果
	 *
	 */
	public static class RunningTask{
		public Thread thread;
		public MTMessage message;
		public String remoteHost;
		/**
		 * Holds the request start time from System.currentTimeMillis, not a duration; elapsed time
		 * is now minus this value.
		 */
		public long runningTime;
		public RunningTask(Thread t,MTMessage m,String remoteHost,long time){
			this.thread = t;
			this.message = m;
			this.remoteHost = remoteHost;
			this.runningTime = time;
		}
	}
	/**
	 * 错误表
	 *
	 */
	public static class ErrMap{
		/**
		 * Counts occurrences per label, either an exception's short name or a fixed string such as
		 * "MissingVersion".
		 */
		public HashMap<String,Integer> map = new HashMap<String,Integer>();
		/**
		 * Synchronized because several receiving threads can share one ErrMap through the same
		 * key. The first error stores 1 and later ones add one.
		 */
		public synchronized void addErr(MSException err){
			String s = err.getShortName();
			Integer k = (Integer)map.get(s);
			if(k==null){
				map.put(s, new Integer(1));
			}else{
				map.put(s, new Integer(k.intValue()+1));
			}
		}
		public synchronized void addErr(String err){
			String s = err;
			Integer k = (Integer)map.get(s);
			if(k==null){
				map.put(s, new Integer(1));
			}else{
				map.put(s, new Integer(k.intValue()+1));
			}
		}
	}
	/**
	 * 流量表
	 *
	 */
	public static class Traffic{
		/**
		 * totalNum counts every traced request from this host:port, and succNum only those
		 * answered with "ok".
		 */
		public int totalNum=0;
		public int succNum=0;
		/**
		 * Sum of elapsed milliseconds over all requests; average cost is costTime / totalNum, e.g.
		 * 300 / 3 = 100 ms.
		 */
		public long costTime = 0;
		public Date createTime = new Date();
		public Traffic(){

		}
		/**
		 * Synchronized so concurrent requests from the same host:port do not lose increments.
		 */
		public synchronized void add(int tn,int sn,long ct){
			this.totalNum += tn;
			this.succNum += sn;
			this.costTime += ct;

		}
	}

	public void startChannel(Channel channel, String encoding, String data) throws StartChannelException {
		super.startChannel(channel, encoding, data);
		// Registering as session listener is what lets sessionClosed drop the traffic entry when
		// the session ends.
		channel.getSession().addSessionListener(this);		
	}

	public void closeChannel(Channel channel) throws CloseChannelException {
		super.closeChannel(channel);
		// Rebuilds the same "host:port" key that getTraffic used, so that entry is discarded when
		// the channel closes.
		TCPSession session = (TCPSession)channel.getSession();
		java.net.InetSocketAddress isa = (java.net.InetSocketAddress)session.getSocket().getRemoteSocketAddress();
		String remoteHost = isa.getAddress().getHostAddress();
		int remotePort = isa.getPort();
		
		hostTraffic.remove(remoteHost+":"+remotePort);		
	}

	public void greetingReceived(SessionEvent event) {
	}

	public void sessionClosed(SessionEvent event) {
		// Only TCP sessions carry a socket address to rebuild the traffic key; other sources are
		// ignored.
		if(event.getSource() instanceof TCPSession){
			TCPSession session = (TCPSession)event.getSource();
			java.net.InetSocketAddress isa = (java.net.InetSocketAddress)session.getSocket().getRemoteSocketAddress();
			String remoteHost = isa.getAddress().getHostAddress();
			int remotePort = isa.getPort();
			
			hostTraffic.remove(remoteHost+":"+remotePort);
		}
		
	}

	public void sessionReset(SessionResetEvent event) {

	}

}
