/*
 * Checks each outgoing MT message against interception rules that remote BEEP peers register, and
 * forwards matching messages back to those peers. doMTFilter takes a snapshot of the registered
 * clients and asks each live one for a verdict. A clone verdict (2) serialises the message and
 * sends it to that peer on a pool thread, and filtering goes on. A complete verdict (3) also sends
 * it, then throws TruncationException so the message goes no further. The clients list is shared
 * state guarded by this object's monitor, while each client's rule list is replaced as a whole on
 * every change.
 */
package com.brivavex.ms.server.logic.truncation;

import com.brivavex.ms.beep.BeepReply;
import com.brivavex.ms.exception.InvalidRemoteHostException;
import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.exception.MyBeepError;
import com.brivavex.ms.exception.TruncationException;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.MessageLogFormatter;
import com.brivavex.ms.message.sms.mt.MTSMCMessage;
import com.brivavex.ms.message.sms.mt.MTTextMessage;
import com.brivavex.ms.message.sms.mt.MTWapushMessage;
import com.brivavex.ms.server.logic.operator.FeeCode;
import com.brivavex.ms.server.mt.core.MTFilter;
import com.brivavex.ms.util.MyByteArrayOutputStream;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.beepcore.beep.core.BEEPError;
import org.beepcore.beep.core.BEEPException;
import org.beepcore.beep.core.ByteOutputDataStream;
import org.beepcore.beep.core.Channel;
import org.beepcore.beep.core.InputDataStreamAdapter;
import org.beepcore.beep.core.Message;
import org.beepcore.beep.core.OutputDataStream;
import org.beepcore.beep.core.event.ChannelEvent;
import org.beepcore.beep.core.event.ChannelListener;
import org.beepcore.beep.transport.tcp.TCPSession;

/**
 * <p>这个类是用于接收Client端的拦截规则，并且在收到消息的时候通知Client。</p>
 * <p>收到一个消息的时候，可以选择拦截，克隆，不拦。</p>
 * 
 * 
 */
public class TruncationServer implements MessageArrivedListener, ChannelListener, MTFilter{

	protected static Logger logger = Logger.getLogger("server.truncation.gateway");

	/**
	 * A SynchronousQueue holds no backlog, so once 32 threads are busy AbortPolicy throws
	 * RejectedExecutionException at once. doMTFilter catches it and counts it, so the filter never
	 * waits on a slow peer.
	 */
	protected static ThreadPoolExecutor threadPool = new ThreadPoolExecutor(4, 32, 300, TimeUnit.SECONDS, new SynchronousQueue(), new ThreadPoolExecutor.AbortPolicy());//关键是直接丢弃，不要等待

	protected ArrayList<TruncationClient> clients = new ArrayList<TruncationClient>();


	/**
	 * Raised only after the pool has accepted a send task, so rejected sends are not counted.
	 */
	protected long truncactionNum = 0;
	
	public long getTruncactionNum(){
		return truncactionNum;
	}
	
	
	public ThreadPoolExecutor getThreadPool(){
		return threadPool;
	}

	public String getMTFilterName() {
		return "TruncationServer";
	}

	/**
	 * <p>这个是检查过滤器，用于过滤非法的远端主机。</p>
	 * <p>若没有设置，则不受databus限制。</p>
	 * <p>若设置了，则只允许符合要求的databus连接。</p>
	 * <p>ipAllows参数里面是正则表达式，用于描述允许的远端主机地址，多个地址用空格、逗号或分号隔开。</p>
	 */
	protected String[] m_ipAllows = null;
	public void setIpAllows(String allows){
		// Splits on runs of spaces, commas and semicolons. For example "10\\.0\\..*,
		// 192\\.168\\.1\\.5" gives two patterns.
		m_ipAllows = allows.split("[ ,;]+");
	}
	public boolean isIpAllows(String remoteHost){
		
		if(m_ipAllows == null){
			return true;
		}else{
			for(int i = 0; i < m_ipAllows.length; i++){
				if(remoteHost.matches(m_ipAllows[i])) return true;
			}
		}
		return false;
	}
	/**
	 * Works on a copy of the clients, so rule and channel changes during the loop do not affect
	 * it. Verdicts 0 and 1 both move on to the next client, so several peers may clone the same
	 * message before one stops it.
	 */
	public MTMessage doMTFilter(MTMessage message, FeeCode feecode) throws MSException{
		try{
			TruncationClient[] tc = getClients();
			for(int i = 0; i < tc.length; i++){
				if(tc[i].isAlive()) {
					// 0: 没有匹配, 1: 不拦截, 2: 克隆拦截, 3: 彻底拦截
					int r = tc[i].doTruncation(message);
					
					if(r == 2){
						try{
							threadPool.execute(new SendMessageToClient(message, tc[i], false));
							truncactionNum ++;
						}catch(RejectedExecutionException e){
							tc[i].rejectNum ++;
							logger.warn("[SendMessageToClient] [failed-by-rejected-execution] [" + tc[i].remoteHost + "] [克隆拦截] {"+tc[i].rules+"} "+ MessageLogFormatter.format(message), e);							
						}
					}else if(r == 3){
						try{
							threadPool.execute(new SendMessageToClient(message, tc[i], true));
							truncactionNum ++;
						}catch(RejectedExecutionException e){
							tc[i].rejectNum ++;
							logger.warn("[SendMessageToClient] [failed-by-rejected-execution] [" + tc[i].remoteHost + "] [彻底拦截] {"+tc[i].rules+"} "+ MessageLogFormatter.format(message), e);
						}
						// Thrown even when the pool rejected the send, so a complete verdict
						// always stops the message whether or not the peer got a copy.
						throw new TruncationException("message has been complete truncation by client [" + tc[i].remoteHost+"]");
					}
				}else {
					// Removing from the live list under the lock does not upset the loop, which
					// indexes the snapshot.
					synchronized(this){
						clients.remove(tc[i]);
					}
					logger.info("[do-truncation] [" + tc[i].remoteHost + "] [not-alive-and-closed] [success]");
					tc[i].channel = null;
				}
			}
		}catch(MSException e){
			throw e;
		}catch(Exception e){
			logger.warn("[truncation-server] [error] [return-message]", e);
		}
		return message;
	}


	/**
	 * The host is checked before any state changes. A channel that already has a client reuses it.
	 * A new client registers this object on the session so that channelClosed can later drop it.
	 */
	public synchronized void addTruncationRule(Channel channel, TruncationRule rule, String remoteHost) throws MSException{
		if(!isIpAllows(remoteHost)){
			if(logger.isInfoEnabled()) logger.info("[add-rule] [failed] [invalid-remotehost] "+rule+" ["+remoteHost+"]");
			throw new InvalidRemoteHostException("remoteHost ["+remoteHost+"] is invalid.");
		}
		TruncationClient tc = getClient(channel);
		if(tc == null){
			tc = new TruncationClient(channel, remoteHost);
			clients.add(tc);
			channel.getSession().addChannelListener(this);
		}
		tc.addRule(rule);
	}
	/**
	 * An unknown channel or rule id changes nothing.
	 */
	public synchronized void removeTruncationRule(Channel channel, String ruleId, String remoteHost) throws MSException{
		TruncationClient tc = getClient(channel);
		if(tc != null) tc.removeRule(ruleId);
	}


	/**
	 * A client made here starts with no rules, so its doTruncation returns 0 until
	 * addTruncationRule fills it.
	 */
	public synchronized void channelStarted(ChannelEvent event) {

		Channel channel = (Channel)event.getSource();
		TruncationClient tc = getClient(channel);
		if(tc == null){
			TCPSession session = ((TCPSession)channel.getSession());
			InetSocketAddress isa = ((InetSocketAddress)session.getSocket().getRemoteSocketAddress());
			String remoteHost = isa.getAddress().getHostAddress();
			
			tc = new TruncationClient(channel, remoteHost);

			clients.add(tc);
			channel.getSession().addChannelListener(this);
		}
	}

	public synchronized void channelClosed(ChannelEvent event) {

		Channel channel = (Channel)event.getSource();
		TruncationClient tc = getClient(channel);
		
		if(tc != null) {
			clients.remove(tc);
			logger.info("["+tc.remoteHost+"] [channel-closed] [success]");
			// Clearing the channel makes isAlive false for any thread still holding this client
			// from an earlier snapshot.
			tc.channel = null;
		}else{
			logger.info("["+channel+"] [channel-closed] [missing-client]");
		}		

	}

	/**
	 * Compares channels by identity. It takes no lock itself, and within this class it is called
	 * only from synchronized methods.
	 */
	public TruncationClient getClient(Channel channel){
		for(int i = 0; i < clients.size(); i++){
			TruncationClient c = clients.get(i);
			if (c.channel == channel) return c;
		}
		return null;
	}

	public synchronized TruncationClient[] getClients(){
		return clients.toArray(new TruncationClient[0]);
	}

	/**
	 * Forwards one message to one peer and waits for the peer's reply.
	 */
	static class SendMessageToClient implements Runnable{

		MTMessage message;
		
		TruncationClient client;
		boolean completeTruncation;
				
		/**
		 * The counters rise when the task is built, before execute, so a rejected task is counted
		 * here and also in rejectNum.
		 */
		SendMessageToClient(MTMessage message, TruncationClient client, boolean completeTruncation){
			this.message = message;
			this.client = client;
			this.completeTruncation = completeTruncation;
			
			if(completeTruncation) {
				client.truncationNum ++;
			}else{ 
				client.cloneNum ++;
			}
		}
		
		public void run(){
			BeepReply reply = new BeepReply(2000);
			reply.reset();
			try{
				OutputDataStream ods = formatMessage(message, completeTruncation);
				// Holding the client's lock keeps at most one request outstanding per peer, so the
				// reply read below belongs to this message. Other pool threads sending to the same
				// peer wait here.
				synchronized(client){	
					client.channel.sendMSG(ods, reply);
					Message m = reply.getNextReply();
					// 3: ERR 类型的回复
					if (m.getMessageType() == 3) {
						try {
							BEEPError be = MyBeepError.messageToBeepError(m);
							if (be.getCode() == 599) 
								throw MSException.parser(be.getMessage());
							else
								throw new MSException(be.getMessage());
						} catch (BEEPException e) {
							throw new Exception("BeepReply format error.",e);
						}
					} else {
						InputDataStreamAdapter adapter  = m.getDataStream().getInputStream();
						// The reply body is read into this task's buffer and then ignored. Only
						// the fact that a non-error reply arrived matters.
						adapter.read(buffer.getBuffer());
					}	
					logger.info("[SendMessageToClient] [success] [" + client.remoteHost + "] ["+(completeTruncation ? "彻底拦截" : "克隆拦截")+"] {"+client.rules+"} "+ MessageLogFormatter.format(message));
				}
			}catch(Exception e){
				logger.warn("[SendMessageToClient] [failed] [" + client.remoteHost + "] ["+(completeTruncation ? "彻底拦截" : "克隆拦截")+"] {"+client.rules+"} "+ MessageLogFormatter.format(message), e);
				// Any failure, including an error reply, closes the peer's whole session, not just
				// this channel.
				try{ client.channel.getSession().close(); }catch(Exception ex){ ex.printStackTrace(); }
			}
		}

		/**
		 * Belongs to one task. formatMessage fills it and the reply read reuses it.
		 */
		MyByteArrayOutputStream buffer = new MyByteArrayOutputStream(1024);
		
		/**
		 * Java-serialises the message into the buffer and sets the header "truncation" to "true"
		 * or "false". The header tells the peer whether the original was stopped or only cloned.
		 */
		protected OutputDataStream formatMessage(MTMessage message, boolean completeTruncation) throws IOException{
		
			buffer.reset();
			try{				
				ObjectOutputStream output = new ObjectOutputStream(buffer);
				output.writeObject(message);
			}catch (IOException e) {
				throw e;
			} 
			ByteOutputDataStream bods = new ByteOutputDataStream(buffer.getBuffer(), 0, buffer.size());
			bods.setHeaderValue("truncation", ""+completeTruncation);
			bods.setComplete();
			return bods;
		}
		
		
	}

	public static class TruncationClient{

		public Channel channel;
		public String remoteHost;

		/**
		 * Copy-on-write: addRule and removeRule build a new list and swap the volatile reference,
		 * so doTruncation can iterate a stable list without locking.
		 */
		public volatile ArrayList<TruncationRule> rules = new ArrayList<TruncationRule>();

		public long cloneNum = 0;
		public long truncationNum = 0;
		public long rejectNum = 0;
		
		public TruncationClient(Channel c, String rh){
			this.channel = c;
			this.remoteHost = rh;
		}

		/**
		 * A rule whose id already exists replaces the old one at the same index, keeping its place
		 * in the evaluation order. Otherwise it is appended.
		 */
		public void addRule(TruncationRule rule){
			ArrayList<TruncationRule> rules = new ArrayList<TruncationRule>(this.rules);
			for(int i = 0; i < rules.size(); i++){
				TruncationRule r = rules.get(i);
				if(r.getId().equals(rule.getId())){
					rules.set(i, rule);
					this.rules = rules;
					logger.warn("["+this.remoteHost+"] [add-rule] [overwide] [idx:"+i+"/"+rules.size()+"] "+rule+" -> "+r);
					return;
				}
			}
			rules.add(rule);
			this.rules = rules;
			logger.info("["+this.remoteHost+"] [add-rule] [success] [idx:"+(rules.size()-1)+"/"+rules.size()+"] "+rule);
		}
		
		public void removeRule(String id){
			ArrayList<TruncationRule> rules = new ArrayList<TruncationRule>(this.rules);
			for(int i = 0; i < rules.size(); i++){
				TruncationRule r = rules.get(i);
				if(r.getId().equals(id)){
					rules.remove(i);
					this.rules = rules;
					logger.info("["+this.remoteHost+"] [remove-rule] [success] [idx:"+i+"/"+(rules.size()+1)+"] "+r);
					return;
				}
			}
			logger.info("["+this.remoteHost+"] [remove-rule] [noop] [rule_not_exists] ["+id+"]");
			return;
		}

		public boolean isAlive(){
			// 2: 会话处于活动状态
			return (channel != null) && channel.getSession().getState() == 2;
		}


		/**
		 * The first rule with a non-zero verdict decides. An earlier pass rule (1) therefore
		 * shields the message from later truncation rules, and an empty list gives 0.
		 */
		public int doTruncation(MTMessage message){
			ArrayList<TruncationRule> rules = this.rules;

			int r = 0;

			for(int i = 0; i < rules.size(); i++){

				TruncationRule rule = rules.get(i);

				r = doTruncation(message, rule);
				if(r != 0){
					return r;
				}else {
					continue;
				}
			}
			return 0;
		}

		public int doTruncation(MTMessage message, TruncationRule rule){

			// Pass check: every pass field that has a pattern must match in full. A field with no
			// pattern is skipped, so a rule whose pass fields all lack patterns passes every
			// message.
			String[] passFields = rule.getFieldNamesOfPassRule();
			// With no pass fields the rule never passes and goes straight to the truncation check.
			boolean passFlag = passFields.length == 0 ? false : true;
			for(int j = 0; j < passFields.length; j++){
				
				Pattern pattern = rule.getPatternOfPass(passFields[j]);
				boolean b = false;
				if(pattern != null){
					String value = getFieldValue(message, passFields[j]);
					if(value != null) b = pattern.matcher(value).matches();
					if(!b) {
						passFlag = false;
						break;
					}
				}
			}
			if(passFlag) {
				if(logger.isDebugEnabled())  logger.debug("[doTruncation] ["+this.remoteHost+"] [不拦截] ["+ rule+"] "+ MessageLogFormatter.format(message));
				return 1;
			}

			String[] trucFields = rule.getFieldNamesOfTruncationRule();
			// Truncation check is stricter: a field with no pattern or no value fails the rule.
			// For example, fields {MESSAGE_TYPE: "text"} truncate an MTTextMessage but return 0
			// for a wappush.
			boolean trucFlag = trucFields.length == 0 ? false : true;
			for(int j = 0; j < trucFields.length; j++){
				Pattern pattern = rule.getPatternOfTruncation(trucFields[j]);
				boolean b = false;
				if(pattern != null){
					String value = getFieldValue(message, trucFields[j]);
					if(value != null) b = pattern.matcher(value).matches();
					if(!b) {
						trucFlag = false;
						break;
					}
				}else {
					trucFlag = false;
					break;
				}
				
			}
			if(trucFlag) {
				if(rule.isTruncationModel()){
					if(logger.isDebugEnabled())  logger.debug("[doTruncation] ["+this.remoteHost+"] [彻底拦截] ["+ rule+"] "+ MessageLogFormatter.format(message));				
					return 3;
				}else{
					if(logger.isDebugEnabled())  logger.debug("[doTruncation] ["+this.remoteHost+"] [克隆拦截] ["+ rule+"] "+ MessageLogFormatter.format(message));					
					return 2;
				}
			}
			if(logger.isDebugEnabled())  logger.debug("[doTruncation] ["+this.remoteHost+"] [没有匹配] ["+ rule+"] "+ MessageLogFormatter.format(message));						
			return 0;
		}


		/**
		 * Looks up a field in order: MESSAGE_TYPE from the message class, "truncation" from
		 * properties only, any other name from properties, then from a getter found by reflection.
		 * For example, "receiver" tries getReceiver(). A getter returning null yields the string
		 * "null". Any failure, such as no getter or an empty field name, is logged and returns
		 * null, which the rule checks treat as no match.
		 */
		public String getFieldValue(MTMessage message, String field){
			try{
				if(field.equals("MESSAGE_TYPE")){
					if(message instanceof MTTextMessage) return "text";
					if(message instanceof MTWapushMessage) return "wappush";
					if(message instanceof MTSMCMessage) return "smc";
					return "unknown";
				}else if(field.equals("truncation")){
					return message.getProperty("truncation");
				}else{
					String s = message.getProperty(field);
					if(s != null) return s;					
				}
				String methodName = "get" + Character.toUpperCase(field.charAt(0))+ field.substring(1);
				try{
					Method m = message.getClass().getMethod(methodName);
					return ""+m.invoke(message);
				}catch(NoSuchMethodException e){
					throw e;
				}
			}catch(Exception e){
				logger.warn("[get-message-field] [error] [" +field+"]"+ MessageLogFormatter.format(message), e);
				return null;
			}
		}
	}

}
