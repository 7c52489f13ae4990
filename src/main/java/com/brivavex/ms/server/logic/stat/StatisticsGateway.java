/*
 * Collects MT, MO, SMC and subscription-change events into one file-backed persistent queue and
 * hands them out again through getMessage, the call BeepStatGateway makes for each remote request.
 * Setters configure the directory, file count, file size and allowed client IPs. init must then
 * run before any push or pop, since it creates the queue and publishes this object through
 * getInstance. Each successful push or pop increments a per-kind counter, and a full queue only
 * causes a warning.
 */
package com.brivavex.ms.server.logic.stat;

import com.brivavex.ms.exception.InvalidRemoteHostException;
import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.sms.mt.MTSMCMessage;
import com.brivavex.ms.server.logic.smc.event.SmcSendListener;
import com.brivavex.ms.server.logic.subscribe.SubscribeItem;
import com.brivavex.ms.server.logic.subscribe.event.SubscribeStatusChangedEvent;
import com.brivavex.ms.server.logic.subscribe.event.SubscribeStatusChangedListener;
import com.brivavex.ms.server.mo.core.MOMessagePutIntoQueueListener;
import com.brivavex.tools.queue.AdvancedFilePersistentQueue;

import java.io.File;

import org.apache.log4j.Logger;

public class StatisticsGateway implements SubscribeStatusChangedListener,MOMessagePutIntoQueueListener,SmcSendListener,MessageArrivedListener {
	
	protected AdvancedFilePersistentQueue queue = null;
	
	/**
	 * Null means every client is allowed; otherwise each entry is a regular expression tested
	 * against the whole client IP string.
	 */
	protected String[] m_ipAllows = null;
	
	
	public AdvancedFilePersistentQueue getQueue() {
		return queue;
	}
	
	protected String queueRootDir;
	/**
	 * With these defaults the queue spans up to 16 files of 64*1024*1024 = 67108864 bytes each.
	 */
	protected int maxFileNum = 16;
	protected long fileCapacity = 64*1024*1024;
	protected int mtPushNum = 0;
	protected int mtPopNum = 0;
	protected int moPushNum = 0;
	protected int moPopNum = 0;
	protected int siPushNum = 0;
	protected int siPopNum = 0;
	
	/**
	 * getInstance returns null until init has completed.
	 */
	protected static StatisticsGateway self = null;
	
	public static StatisticsGateway getInstance() {
		return self;
	}
	
	protected static Logger logger = Logger.getLogger(StatisticsGateway.class);
	
	public void setMaxFileNum(int n) {
		maxFileNum = n;
	}
	
	//设置单个队列文件的容量
	public void setMaxFileSize(long size) {
		fileCapacity = size;
	}
	
	public void setQueueRootDir(String dir) {
		queueRootDir = dir;
	}
	
	public void setIpAllows(String allows) {
		m_ipAllows = allows.split("[ ,;]+");
	}
	
	public String[] getIpAllowArrs() {
		return m_ipAllows;
	}
	
	public void init() throws Exception {
		File root = new File(queueRootDir);
		if (!root.exists()) {
			if (!root.mkdirs()) {
				throw new Exception("can't create queue root dir [" + queueRootDir + "]");
			}
		}
		// The queue is built only from the values set before this call; changing the settings
		// later does not affect it.
		queue = new AdvancedFilePersistentQueue(root, maxFileNum, fileCapacity);
		
		self = this;
	}
	
	public boolean isIpAllows(String remoteHost) {
		// String.matches must match the entire address, so a pattern of "10\\.0" does not admit
		// 10.0.0.1.
		if (m_ipAllows == null) return true;
		for (int i = 0; i < m_ipAllows.length; i++) {
			if (remoteHost.matches(m_ipAllows[i])) {
				return true;
			}
		}
		return false;
	}

	public void SmcSend(MTSMCMessage smc) {
		// Only non-real SMC messages are queued and counted; real ones are dropped silently.
		if(!smc.isRealSmc()){
			if(!queue.push(smc)){
				logger.warn("[push] [smc] [failed] [queue_is_full] "+format(smc));
			}else{
				mtPushNum++;
			}	
		}
	}
	
	public void mtSend(MTMessage message) {
		if(!queue.push(message)){
			logger.warn("[push] [mt] [failed] [queue_is_full] "+message);
		}else{
			mtPushNum++;
		}
	}


	public void statusChanged(SubscribeStatusChangedEvent e) {
		SubscribeItem si = (SubscribeItem)e.getSource();
		if(!queue.push(si)){
			logger.warn("[push] [si] [failed] [queue_is_full] "+format(si));
		}else{
			siPushNum++;
		}
	}
	
	public void putIntoQueue(String product, MOMessage mo){
		if (mo.isSimulate()) return;
		// Simulated MOs are skipped. Every other MO is marked with OUTER_GATEWAG_FLAG=false before
		// being queued, so the flag travels with the stored copy.
		mo.setProperty("OUTER_GATEWAG_FLAG", "false");
		if(!queue.push(mo)){
			logger.warn("[push] [mo] [failed] [queue_is_full] "+format(mo));
		}else{
			moPushNum++;
		}
	}
	
	public Object getMessage(long timeout,String remoteHost) throws MSException{
		if(!isIpAllows(remoteHost)){
			if(logger.isInfoEnabled()){
				logger.info("[get-message] [failed] [remotehost-invalid] ["+remoteHost+"]");
			}
			// The exception is an MSException, so the caller answers it with ERR 599.
			throw new InvalidRemoteHostException("remoteHost ["+remoteHost+"] is invalid.");
		}
		
		// Returns null when nothing arrives within the timeout, and the caller turns that into an
		// empty-message reply.
		Object message = queue.pop(timeout);
		if(message!=null){
			if(message instanceof MOMessage){
				((MOMessage)message).setProperty("queue.elementnum", ""+queue.elementNum());
				moPopNum++;
			}else if(message instanceof MTSMCMessage){
				((MTSMCMessage)message).setProperty("queue.elementnum", ""+queue.elementNum());
				mtPopNum++;
			}else if(message instanceof SubscribeItem){
				// Subscription items are counted but get no queue.elementnum property.
				siPopNum++;
			}else if(message instanceof MTMessage){
				((MTMessage)message).setProperty("queue.elementnum", ""+queue.elementNum());
				mtPopNum++;
			}

		}
		return message;
	}
	
	/**
	 * These overloads choose the logging text by static type; push callers pass the typed message
	 * directly.
	 */
	public static String format(MOMessage message){
		return message.toString();
	}
	
	public static String format(MTSMCMessage message){
		return message.toString();
	}

	public static String format(SubscribeItem message){
		return message.toString();
	}

	public long getFileCapacity() {
		return fileCapacity;
	}

	public void setFileCapacity(long fileCapacity) {
		this.fileCapacity = fileCapacity;
	}

	public int getMoPopNum() {
		return moPopNum;
	}
	public int getMoPushNum() {
		return moPushNum;
	}

	public int getSiPopNum() {
		return siPopNum;
	}

	public int getSiPushNum() {
		return siPushNum;
	}

	public int getMtPopNum() {
		return mtPopNum;
	}

	public int getMtPushNum() {
		return mtPushNum;
	}	
}
