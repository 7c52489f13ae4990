/*
 * Queues outgoing MT messages in a priority file-persistent queue and drains it with one thread
 * per configured transport. send pushes a message, so start must run first: it creates the queue
 * and launches the threads, and stop clears the running flag and interrupts them. Every thread
 * pulls through the shared synchronized popMessageFromQueue, which spaces pops by sendStep
 * milliseconds across all threads together. sendMessage then tries the thread's own transport and,
 * on failure, requeues the message one priority lower until its attempt count reaches
 * maxReSendTimes. Totals and per-hour send counts are kept by stat when statEnabled is set.
 */
package com.brivavex.ms.server.mt.core.concrete;

import com.brivavex.ms.exception.GatewayQueueFullException;
import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.server.mt.MTMessageTransport;
import com.brivavex.ms.server.mt.outer.AbstractMTTransport;
import com.brivavex.tools.queue.PriorityFilePersistentQueue;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * MT消息发送器， 真正的实现队列操作与多线程发送
 * 
 * 使用MTMessageTransport发送消息，如果发送消息失败，能够重新把消息放到队列中，如果重发多次还失败，则停止发送这条消息。
 * 
 * 
 */
public class MultiMTGatewaySender
{
	protected static Logger logger = Logger.getLogger("server.mt.core.sender");

	/**
	 * Message property key holding the number of send attempts made so far; sendMessage reads and
	 * rewrites it on each attempt.
	 */
	protected static String SEND_TIMES = "SEND_TIMES";

	private String name = "NO_NAME";

	private PriorityFilePersistentQueue messageQueue;

	private int maxReSendTimes = 3;

	/**
	 * Number of priority levels handed to the queue constructor in start; it has no setter, so it
	 * stays 12.
	 */
	private int maxPriority = 12;

	private String queueDirName;

	private int queueMaxfileNumOfEachPriority;

	private int queueFileCapacityOfEachPriority;

	private List<MTMessageTransport> transportList;

	/**
	 * Loop condition of every TransportThread; volatile so that a stop called from another thread
	 * is seen by the workers.
	 */
	private volatile boolean isStart = false;

	private Thread transportThreads[];

	// 统计用
	//---------------------------------------------------------------
	protected boolean statEnabled = true;

	protected Date m_createTime = new Date();

	protected long m_totalSendNum = 0;

	protected long m_totalSendSuccNum = 0;

	/**
	 * Sends per hour, slot 0 being the current local hour and slot i the hour i hours back; stat
	 * shifts it as hours pass, so 48 slots cover two days.
	 */
	protected int[] hourSendNums = new int[48];

	protected long lastSendTime = 0;

	/**
	 * Used only for its time zone, to turn epoch milliseconds into local hour numbers in stat.
	 */
	protected Calendar calendar = Calendar.getInstance();

	public void setStatEnabled(boolean b) {
		this.statEnabled = b;
	}

	/**
	 * Replaces the hourly array and drops existing counts; n of 0 turns hourly counting off
	 * because stat returns early on an empty array.
	 */
	public void setHourSendNum(int n) {
		hourSendNums = new int[n];
		for (int i = 0; i < n; i++) {
			hourSendNums[i] = 0;
		}
	}

	public Date getCreateTime() {
		return m_createTime;
	}

	public long getTotalSendNum() {
		return m_totalSendNum;
	}

	public long getTotalSendSuccNum() {
		return m_totalSendSuccNum;
	}

	/**
	 * Returns the live array, which stat keeps shifting, not a snapshot.
	 */
	public int[] getHourSendNums() {
		return this.hourSendNums;
	}

	/**
	 * Synchronized because every transport thread calls it, so counter updates and the hour shift
	 * do not interleave.
	 */
	protected synchronized void stat(boolean succ) {
		m_totalSendNum++;
		if (succ)
			m_totalSendSuccNum++;
		if (hourSendNums.length == 0) {
			return;
		}
		// The first counted send has no earlier hour to compare with, so it only starts slot 0.
		if (lastSendTime == 0) {
			lastSendTime = System.currentTimeMillis();
			hourSendNums[0]++;
		} else {
			long now = System.currentTimeMillis();
			// Adding the zone offset before dividing by 3600000 puts hour boundaries on local
			// hours; e.g. a last send at 10:59 and now 13:05 give h1 - h2 = 3, so each slot moves
			// three places down, slots 0 to 2 are zeroed and the new send lands in slot 0.
			long h1 = (now + calendar.getTimeZone().getOffset(now)) / 3600000L;
			long h2 = (lastSendTime + calendar.getTimeZone().getOffset(lastSendTime)) / 3600000L;
			if (h1 > h2) {
				// Hours are counted in local time from the epoch, so gaps across days shift correctly.
				// A move to an earlier hour shifts nothing; gaps longer than the array clear it all.
				int d = (int) Math.min(h1 - h2, (long) hourSendNums.length);
				// 中间迁移数据
				for (int i = hourSendNums.length - 1 - d; i >= 0; i--) {
					// Walks from the top down so each slot is read before it is overwritten;
					// counts shifted past the end are dropped.
					hourSendNums[i + d] = hourSendNums[i];
				}
				for (int i = d - 1; i >= 0; i--) {
					hourSendNums[i] = 0;
				}
			}
			hourSendNums[0]++;
			lastSendTime = now;
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void setMaxReSendTimes(int n) {
		maxReSendTimes = n;
	}

	public List getTransportList() {
		return transportList;
	}

	public void setTransportList(List<MTMessageTransport> transportList) {
		this.transportList = transportList;
	}

	public String getQueueDirName() {
		return queueDirName;
	}

	public void setQueueDir(String queueDirName) {
		this.queueDirName = queueDirName;
	}

	public int getQueueFileCapacityOfEachPriority() {
		return queueFileCapacityOfEachPriority;
	}

	public void setQueueFileCapacityOfEachPriority(int queueFileCapacityOfEachPriority) {
		this.queueFileCapacityOfEachPriority = queueFileCapacityOfEachPriority;
	}

	public int getQueueMaxfileNumOfEachPriority() {
		return queueMaxfileNumOfEachPriority;
	}

	public void setQueueMaxfileNumOfEachPriority(int queueMaxfileNumOfEachPriority) {
		this.queueMaxfileNumOfEachPriority = queueMaxfileNumOfEachPriority;
	}

	public int getMaxPriority() {
		return maxPriority;
	}

	public PriorityFilePersistentQueue getQueue() {
		return messageQueue;
	}
	/**
	 * 把消息放到队列中，等待发送。
	 * @param message MTMessage
	 * @throws MSException
	 */
	public void send(MTMessage message) throws MSException
	{

		// 把MT消息放到队列中
		boolean b = messageQueue.push(message, message.getPriority());
		// A false push means that priority level is full, and the caller gets a
		// GatewayQueueFullException rather than the message being dropped.
		if (b) {
			if (logger.isDebugEnabled()) {
				logger.debug("[" + name + "] [push_queue] [p:" + message.getPriority() + "] " + getQueueStatusStr() + " [" + Thread.currentThread().getName() + "] -- " + DefaultMTGatewayServer.format(message));
			}
		} else {
			throw new GatewayQueueFullException("mt sender[" + name + "] priority queue is full");
		}
	}

	private String getQueueStatusStr() {
		return "[" + messageQueue + "] [" + messageQueue.size() + "k] [" + messageQueue.capacity() + "k]";
	}

	/**
	 * Milliseconds each pop waits for a message before returning null, which lets the worker loop
	 * recheck isStart.
	 */
	long timeout=1000;
	long sendStep=0;
	public void setMessagePopTimeout(long timeout){
		this.timeout = timeout;
	}
	/**
	 * Turns a messages-per-second cap into the minimum gap between pops: speed 50 gives 20 ms, any
	 * speed above 1000 gives 0 by integer division, and 0 or less disables spacing.
	 */
	public void setMaxSendSpeed(int speed){
		if(speed > 0)
			sendStep = 1000/speed;
		else sendStep=0;
	}

	/**
	 * 启动这个model的发送线程。
	 * 
	 * @throws Exception
	 */
	public void start() throws Exception
	{
		// With no transports nothing is started and messageQueue stays unset.
		if(transportList==null || transportList.size() == 0) return;

		//创建文件队列
		File dir = new File(queueDirName);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		messageQueue = new PriorityFilePersistentQueue(maxPriority, new File(queueDirName), queueMaxfileNumOfEachPriority, queueFileCapacityOfEachPriority);

		//启动所有外部接口的线程
		transportThreads = new TransportThread[transportList.size()];
		// Set before the threads start so that their loops do not exit at once.
		isStart = true;
		for (int i = 0; i < transportList.size(); i++) {
			transportThreads[i] = new TransportThread(transportList.get(i));
			transportThreads[i].setName("SenderThread-" + name + "-" + (i + 1));
			transportThreads[i].start();
		}
	}

	/**
	 * 停止这个model关联的所有发送线程
	 */
	public void stop() {
		// Threads leave their loop only after the pop or send they are in returns; a thread
		// interrupted during the sleep in popMessageFromQueue prints the stack trace and still
		// pops once more.
		isStart = false;
		for (int i = 0; transportThreads != null && i < transportThreads.length; i++) {
			transportThreads[i].interrupt();
		}
	}


	

	/**
	 * 查看是否所有外部接口都一直有发送失败，
	 * @return true:所有外部接口一直或长时间没有发送成功。 false:至少有一个外部接口正常
	 */
	public boolean isOuterGatewayWarning() {
		// True only when each transport reports a warning; with a null or empty list the loop
		// never runs and the result is true.
		for (int i = 0; transportList != null && i < transportList.size(); i++) {
			if (!transportList.get(i).isOuterGatewayWarning()) {
				return false;
			}
		}
		return true;
	}

	public void clearOuterGatewayWarning() {
		for (int i = 0; transportList != null && i < transportList.size(); i++) {
			transportList.get(i).clearOuterGatewayWarning();
		}
	}

	private void sendMessage(MTMessageTransport transport, MTMessage message) {
		// The attempt count survives requeueing because it is stored on the message itself; with
		// maxReSendTimes 3, failures on attempts 1 and 2 requeue and a failure on attempt 3
		// discards.
		int k = message.getPropertyAsInteger(SEND_TIMES, 0);
		k++;
		message.setProperty(SEND_TIMES, "" + k);

		long startTime = System.currentTimeMillis();
		try {
			transport.send(message);
			if (logger.isInfoEnabled()) {
				logger.info("[" + name + "] [sent_succ] [terminate] " + format(message) + " [" + (System.currentTimeMillis() - startTime) + "ms]");
			}
			if (statEnabled)
				stat(true);
		} catch (Exception e) {
			if (statEnabled)
				stat(false);
			if (k >= maxReSendTimes) {
				if (logger.isInfoEnabled()) {

					logger.info("[" + name + "] [discard_maxsendtimes] [terminate] " + format(message) + " [" + (System.currentTimeMillis() - startTime) + "ms]", e);
				}
			} else {
				// Each retry lowers the priority by one but never below 1, e.g. 5 becomes 4, then
				// 3.
				if (message.getPriority() > 1) message.setPriority(message.getPriority() - 1);

				// If the level is full, the failed message is discarded rather than retried.
				if (messageQueue.push(message, message.getPriority())) {
					if (logger.isInfoEnabled()) {
						logger.info("[" + name + "] [send_failed] [continue] " + format(message) + " [" + (System.currentTimeMillis() - startTime) + "ms]", e);
					}
				} else {
					if (logger.isInfoEnabled()) {
						logger.info("[" + name + "] [discard_queuefull] [terminate] " + format(message) + " [" + (System.currentTimeMillis() - startTime) + "ms]", e);
					}
				}
			}

		}
	}

	private long lastSentTime = 0;

	/**
	 * Synchronized on the sender, so the sendStep spacing is shared by all transport threads, and
	 * a thread blocked in pop for up to timeout holds the lock meanwhile. Example: with sendStep
	 * 20, a last pop at t=100 and a call at t=112, it sleeps 8 ms.
	 */
	synchronized MTMessage popMessageFromQueue() {
		long tt = lastSentTime+sendStep-System.currentTimeMillis();
		if(tt>0){
			try{
				Thread.sleep(tt);
			}catch(Exception e){e.printStackTrace();}
		}
		// The timestamp is taken before the pop, so time spent waiting for a message counts toward
		// the gap.
		lastSentTime = System.currentTimeMillis();
		MTMessage message = (MTMessage) messageQueue.pop(timeout);
		return message;
	}

	class TransportThread extends Thread {

		MTMessageTransport transport;

		public TransportThread(MTMessageTransport transport)
		{
			this.transport = transport;
		}

		public void run() {
			while (isStart) {
				MTMessage msg = popMessageFromQueue();  //这里的timeouterror可以忽略
				// Null means the pop timed out; looping back rechecks isStart.
				if (msg == null)
					continue;

				if (logger.isDebugEnabled()) {
					logger.debug("[" + name + "] [pop_queue] [p:" + msg.getPriority() + "] " + getQueueStatusStr() + " [" + Thread.currentThread().getName() + "] -- " + DefaultMTGatewayServer.format(msg));
				}

				sendMessage(transport, msg);
			}
		}

	}

	public static String format(MTMessage message) {
		return AbstractMTTransport.format(message);
	}

}
