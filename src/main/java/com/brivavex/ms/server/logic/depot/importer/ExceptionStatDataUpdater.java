/*
 * Counts MT messages reported under an exception name into the hourly exception depot.
 * importMTMessage stores the exception name on the message and pushes it onto a file-backed
 * persistent queue. Worker threads started by init pop messages and pass each to
 * doImportMTMessage. That method builds eight dimensions and a counter set, then hands them to
 * HourExceptionDepotProject.update. When the queue does not accept a message, the caller's own
 * thread imports it instead. The directory, queue sizes, thread count and depot project must be
 * set before init, and getInstance returns null until init has run.
 */
package com.brivavex.ms.server.logic.depot.importer;

import com.brivavex.ms.authorize.MobileRegionManager;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.MessageLogFormatter;
import com.brivavex.ms.message.sms.mt.MTSMCMessage;
import com.brivavex.ms.server.logic.depot.ActionDimension;
import com.brivavex.ms.server.logic.depot.AreaDimension;
import com.brivavex.ms.server.logic.depot.ChannelDimension;
import com.brivavex.ms.server.logic.depot.ExceptionStatData;
import com.brivavex.ms.server.logic.depot.FeetypeDimension;
import com.brivavex.ms.server.logic.depot.MonthDayHourDimension;
import com.brivavex.ms.server.logic.depot.OperatorDimension;
import com.brivavex.ms.server.logic.depot.ProductDimension;
import com.brivavex.ms.server.logic.depot.ReportDimension;
import com.brivavex.ms.server.logic.depot.project.HourExceptionDepotProject;
import com.brivavex.tools.queue.AdvancedFilePersistentQueue;
import com.brivavex.tools.statistics.Dimension;
import com.brivavex.tools.text.DateUtil;

import java.io.File;
import java.util.Date;

import org.apache.log4j.Logger;

public class ExceptionStatDataUpdater implements Runnable {
    protected static Logger logger = Logger.getLogger(ExceptionStatDataUpdater.class);

	/**
	 * Directory holding the persistent queue's files; only init reads it, so changing it later has
	 * no effect.
	 */
	protected File dir;		
	
	private int queueMaxFileNum;
	
	private long queueFileCapacity;
	
	
	public HourExceptionDepotProject getHourExceptionDepotProject() {
		return hourExceptionDepotProject;
	}



	public void setHourExceptionDepotProject(
			HourExceptionDepotProject hourExceptionDepotProject) {
		this.hourExceptionDepotProject = hourExceptionDepotProject;
	}



	/**
	 * Number of worker threads init starts; all of them run this same Runnable and share the
	 * queue, the running flag and the depot project.
	 */
	protected int threadNum = 2;
	
	protected Thread[] threads;

	protected MobileRegionManager mrm;

	private boolean running = false;
	
	private HourExceptionDepotProject hourExceptionDepotProject;
	
	
	/**
	 * Assigned only at the end of init, so getInstance returns null before init completes.
	 */
	private static ExceptionStatDataUpdater self;
	
	public static ExceptionStatDataUpdater getInstance(){
		return self;
	}
	
	public File getDir() {
		return dir;
	}

	public void setDir(File dir) {
		this.dir = dir;
	}

	public int getQueueMaxFileNum() {
		return queueMaxFileNum;
	}

	public void setQueueMaxFileNum(int queueMaxFileNum) {
		this.queueMaxFileNum = queueMaxFileNum;
	}

	public long getQueueFileCapacity() {
		return queueFileCapacity;
	}

	public void setQueueFileCapacity(long queueFileCapacity) {
		this.queueFileCapacity = queueFileCapacity;
	}

	public int getThreadNum() {
		return threadNum;
	}

	public void setThreadNum(int threadNum) {
		this.threadNum = threadNum;
	}
	
	private AdvancedFilePersistentQueue queue;
	
	public AdvancedFilePersistentQueue getQueue() {
		return queue;
	}

	/**
	 * The queue is created before any thread starts because run pops from it at once; running is
	 * set true first so the new threads enter their loop.
	 */
	public void init() throws Exception{
		queue = new AdvancedFilePersistentQueue(dir, queueMaxFileNum, queueFileCapacity);
			running = true;
			threads = new Thread[threadNum];
			for(int i=0;i<threadNum;i++){
				threads[i] = new Thread(this, "ExceptionStatDataUpdaterThread-" + (i+1));
				threads[i].start();
			}
		self = this;		
	}
	
	public void setMobileRegionManager(MobileRegionManager m) {
		mrm = m;
	}
	
	/**
	 * A null message is only logged and dropped; a null or blank exception name is replaced by the
	 * same fallback label that doImportMTMessage uses as its default.
	 */
	public void importMTMessage(MTMessage message,String exceptionName) {		
		if(message == null) {
			logger.warn("[doimport] [exception] [warn] [null-message]");
			return;
		}
		if(exceptionName == null || exceptionName.trim().length() == 0){
			exceptionName = "未知";
		}
		// The name travels as a message property because the queue carries only the message
		// object.
		message.setProperty("exception.name", exceptionName);
		// When push returns false the message is imported synchronously on the caller's thread,
		// and any failure there is logged, not thrown.
		if(!queue.push(message)){
			try{
				doImportMTMessage(message);
			}catch(Exception e){
				logger.error("[doimport] [exception] [error] [" + e.getMessage() + "] " + message,e);
			}
		}
	}
	
	protected void doImportMTMessage(MTMessage message) throws Exception{
		String exceptionName = message.getProperty("exception.name", "未知");
		Date mtDate = message.getSentTime();
		MonthDayHourDimension mdhd = new MonthDayHourDimension();
		mdhd.setValue("month", DateUtil.formatDate(mtDate, "yyyyMM"));
		mdhd.setValue("day", DateUtil.formatDate(mtDate, "dd"));
		mdhd.setValue("hour", DateUtil.formatDate(mtDate, "HH"));		
		// Only the tens digit of the minute is kept, giving ten-minute buckets: a message sent at
		// 14:37 gets hour "14" and minute "3".
		mdhd.setValue("minute", DateUtil.formatDate(mtDate, "mm").substring(0, 1));
		
		
		OperatorDimension od = new OperatorDimension();
		od.setValue("operator", message.getSpid()==null?"UNKNOWN_SPID":message.getSpid());
		od.setValue("node", message.getNode()==null?"UNKNOWN_NODE":message.getNode());
		String feecode = message.getFeeCode();
		if(feecode == null || feecode.trim().length() == 0) feecode = "UNKNOWN_FEECODE";
		od.setValue("feecode", feecode);
		// The feeprice attachment is the fee price divided by 100, so a fee price of 250 becomes
		// 2.5.
		od.setAttachment("feeprice", message.getFeePrice() / 100.0f);
		
		ProductDimension pd = new ProductDimension();
		pd.setValue("product", message.getProduct()==null?"UNKNOWN_PRODUCT":message.getProduct());
		
		FeetypeDimension fd = new FeetypeDimension();
		fd.setValue("feetype",message.getFeeType()==null?"UNKNOWN":message.getFeeType());
		
		//channelType_channelGroup_channelItem
		ChannelDimension cd = new ChannelDimension();
		String channel = message.getChannel();
		if(channel == null) channel = "UNKNOWN_UNKNOWN_UNKNOWN";
		// The channel is expected as type_group_item: "SMS_G1_I2" yields three parts, while
		// "SMS_G1", "A_B_C_D" or "SMS_G1_" (split drops the trailing empty part) fall back to
		// three UNKNOWN values.
		String[] cs = channel.split("_");
		if(cs == null || cs.length != 3) {
			cs = "UNKNOWN_UNKNOWN_UNKNOWN".split("_");
		}
		cd.setValue("channeltype",cs[0]);
		cd.setValue("channelgroup", cs[1]);
		cd.setValue("channelitem", cs[2]);
		// The split rate comes from the CHANNEL_RATE property and is 0 when the property is
		// absent.
		cd.setAttachment("splitrate", message.getPropertyAsFloat("CHANNEL_RATE", 0.0f));
		
		
		
		
		
		
		AreaDimension ad = new AreaDimension();
		String province = "UNKNOWN";
		String city = "UNKNOWN";
		String mobile = null;
		
		mobile = message.getToMobile().getUserMobile();
		
		
		// Without a region manager, or when the number is not found, province and city stay
		// UNKNOWN.
		if(mrm != null){
			MobileRegionManager.RegionItem ri = mrm.findRegion(mobile);
			if(ri != null) {
				province = ri.getProvince();
				city = ri.getCity();
			}
		}
		ad.setValue("province", province);
		ad.setValue("city", city);
		
		
		ActionDimension nd = new ActionDimension();	
		nd.setValue("actiontype", message.getActionType());
		nd.setValue("actionitem", message.getActionItem());
		
		ReportDimension rd = new ReportDimension();	
		rd.setValue("report", exceptionName);
		
		// Same yyyyMM value as the month dimension, passed to update separately.
		String yearMonth = DateUtil.formatDate(mtDate, "yyyyMM");
		// The array order matches the order in which the HourExceptionDepotProject constructor
		// adds its dimensions.
		Dimension[] ds = {
			mdhd,od,pd,fd,cd,ad,nd,rd
		};
		
		String toMobile = message.getToMobile().getUserMobile();
		String feeMobile = message.getFeeMobile().getUserMobile();
		
		ExceptionStatData data = new ExceptionStatData();
		
		
		
		
		// Every message counts as one received; the fee counts are 1 only when the receiving
		// number equals the paying number, so a message charged to another number records 0 for
		// both.
		if(toMobile.equals(feeMobile)){
			data.setValue("recv_fee_num", 1);
			data.setValue("fee_num", 1);
			data.setValue("recv_num", 1);
		}else{
			data.setValue("recv_fee_num", 0);
			data.setValue("fee_num", 0);
			data.setValue("recv_num", 1);
		}
		
		// xinxifei is the raw fee price, not divided by 100, for MTSMCMessage instances or for
		// other messages whose fee category is ITEM in any letter case; every other message
		// records 0.
		if(message instanceof MTSMCMessage ){
			data.setValue("smc_num", 1);
			data.setValue("xinxifei", message.getFeePrice());
		}else{
			data.setValue("smc_num", 0);
			if("ITEM".equalsIgnoreCase(message.getFeeCategory())){
				data.setValue("xinxifei", message.getFeePrice());
			}else{
				data.setValue("xinxifei", 0);
			}
		}
		
		
		
		hourExceptionDepotProject.update(yearMonth, ds,data);
	}
	
	/**
	 * Worker loop. Any failure, including a queued object that is not an MTMessage, is logged, and
	 * that object is not retried. The thread then sleeps 1, 2, 4, 8… seconds, at most 60, for consecutive
	 * failures. One successful message resets the wait to 1 second.
	 */
	public void run(){
		int exceptionWaitting = 1;
		try{
			logger.info("Thread[" + Thread.currentThread().getName() + "] start!");
			while (running) {
				try {
					Object o = null;
					// A null result means nothing was taken, and the loop checks running again.
					o = queue.pop(10 * 100);
					if (o != null) {
						long startTime = System.currentTimeMillis();
						if (o instanceof MTMessage) {
							MTMessage message = (MTMessage) o;
							doImportMTMessage(message);
							if(logger.isDebugEnabled()){
								logger.debug("["+Thread.currentThread().getName()+"] [elenum:" + queue.elementNum() + "] " + MessageLogFormatter.format(message) + " [cost:" + (System.currentTimeMillis() - startTime) + "]");
							}
						} else {
							throw new Exception("unknown message type ["
									+ o.getClass().getName() + "] for [" + o + "]");
						}									
						// Reached only after a message is processed without an exception, so an
						// empty poll leaves the current wait unchanged.
						exceptionWaitting = 1;
					}					
				} catch (Throwable e) {
					logger.error("Thread["+Thread.currentThread().getName()+"] catch exception and sleep "+exceptionWaitting
							+ " seconds:", e);
					try {
						Thread.sleep(exceptionWaitting * 1000L);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					// After 32 seconds the doubling gives 64, which the cap turns into 60.
					exceptionWaitting = Math.min(exceptionWaitting * 2, 60);
				}
			}
		}finally{
			logger.info("Thread[" + Thread.currentThread().getName() + "] stopped!");			
		}
	}
	
	
	

}
