/*
 * Passes MT messages to a PersistTimer, created in init with this object as its task factory and
 * the configured persist file, and sends them through the configured MTTransport. send and
 * send(delay) schedule the message on the timer. createTimerTask wraps a scheduled message in a
 * task whose run calls sendDirectly. setTransport and init must both be called before send;
 * sendDirectly needs only the transport. When the server is unavailable, the task reschedules the
 * message after resendWaitTime until a retry counter kept in the message's properties exceeds
 * maxResendTimes.
 */
package com.brivavex.ms.client.mt.concrete;

import com.brivavex.ms.client.mt.MTGateway;
import com.brivavex.ms.client.mt.MTTransport;
import com.brivavex.ms.exception.ServerNotAvailableException;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.MessageLogFormatter;
import com.brivavex.tools.timer.PersistTimer;
import com.brivavex.tools.timer.PersistTimerTask;
import com.brivavex.tools.timer.PersistTimerTaskFactory;

import java.io.File;
import java.io.Serializable;

import org.apache.log4j.Logger;

public class DefaultMTGateway implements MTGateway,PersistTimerTaskFactory{
	
	protected static Logger logger = Logger.getLogger(DefaultMTGateway.class);
	protected MTTransport m_transport = null;
	protected PersistTimer m_timer;
	protected File m_persistFile;
		
	public void setTransport(MTTransport transport){
		m_transport = transport;
	}
	protected boolean m_timerStarted = false;
	protected int maxResendTimes = 3;
	protected long resendWaitTime = 60000L;
	
	public void setPersistFile(String file){
		m_persistFile = new File(file);	
	}
	
	public int getMaxResendTimes() {
		return maxResendTimes;
	}
	public void setMaxResendTimes(int maxResendTimes) {
		this.maxResendTimes = maxResendTimes;
	}
	public long getResendWaitTime() {
		return resendWaitTime;
	}
	public void setResendWaitTime(long resendWaitTime) {
		this.resendWaitTime = resendWaitTime;
	}
	
	public void init() throws Exception{
		m_timer = new PersistTimer(this,true,m_persistFile);
		m_timerStarted = true;
	}
	public void stop() throws Exception{
		m_timer.cancel();
		m_timerStarted = false;
	}
	protected void assertTransportNotNull(){
		if(m_transport == null) throw new IllegalStateException("没有设置传输接口");
	}
	protected void assertTimerStarted(){
		if(m_timerStarted == false) throw new IllegalStateException("Timer还没有启动");
	}
	
	public void send(MTMessage message){
		assertTransportNotNull();
		assertTimerStarted();
		
		m_timer.schedule(message,0);
	}
	/**
	 * A negative delay is raised to 0, so the message is scheduled to run at once.
	 */
	public void send(MTMessage message,long delay){
		assertTransportNotNull();
		assertTimerStarted();
		
		if(delay < 0) delay = 0;
		m_timer.schedule(message,delay);
	}

	/**
	 * Sends at once on the caller's thread without using the timer. The time taken is logged at
	 * debug level on success and at error level on failure, and the exception is rethrown.
	 */
	public void sendDirectly(MTMessage message) throws Exception{

		long time = System.currentTimeMillis();
		try{
			assertTransportNotNull();
			m_transport.send(message);
			if(logger.isDebugEnabled()){
				time = System.currentTimeMillis() - time;
				logger.debug("[send-directly] [ok] ["+time+"ms] " +format(message));
			}
		}catch(Exception e){
			time = System.currentTimeMillis() - time;
			logger.error("[send-directly] [error] ["+time+"ms] "+format(message),e);
			throw e;
		}	
	}
	protected String format(MTMessage message){
		return MessageLogFormatter.format(message);
	}
	
	public class PersistTimerTaskImpl extends PersistTimerTask{
		
		public PersistTimerTaskImpl(MTMessage message){
			super(message);
		}
		public void run(Serializable obj){
			MTMessage message = (MTMessage)obj;
			try{

				sendDirectly(message);
				
			}catch(ServerNotAvailableException e){
		
				// The counter starts at "1" when absent. With maxResendTimes 3, failures at counts
				// 1, 2 and 3 each store the next count and reschedule, and a failure at count 4
				// drops the message, giving four attempts in all.
				String s = message.getProperty("send.times" ,"1");
				int  st = Integer.parseInt(s);
				if(st <= maxResendTimes){
					message.setProperty("send.times",String.valueOf(st+1));
					send(message,resendWaitTime);
					if(logger.isInfoEnabled()){
						logger.info("[send-directly] [try-again] ["+st+"] "+format(message),e);
					}
				}
				
			}catch(Exception e){
				logger.error("[send-directly] [error] [-ms] "+format(message),e);
			}
			
		}	
	}
	/**
	 * Accepts only MTMessage objects; anything else gets an IllegalArgumentException.
	 */
	public PersistTimerTask createTimerTask(Serializable obj) {
		if(obj instanceof MTMessage){
			return new PersistTimerTaskImpl((MTMessage)obj);
		}else{
			throw new IllegalArgumentException("obj not implement MTMessage");
		}
	}

	

}
