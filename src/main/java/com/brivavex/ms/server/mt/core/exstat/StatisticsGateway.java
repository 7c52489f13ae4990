/*
 * Collects sent MT messages, received MO messages, delivery reports and subscribe items into a
 * file-persistent priority queue and hands them out one at a time through getMessage. Each arrival
 * method pushes at its own priority and falls back to a bounded in-memory queue when the disk
 * queue refuses the push. getMessage drains that memory queue first, then the disk queue, and
 * serves only hosts that match the configured allow patterns. init must run before any arrival or
 * fetch, since it creates both queues and publishes the instance returned by getInstance; push and
 * pop counters are updated under the object's lock.
 */
package com.brivavex.ms.server.mt.core.exstat;

import com.brivavex.ms.exception.InvalidRemoteHostException;
import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.MTReport;
import com.brivavex.ms.server.logic.stat.MessageArrivedListener;
import com.brivavex.ms.server.logic.subscribe.SubscribeItem;
import com.brivavex.tools.cache.Cacheable;
import com.brivavex.tools.queue.DefaultQueue;
import com.brivavex.tools.queue.PriorityFilePersistentQueue;

import java.io.File;

import org.apache.log4j.Logger;

public class StatisticsGateway implements MessageArrivedListener
{
	protected PriorityFilePersistentQueue messageQueue;
	
	protected DefaultQueue memqueue;

	private int maxPriority = 12;

	/**
	 * 内存队列的最大容量。
	 */
	protected int maxQueueSize = 8192;

	private int mtReportPriority = 2;

	/**
	 * Regex patterns for allowed client IPs; null, the state before setIpAllows is called, lets
	 * every host through.
	 */
	protected String[] m_ipAllows = null;

	protected String queueRootDir;

	protected int maxFileNum = 16;

	protected long fileCapacity = 64 * 1024 * 1024; // 每个文件64M

	protected int mtPushNum = 0;
	
	protected int mtPopNum = 0;
	
	protected int moPushNum = 0;
	
	protected int moPopNum = 0;
	
	protected int mrPushNum = 0;
	
	protected int mrPopNum = 0;
	
	protected int subPushNum = 0;
	
	private static StatisticsGateway m_self ;

	public void setMaxQueueSize(int n)
	{
		this.maxQueueSize = n;
	}

	public int getMaxPriority()
	{
		return maxPriority;
	}

	public int getMTReportPriority()
	{
		return this.mtReportPriority;
	}

	public PriorityFilePersistentQueue getQueue()
	{
		return messageQueue;
	}
	
	public DefaultQueue getMemQueue(){
		return memqueue;
	}

	protected static Logger logger = Logger.getLogger(StatisticsGateway.class);

	public void setMaxFileNum(int n)
	{
		maxFileNum = n;
	}

	public void setMaxFileSize(long size)
	{
		fileCapacity = size;
	}

	public void setQueueRootDir(String dir)
	{
		queueRootDir = dir;
	}

	public void setIpAllows(String allows)
	{
		// Splits on runs of spaces, commas and semicolons, and each piece is later used as a regex
		// matched against the whole address, so in "10.1.*" each dot matches any character; a
		// leading separator yields an empty first pattern that matches no address.
		m_ipAllows = allows.split("[ ,;]+");
	}

	public String[] getIpAllowArrs()
	{
		return m_ipAllows;
	}

	public void init() throws Exception
	{
		File root = new File(queueRootDir);
		if (!root.exists()) {
			// A missing root that cannot be created stops startup rather than leaving the queue
			// without a directory.
			if (!root.mkdirs()) throw new Exception("can't create queue root dir [" + queueRootDir + "]");
		}

		messageQueue = new PriorityFilePersistentQueue(maxPriority, root, maxFileNum, fileCapacity);
		memqueue = new DefaultQueue(this.maxQueueSize);
		// getInstance returns null until this line has run.
		m_self = this;
	}
	
	public static StatisticsGateway getInstance(){
		return m_self;
	}

	public boolean isIpAllows(String remoteHost)
	{
		if (m_ipAllows == null) return true;
		for (int i = 0; i < m_ipAllows.length; i++) {
			if (remoteHost.matches(m_ipAllows[i])) return true;
		}
		return false;
	}
	
	public static class CacheItem implements Cacheable{

		public int getSize()
		{
			return 1;
		}
	}

	public void subscribeItemArrived(SubscribeItem si)
	{
		// Subscribe items use the fixed priority 2, and the counter counts them whichever queue
		// takes them.
		if (!this.messageQueue.push(si, 2)) {
			memqueue.push(si);
			synchronized (this) { this.subPushNum ++; }
			logger.warn("[push] [mo] [put-to-memqueue] [disckqueue_is_full] " + si);

		}else{
			synchronized (this) { this.subPushNum ++; }
		}
	}
	
	public void messageSent(MTMessage message)
	{
		int p = message.getPriority();
		// Clamps to the range mtReportPriority..maxPriority, 2..12 by default, so a priority of 15
		// becomes 12 and 0 becomes 2.
		if (p < mtReportPriority) p = mtReportPriority;
		if (p > maxPriority) p = maxPriority;
		// Steps down past full levels, a level counting as full once its size is within 0.1 of
		// capacity, but never below mtReportPriority; e.g. 12 full and 11 not gives 11, and if
		// every level down to 2 is full, the push at 2 decides between disk and memory.
		while (p > mtReportPriority && this.messageQueue.size(p) + 0.1 >= this.messageQueue.capacity(p)) {
			p--;
		}
		if (!this.messageQueue.push(message, p)) {
			memqueue.push(message);
			synchronized (this) { this.mtPushNum ++; }
			logger.warn("[push] [mt] [put-to-memqueue] [disckqueue_is_full] " + format(message));
		}else{
			synchronized (this) { this.mtPushNum ++; }
		}
	}

	public void messageReceived(MOMessage message)
	{
		// MO messages go in at the top level, maxPriority.
		if (!this.messageQueue.push(message, this.maxPriority)) {
			memqueue.push(message);
			synchronized (this) { this.moPushNum ++; }
			logger.warn("[push] [mo] [put-to-memqueue] [disckqueue_is_full] " + format(message));

		}else{
			synchronized (this) { this.moPushNum ++; }
		}
	}

	public void reportReceived(MTReport message)
	{
		int priority = mtReportPriority;
		if(!messageQueue.push(message, priority)){
			memqueue.push(message);
			synchronized (this) { this.mrPushNum ++; }
			logger.warn("[push] [mr] [failed] [queue_is_full] " + format(message));
		}else{
			synchronized (this) { this.mrPushNum ++; }
		}
	}
	
	/**
	 * 
	 * @param timeout 超时
	 * @param remoteHost 来源的IP
	 * @return MOMessage、MTMessage、MTReport、SubscribeItem对象。
	 */
	public Object getMessage(long timeout,String remoteHost) throws MSException
	{
		if(!isIpAllows(remoteHost)){
			logger.info("[get-message] [failed] [remotehost-invalid] [" + remoteHost  + "]");
			throw new InvalidRemoteHostException("remoteHost [" + remoteHost + "] is invalid.");
		}
		
		// The memory queue holds overflow from the arrival methods, so it is emptied before the
		// disk queue, which is given the timeout.
		Object message = memqueue.pop();
		if(message == null){//如果内存队列为空，从磁盘队列上取。
			message = messageQueue.pop(timeout);	
		}
		
		if(message != null){
			if(message instanceof MOMessage){
				MOMessage mo = (MOMessage)message;
				// Each popped message carries the disk queue's element count at pop time;
				// subscribe items get no property and no pop counter.
				mo.setProperty("queue.elementnum", this.messageQueue.elementNum()+"");
				synchronized (this) { this.moPopNum++; }
			}else if(message instanceof MTMessage){
				MTMessage mt = (MTMessage)message;
				mt.setProperty("queue.elementnum", this.messageQueue.elementNum()+"");
				synchronized (this) { this.mtPopNum++; }
			}else if(message instanceof MTReport){
				MTReport mr = (MTReport)message;
				mr.setProperty("queue.elementnum", this.messageQueue.elementNum()+"");
				synchronized (this) { this.mrPopNum++; }
			}
			
		}
		return message;
	}

	public static String format(MOMessage message)
	{
		return message.toString();
	}

	public static String format(MTMessage message)
	{
		return message.toString();
	}
	public static String format(MTReport message)
	{
		return message.toString();
	}

	public long getFileCapacity()
	{
		return fileCapacity;
	}

	public void setFileCapacity(long fileCapacity)
	{
		this.fileCapacity = fileCapacity;
	}

	public int getMoPopNum()
	{
		return moPopNum;
	}

	public int getMoPushNum()
	{
		return moPushNum;
	}

	public int getMrPopNum()
	{
		return mrPopNum;
	}

	public int getMrPushNum()
	{
		return mrPushNum;
	}

	public int getMtPopNum()
	{
		return mtPopNum;
	}

	public int getMtPushNum()
	{
		return mtPushNum;
	}

	public int getSubPushNum()
	{
		return subPushNum;
	}
	

}
