/*
 * Receives mobile-originated messages from an outer gateway through the inherited
 * LampClientAdapter in two ways and passes each one to a MOMessageReceiveHandler. The thread
 * started by init polls: run takes a pooled connection for this host and port, writes a
 * GET_MO_FROM_OUT_GATEWAY_REQ, waits for the matching response in the inherited messageMap, and
 * hands any message it carries to the handler. Because run sets this object as the connection's
 * message handler, receiveRequestMessage answers keep-alive tests and handles messages the gateway
 * pushes in SEND_MO_TO_INNER_GATEWAY_REQ. Both paths update the same counters, which is why stat
 * and the succNum updates are synchronized. dispose interrupts the thread and calls close.
 */
package com.brivavex.ms.server.mo.outer;

import com.brivavex.ms.lamp.LampClientAdapter;
import com.brivavex.ms.lamp.message.ACTIVE_TEST_REQ;
import com.brivavex.ms.lamp.message.ACTIVE_TEST_RESP;
import com.brivavex.ms.lamp.message.GET_MO_FROM_OUT_GATEWAY_REQ;
import com.brivavex.ms.lamp.message.GET_MO_FROM_OUT_GATEWAY_RESP;
import com.brivavex.ms.lamp.message.MessageFactory;
import com.brivavex.ms.lamp.message.SEND_MO_TO_INNER_GATEWAY_REQ;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.message.MessageLogFormatter;
import com.brivavex.ms.server.mo.MOMessageReceiveHandler;
import com.brivavex.ms.server.mo.core.concrete.DefaultReceiverManager;
import com.brivavex.tools.transport.Connection;
import com.brivavex.tools.transport.ConnectionException;
import com.brivavex.tools.transport.RequestMessage;
import com.brivavex.tools.transport.ResponseMessage;
import com.brivavex.tools.transport.SelectorPolicy;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * 接受Outer Gateway的上行信息，然后交到接收处理中心Receiver Manager做处理。
 * @see com.brivavex.ms.server.mo.outer.AbstractReceiver
 *
 */
public class LampAbstractReceiver extends LampClientAdapter implements Runnable {

	protected static Logger logger = Logger.getLogger("server.mo.outer.receiver");
	
	public LampAbstractReceiver() {

	}
	
	protected MOMessageReceiveHandler handler;
	
	/**
	 * Stores the handler and, only when it is a DefaultReceiverManager, also registers this
	 * receiver with it.
	 */
	public void setReceiveHandler(MOMessageReceiveHandler handler) {
		this.handler = handler;
		if( handler instanceof DefaultReceiverManager) {
			((DefaultReceiverManager)handler).addLampAbstractReceiver(this);
		}
	}
	
	protected String m_name = "NO_NAME";
	
	protected Thread m_thread;
	
	/**
	 * Sent in each poll request and also the base of the response wait, 10 s by default.
	 */
	protected long m_timeout = 10000;
	
	/**
	 * Longest wait in milliseconds for run to get a pooled connection.
	 */
	protected long takeoutConnTimeout = 5000;
	
	/**
	 * Extra milliseconds beyond m_timeout that run waits for a poll response, 15 s in total with
	 * the defaults.
	 */
	protected long waitResponseTimeout = 5000;
	
	protected boolean running = false;
	
	protected Date m_createTime = new Date();
	
	/**
	 * Together with m_name, host and port form the identity of the connection that run takes, so
	 * set them before init.
	 */
	protected String host;
	protected int port;
	
	protected int m_totalNum = 0;
	protected int succNum = 0;
	
	/**
	 * Per-hour counts with index 0 as the current hour, shifted by stat in the same way as in
	 * AbstractReceiver.
	 */
	protected int hourNums[] = new int[6];
	protected long lastTime = 0;
	protected Calendar calendar = Calendar.getInstance();
	
	protected String state = "not-init";
	protected boolean outerGatewayWarning = false;


	/**
	 * 返回接收外围Gateway是否接收失败，默认为false
	 * @return
	 */
	public boolean isOuterGatewayWarning() {
		return outerGatewayWarning;
	}
	/**
	 * 返回接收线程的状态
	 * @return
	 */
	public String getState() {
		return state;
	}
	
	/**
	 * 得到接收的Gateway Host地址
	 * @return
	 */
	public String getHost() {
		return host;
	}
	/**
	 * 得到接收的Gateway端口
	 * @return
	 */
	public int getPort() {
		return port;
	}
	
	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}
	
	/**
	 * 得到MOReceiver的名称
	 * @return
	 */
	public String getName() {
		return m_name;
	}
	/**
	 * 得到是否正在运行的标志
	 * @return
	 */
	public boolean isRunning() {
		return running;
	}
	/**
	 * 得到创建时间
	 * @return
	 */
	public Date getCreateTime() {
		return m_createTime;
	}
	/**
	 * 得到接收到的上行短信的总条数
	 * @return
	 */
	public int getTotalNum() {
		return m_totalNum;
	}
	
	/**
	 * 得到传递给上层的短信的条数
	 * @return
	 */
	public int getSuccNum() {
		return succNum;
	}
	
	/**
	 * 得到按小时统计的数值，返回值中0的位置是最近一个小时的数量，1的位置是前面第一个没有统计的小时，...
	 * @return
	 */
	public int[] getHourNums() {
		return hourNums;
	}
	/**
	 * 设置详细统计的小时数
	 * @param n
	 */
	public void setHourNums(int n) {
		this.hourNums = new int[n];
		for( int i = 0; i < n; i++ ) {
			this.hourNums[i] = 0;
		}
	}
	
	public void setTimeout(long timeout) {
		this.m_timeout = timeout;
	}
	
	public void setName(String name) {
		m_name = name;
	}
	
	
	public void init() {
		m_thread = new Thread(this, "Outer-Receiver-" + m_name + "-Thread");
		m_thread.setDaemon(true);
		this.running = true;
		m_thread.start();
	}
	
	public void dispose() {
		if( m_thread != null ) {
			m_thread.interrupt();
		}
		close();
		this.running = false;
	}
	
	/**
	 * Synchronized because both the polling thread and the receiveRequestMessage callback count
	 * messages. For example, with 6 slots, a last hour of 23 and a current hour of 2, h1 becomes
	 * 26, the counts move right by 3, and slots 0..2 are zeroed.
	 */
	protected synchronized void stat() {
		m_totalNum++;
		if( hourNums.length == 0 ) return;
		
		if( lastTime == 0 ) {
			lastTime = System.currentTimeMillis();
			hourNums[0]++;
		}else {
			calendar.setTimeInMillis(System.currentTimeMillis());
			int h1 = calendar.get(Calendar.HOUR_OF_DAY);
			calendar.setTimeInMillis(lastTime);
			int h2 = calendar.get(Calendar.HOUR_OF_DAY);
			
			//看看需要移位
			if( h1 != h2 ) {
				if( h1 < h2 ) {
					h1 += 24;
				}
				for( int i = hourNums.length - 1 - h1 + h2; i >= 0; i-- ) {
					hourNums[i+h1-h2] = hourNums[i];
				}
				for( int i = Math.min(h1 - h2 - 1, hourNums.length - 1); i >= 0; i-- ) {
					hourNums[i] = 0;
				}
			}
			
			hourNums[0]++;
			lastTime = System.currentTimeMillis();
		}
	}

	@Override
	public ResponseMessage receiveRequestMessage(Connection conn,RequestMessage message) throws ConnectionException{
		
		// Keep-alive: the reply carries the request's sequence number.
		if (message instanceof ACTIVE_TEST_REQ) {
			ACTIVE_TEST_REQ req = (ACTIVE_TEST_REQ) message;
			ACTIVE_TEST_RESP res = new ACTIVE_TEST_RESP(req.getSequnceNum());
			return res;
		}else if (message instanceof SEND_MO_TO_INNER_GATEWAY_REQ) {
		
			// Pushed message: it is counted and handled here, and the method then returns null
			// instead of a response.
			SEND_MO_TO_INNER_GATEWAY_REQ req = (SEND_MO_TO_INNER_GATEWAY_REQ) message;
			MOMessage mo = req.getMOMessage();
			
			if( mo != null ) {
				long startTime = System.currentTimeMillis();
				stat();
				mo.setCreateDate(new Date());
				try {
					handler.handle(m_name, mo);
					synchronized (this) { succNum++; }
					
					if( logger.isInfoEnabled() ) {
						logger.info("[handle-mo] [success] [continue] ["+m_name+"]" + " ["+format(mo)+"]" + " ["+(System.currentTimeMillis() - startTime)+"ms]");
					}
				}catch(Exception e) {
					if( logger.isInfoEnabled() ) {
						logger.info("[handle-mo] [exception] [terminate] ["+m_name+"]" + " ["+format(mo)+"]" + " ["+(System.currentTimeMillis() - startTime)+"ms]",e);
					}
				}
			}
		}
		// Also reached for any other request type.
		return null;
	}
	
	/**
	 * 接收 外围Gateway 发送到 终端中心的 上 行短信，并让 MOMessageReceiveHandler 对该上行短信 进行处理
	 */
	public void run() {
		running = true;
		long sleepWhileError = 5000;
		
		try {
			while(!Thread.currentThread().isInterrupted()) {
				long startTime = System.currentTimeMillis();
				
				MOMessage mo = null;
				
				try {
					//取出连接
					Connection conn = null;
					// The connection is chosen by an identity built from name, host and port; a
					// null after takeoutConnTimeout becomes an exception that the backoff below
					// handles.
					conn = selector.takeoutConnection(new SelectorPolicy.IdentitySelectorAndCreatePolicy(m_name + "("
							+ host + ":" + port + ")", host, port), takeoutConnTimeout);
					if (conn == null) {
						throw new Exception("no avaiable connection");
					}
					// Makes this object the connection's handler, which is how
					// receiveRequestMessage gets called for traffic on it.
					conn.setMessageHandler(this);
					
					//创建MessageRequest，等待响应。
					GET_MO_FROM_OUT_GATEWAY_REQ req = new GET_MO_FROM_OUT_GATEWAY_REQ(
							MessageFactory.nextSequnceNum(), m_timeout);
					try {
						conn.writeMessage(req);
					} catch (IOException e) {
						// Closed before rethrowing, so the error path below applies the backoff.
						conn.close();
						throw e;
					}

					
					// The response may already be in messageMap, keyed by the request, before any
					// waiting.
					GET_MO_FROM_OUT_GATEWAY_RESP resp = (GET_MO_FROM_OUT_GATEWAY_RESP) messageMap.remove(req);
						
					if (resp == null) {
						try {
							synchronized (req) {
								// The containsKey check under the request's lock skips the wait
								// when the response was stored after the first lookup; otherwise
								// it waits at most m_timeout + waitResponseTimeout, 15 000 ms by
								// default.
								if (!messageMap.containsKey(req)) req.wait(m_timeout + waitResponseTimeout);
							}
						}catch (InterruptedException e) {
							// Restores the interrupt flag so the loop ends after this round.
							Thread.currentThread().interrupt();
						}
						// Still null here means no response arrived within the wait; that is
						// logged as no-resp and is not treated as an error.
						resp = (GET_MO_FROM_OUT_GATEWAY_RESP) messageMap.remove(req);
						
					}
					
					if (resp != null && resp.getMOMessage() != null) {
						if (logger.isInfoEnabled()) {
							logger.info("[recieve-mo] [success] [continue] ["+m_name+"]"+" [" + format(resp.getMOMessage()) + "]" + " ["+(System.currentTimeMillis() - startTime)+"ms]");
						}
					}else {
						if (logger.isInfoEnabled()) {
							logger.info("[receive-mo] [success] [continue] ["+m_name+"]"+" [no-resp]"+" ["+(System.currentTimeMillis() - startTime)+"ms]");
						}
						
					}
					
								
					//对该上行短信进行处理
					if( null != resp ) {
						
						startTime = System.currentTimeMillis();
						mo = resp.getMOMessage();
						
						if(  mo != null ) {
							// Counted only when a message is present, so empty polls leave the
							// statistics unchanged.
							stat();
							state = "处理上行消息";
							mo.setCreateDate(new Date());
							handler.handle(m_name, mo);
							synchronized (this) { succNum++; }
							
							if( logger.isInfoEnabled() ) {
								logger.info("[handle-mo] [success] [continue] ["+m_name+"]" + " ["+format(mo)+"]" + " ["+(System.currentTimeMillis() - startTime)+"ms]");
							}
							
							// The backoff resets only after a message is handled; empty polls
							// leave it as it was.
							sleepWhileError = 5000L;
						}else {
							if (logger.isInfoEnabled()) {
								logger.info("[receive] [success] [continue] ["+m_name+"]"+" [no-message]"+" ["+(System.currentTimeMillis() - startTime)+"ms]");
							}
						}	
					}	
					
				}catch(Throwable e) {
					// Any failure in the round, from a missing connection to a handler exception,
					// doubles the delay up to a cap of 256 s: 10, 20, 40, 80, 160, then 256.
					this.outerGatewayWarning = true;
					sleepWhileError *= 2;
					
					if( sleepWhileError > 256000 ) {
						sleepWhileError = 256000;
					}
					state = "处理上行错误，睡" + (sleepWhileError/1000) + "秒...";
					try {
						Thread.sleep(sleepWhileError);
					}catch(Exception e1) {
						e1.printStackTrace();
					}
					
					if( logger.isInfoEnabled() ) {
						// mo is null when the failure happened before a message was taken from the
						// response.
						logger.info("[handle-mo] [exception] [terminate] ["+m_name+"]" + " ["+format(mo)+"]" + " ["+(System.currentTimeMillis() - startTime)+"ms]",e);
					}
				}
			}
		
		}catch(Throwable e) {
			this.outerGatewayWarning = true;
			state = "出现未知错误："+e.getMessage()+"，线程停止";
			logger.error("[receive-mo-thread] [unexpect-error-will-stop] [" + m_name + "] [" + Thread.currentThread().getName() + "]", e);
		}finally {
			this.running = false;
			logger.info("[receive-mo-thread] [thread-stop] ["+m_name+"] ["+Thread.currentThread().getName()+"]");
		}
	}
	
	public static String format(MOMessage m) {
		return MessageLogFormatter.format(m);
	}

}
