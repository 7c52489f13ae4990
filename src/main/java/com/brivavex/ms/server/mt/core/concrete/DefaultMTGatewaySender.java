/*
 * Buffers outgoing MTMessages in a file-backed priority queue and drains it with one worker thread
 * per configured MTMessageTransport. send only pushes onto the queue. Each TransportThread loops
 * while the sender is started, pops through one shared synchronized method that paces pops to the
 * configured maximum speed, and passes each message to its own transport. A failed send is
 * re-queued with its priority number lowered until its SEND_TIMES property reaches maxReSendTimes,
 * and is then dropped. start must run before send because it creates the queue; with no transports
 * it returns early and the queue stays null.
 */
package com.brivavex.ms.server.mt.core.concrete;

import com.brivavex.ms.exception.GatewayQueueFullException;
import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.MessageLogFormatter;
import com.brivavex.ms.server.mt.MTMessageTransport;
import com.brivavex.tools.queue.PriorityFilePersistentQueue;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class DefaultMTGatewaySender {

	protected static Logger logger = Logger.getLogger("server.mt.core.sender");
	/**
	 * Message property that counts send attempts across re-queues; it is stored as a string.
	 */
	protected static String SEND_TIMES = "SEND_TIMES";
	
	private String name = "NO_NAME";
	private PriorityFilePersistentQueue messageQueue;
	private int maxReSendTimes = 3;
	/**
	 * Number of priority levels given to the queue; there is no setter for it.
	 */
	private int maxPriority = 12;
	private String queueDirName;
	private int queueMaxfileNumOfEachPriority;
	private int queueFileCapacityOfEachPriority;
	private List<MTMessageTransport> transportList;
	private boolean isStart = false;
	private Thread[] transportThreads;
	
	protected boolean statEnabled = true;
	protected Date m_createTime = new Date();
	protected long m_totalSendNum = 0;
	protected long m_totalSendSuccNum = 0;
    /**
     * Index 0 counts the current local hour and index i the hour i hours before, so 48 buckets
     * cover two days.
     */
    protected int[]  hourSendNums = new int[48];
    protected long lastSendTime = 0;
    protected Calendar calendar = Calendar.getInstance();
	
	public void setStatEnabled(boolean b){
		statEnabled = b;
	}
	
	/**
	 * Replaces the array, which drops existing counts; n of 0 turns hourly counting off because
	 * stat returns early.
	 */
	public void setHourSendNum(int n){
		hourSendNums = new int[n];
		for(int i=0;i<n;i++)hourSendNums[i]=0;
	}
	
	public Date getCreateTime(){
        return m_createTime;
    }
    public long getTotalSendNum(){
        return m_totalSendNum;
    }
    public long getTotalSendSuccNum(){
        return m_totalSendSuccNum;
    }
    public int[] getHourSendNums(){
    	return hourSendNums;
    } 
	
    
    /**
     * Synchronized because every transport thread reports here. It counts attempts, not messages:
     * a message tried three times adds 3 to the total.
     */
    protected synchronized void stat(boolean succ){
        m_totalSendNum++;
        if(succ) m_totalSendSuccNum++;
        if(hourSendNums.length == 0)return;
        
        if(lastSendTime == 0){
            lastSendTime = System.currentTimeMillis();
            hourSendNums[0]++;
        }else{
            long now = System.currentTimeMillis();
            // Local hour index: epoch milliseconds plus the zone offset at that instant, divided
            // by the milliseconds in an hour.
            long h1 = (now + calendar.getTimeZone().getOffset(now)) / 3600000L;
            long h2 = (lastSendTime + calendar.getTimeZone().getOffset(lastSendTime)) / 3600000L;
            
            // Shifts the buckets when the hour has advanced. Hours are counted in local time from
            // the epoch, so gaps across days shift correctly. E.g. last send at 10h and now 13h
            // gives a shift by 3, and buckets 0..2 become 0; gaps longer than the array clear it.
            if(h1 > h2){
                int d = (int)Math.min(h1 - h2, (long)hourSendNums.length);
                // Copies from the top down so each value is read before it is overwritten. With
                // length 48 and d of 3, i runs from 44 to 0 and slot 47 receives slot 44. When d
                // equals the length, no copying happens.
                for(int i=hourSendNums.length-1-d;i>=0;i--){
                    hourSendNums[i + d] = hourSendNums[i]; 
                }
                for(int i = d -1; i>=0;i--){
                    hourSendNums[i] = 0;
                }
            }
            hourSendNums[0]++;
            lastSendTime = System.currentTimeMillis();
        }
        
        
    }
    
	public void setName(String name){
		this.name = name;
	}
	
	public String getName(){
		return this.name;
	}
	
	/**
	 * Counts total attempts including the first: with 3, a message is tried at most three times.
	 */
	public void setMaxReSendTimes(int n){
		this.maxReSendTimes = n;
	}
	
	public List getTransportList(){
		return this.transportList;
	}
	public void setTransportList(List<MTMessageTransport> transportList){
		this.transportList = transportList;
	}
	

	public String getQueueDirName() {
		return queueDirName;
	}
	
	public void setQueueDir(String queueDirName){
		this.queueDirName = queueDirName;
	}


	public int getQueueFileCapacityOfEachPriority() {
		return queueFileCapacityOfEachPriority;
	}

	/**
	 * 每个队列文件的容量，单位为K
	 * @param queueFileCapacityOfEachPriority
	 */
	public void setQueueFileCapacityOfEachPriority(int queueFileCapacityOfEachPriority) {
		this.queueFileCapacityOfEachPriority = queueFileCapacityOfEachPriority;
	}

	public int getQueueMaxfileNumOfEachPriority() {
		return queueMaxfileNumOfEachPriority;
	}

	/**
	 * 每个优先级队列，存放的队列文件的最大个数
	 * @param queueMaxfileNumOfEachPriority
	 */
	public void setQueueMaxfileNumOfEachPriority(int queueMaxfileNumOfEachPriority) {
		this.queueMaxfileNumOfEachPriority = queueMaxfileNumOfEachPriority;
	}

	public int getMaxPriority() {
		return maxPriority;
	}
	
	public PriorityFilePersistentQueue getQueue(){
		return messageQueue;
	}
	
	
	/**
	 * The message is queued at its own priority; a false result from push becomes
	 * GatewayQueueFullException. The queue exists only after start has run.
	 */
	public void send(MTMessage message) throws MSException {
		boolean b = messageQueue.push(message,message.getPriority());
		if(b){
			if(logger.isDebugEnabled()){
				logger.debug("["+this.name+"] [push_queue] [p:"+message.getPriority()+"] "+ this.getQueueStatusStr()+" ["+Thread.currentThread().getName()+"] -- "+DefaultMTGatewayServer.format(message));
			}
		}else{
			throw new GatewayQueueFullException("mt sender["+name+"] priority queue is full");
		}
		
	}
	
	private String getQueueStatusStr(){
		return  "["+messageQueue+"] ["+messageQueue.size()+"k] ["+messageQueue.capacity()+"k]";
	}
	
	long timeout = 1000;
	/**
	 * Minimum milliseconds between pops across all threads; 0 disables pacing.
	 */
	long sendStep = 0;
	
	/**
	 * 获取接队列中消息时的等待时间
	 * @param timeout
	 */
	public void setMessagePopTimeout(long timeout){
		this.timeout = timeout;
	}
	
	/**
	 * Uses integer division: speed 3 gives 333 ms, about three messages a second, and any speed
	 * above 1000 gives 0, which means no limit.
	 */
	public void setMaxSendSpeed(int speed){
		if( speed > 0){
			sendStep = 1000 / speed;
		}else{
			sendStep = 0;
		}
	}
	
	/**
	 * The queue file capacity is converted from K to bytes. isStart is set before the threads
	 * start so that their loops do not exit at once.
	 */
	public void start() throws Exception{
		if(this.transportList == null || this.transportList.size() == 0){
			return;
		}
		
		File dir = new File(this.queueDirName);
		if(!dir.exists()){
			dir.mkdirs();
		}
		messageQueue = new PriorityFilePersistentQueue(this.maxPriority, dir, queueMaxfileNumOfEachPriority, queueFileCapacityOfEachPriority * 1024L);
		transportThreads = new TransportThread[this.transportList.size()];
		isStart = true;
		for(int i = 0; i < this.transportList.size(); i ++){
			transportThreads[i] = new TransportThread(this.transportList.get(i));
			this.transportThreads[i].setName("SenderThread-" + this.name + "-" + (i + 1));
			this.transportThreads[i].start();
		}
	}
	
	/**
	 * Clearing isStart ends each thread's loop after its current iteration, and interrupt cuts
	 * short a pacing sleep or a pending pop. The queue itself is left as it is.
	 */
	public void stop(){
		isStart = false;
		for(int i = 0; transportThreads != null && i < transportThreads.length; i ++){
			transportThreads[i].interrupt();
		}
	}
	
	/**
	 * True only when every transport reports a warning; also true when the list is null or empty,
	 * since the loop then never runs.
	 */
	public boolean isOuterGatewayWarning(){
		
		for(int i = 0; transportList != null && i < transportList.size(); i ++){
			if(!transportList.get(i).isOuterGatewayWarning()){
				return false;
			}
		}
		return true;
	}
	
	public void clearOuterGatewayWarning(){
		for(int i = 0; transportList != null && i < transportList.size(); i ++){
			transportList.get(i).clearOuterGatewayWarning();
		}
	}
	
	private void sendMessage(MTMessageTransport transport, MTMessage message){
		// The attempt count is increased before sending, so it includes the current try.
		int k = message.getPropertyAsInteger(SEND_TIMES,0);
		k++;
		message.setProperty(SEND_TIMES,""+k);
		long startTime = System.currentTimeMillis();
		try {
			transport.send(message);
			if(logger.isInfoEnabled()){
				logger.info("["+this.name+"] [sent_succ] [terminate] "+format(message) + " ["+(System.currentTimeMillis() - startTime) + "ms]");
			}
			if(this.statEnabled)this.stat(true);
		} catch(Exception e) {
			if(this.statEnabled)this.stat(false);
			if(k >= this.maxReSendTimes){
				if(logger.isInfoEnabled()){
					logger.info("["+this.name+"] [discard_maxsendtimes] [terminate] "+format(message) + " ["+(System.currentTimeMillis() - startTime) + "ms]",e);
				}
			}else{
				// The priority number drops by one on each failure but not below 1; for example, 5
				// becomes 4.
				if(message.getPriority() > 1){
					message.setPriority(message.getPriority() - 1);
				}
				// If the queue is full at this point, the message is dropped.
				boolean b = messageQueue.push(message,message.getPriority());
				if(b){
					if(logger.isInfoEnabled()){
						logger.info("["+this.name+"] [send_failed] [continue] "+format(message) + " ["+(System.currentTimeMillis() - startTime) + "ms]",e);
					}
				}else {
					if(logger.isInfoEnabled()){
						logger.info("["+this.name+"] [discard_queuefull] [terminate] "+format(message) + " ["+(System.currentTimeMillis() - startTime) + "ms]",e);
					}
				}
			}
		}		
	}
	/**
	 * Shared by all threads and read and written only inside the synchronized pop.
	 */
	private long lastSentTime =0;
	/**
	 * Synchronized so that pacing holds across all threads. For example, with sendStep 200, a
	 * previous pop at t=1000 and now t=1050, the call sleeps 150 ms. The lock is also held while
	 * pop waits up to timeout, so threads pop strictly one at a time. lastSentTime is updated even
	 * when the pop times out.
	 */
	synchronized MTMessage popMessageFromQueue(){
		long tt = lastSentTime + sendStep - System.currentTimeMillis();
		if(tt > 0){
			try {
				Thread.sleep(tt);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		lastSentTime = System.currentTimeMillis();
		MTMessage message = (MTMessage)messageQueue.pop(timeout);
		return message;
	}
	
	 class TransportThread extends Thread{
		
		MTMessageTransport transport;
		
		public TransportThread(MTMessageTransport transport){
			this.transport = transport;
		}
		
		@Override
		public void run() {
			
			while(isStart){
				
				MTMessage msg = popMessageFromQueue();
				// A null message means the pop timed out with nothing queued, and the loop checks
				// isStart again.
				if(msg != null){
					if(logger.isDebugEnabled()){
						logger.debug("["+name+"] [pop_queue] [p:"+msg.getPriority()+"] "+getQueueStatusStr()+" ["+Thread.currentThread().getName()+"] -- "+DefaultMTGatewayServer.format(msg));
					}
					sendMessage(transport,msg);
				}
			}
		}
	}
	
	
	public static String format(MTMessage message){
		return MessageLogFormatter.format(message);
	}
	
}
