/*
 * Keeps a per-subscription billing-notice record in a monthly database table and sends each one
 * once its send time has passed. Subscription status events reach statusChanged and then
 * dealSubItem, which inserts, pauses or revives records using per-operator, per-province settings
 * from the XML that loadFrom reads. A daemon thread started by init runs the run loop. Every
 * checkInterval it fetches due records, marks them HAVE_SENT_STAT, builds an MTSMCMessage, passes
 * real ones to the gateway and gives each built message to every listener. Record states move
 * between UNSUB_STAT, NEED_SEND_STAT and HAVE_SENT_STAT.
 */
package com.brivavex.ms.server.logic.smc;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.authorize.MobileRegionManager;
import com.brivavex.ms.client.mt.MTGateway;
import com.brivavex.ms.db.SqlMapConfig;
import com.brivavex.ms.message.sms.mt.MTSMCMessage;
import com.brivavex.ms.server.logic.operator.FeeCode;
import com.brivavex.ms.server.logic.operator.Node;
import com.brivavex.ms.server.logic.operator.OperatorNodeManager;
import com.brivavex.ms.server.logic.product.FeeCategory;
import com.brivavex.ms.server.logic.smc.event.SmcSendListener;
import com.brivavex.ms.server.logic.subscribe.SubscribeItem;
import com.brivavex.ms.server.logic.subscribe.event.SubscribeStatusChangedEvent;
import com.brivavex.ms.server.logic.subscribe.event.SubscribeStatusChangedListener;
import com.brivavex.tools.configuration.Configuration;
import com.brivavex.tools.configuration.DefaultConfigurationBuilder;
import com.brivavex.tools.queue.AdvancedFilePersistentQueue;
import com.brivavex.tools.text.DateUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Setters supply the table base name, queue directory, config file, node manager, gateway and
 * listeners, and all of these must be set before init. init must come before getInstance returns
 * this object.
 */
public class SmcManager implements Runnable,SubscribeStatusChangedListener {

	/**
	 * status
	 */
	public static final int UNSUB_STAT = 2;
	public static final int NEED_SEND_STAT = 3;
	/**
	 * Only NEED_SEND_STAT records are queried for sending; UNSUB_STAT parks a record, and
	 * dealSubItem can set it back to NEED_SEND_STAT.
	 */
	public static final int HAVE_SENT_STAT = 4;
	/**
	 * real_smc
	 */
	public static final int SIMULATE_SMC = 0;
	/**
	 * A record whose real field is REAL_SMC goes through mtgw; SIMULATE_SMC records are built and
	 * reach only the listeners.
	 */
	public static final int REAL_SMC = 1;
	
	/**
	 * Given to the MTSMCMessage constructor, but composeSmcMessage then calls setPriority(4),
	 * which replaces it.
	 */
	protected static final int DEFAULT_PRIO = 8;
	
	/**
	 * Base name only; getTableName adds the current year and month, so each month's records live
	 * in their own table.
	 */
	private String tableName;
	public void setTableName(String table) {this.tableName = table;}
	
	/**
	 * Directory for fileQueue; init calls new File(filePath), which throws NullPointerException if
	 * this was never set.
	 */
	private String filePath;
	public void setFilePath(String path) {this.filePath = path;}
	
	/**
	 * Assigned last in init, so getInstance returns null until init has run to the end.
	 */
	private static SmcManager m_self;
	
	private Thread sendThread;
	private String threadName = "SmcSendThread";
	/**
	 * Cleared by stop; run checks it before each pass, so the loop ends at the next check.
	 */
	private boolean running = false;
	
	private AdvancedFilePersistentQueue fileQueue;
	
	private String configFile;
	
	/**
	 * Outer key is the operator id, inner key a province id or "default"; loadFrom fills it and
	 * the lookups read it.
	 */
	private HashMap<String,Map<String,SmcInfo>> smcInfos = new HashMap<String,Map<String,SmcInfo>>();
	
	private OperatorNodeManager opndmgr;
	
	/**
	 * With 4 files of 16*1024*1024 = 16,777,216 bytes each, the queue is sized up to about 64 MiB.
	 */
	private int maxFileNum = 4;
	private long fileCapacity = 16*1024*1024;
	/**
	 * Target length in milliseconds of one run pass, counted from the start of that pass.
	 */
	private long checkInterval = 30000;
	
	private Logger logger = Logger.getLogger("server.ms.smc");

	/**
	 * One settings entry, filled field by field in loadFrom; a province entry reads every
	 * attribute from its own element and copies nothing from the operator entry.
	 */
	public static class SmcInfo {
		int startDay;
		int endDay;
		String content;
		boolean needRealSmc;
		boolean absolute3DayFree;
		int freeHour;
		String msgType;
		String feeType;

		public int getStartDay() { return startDay;}
		public int getEndDay() {return endDay;}
		public String getContent() {return content;}
		public boolean needRealSmc() {return needRealSmc;}
		public boolean isAbsolute3DayFree() {return absolute3DayFree;}
		public int getFreeHour() {return freeHour;}
		public String getMsgType() { return msgType; }
		public String getFeeType() { return feeType; }
	}
	/**
	 * 所有smc设置，键为 "运营商id:省份id"
	 */
	public Map<String,SmcInfo> getSmcInfos(){
		// Builds a new flat map on each call, but the SmcInfo values are the same objects held in
		// smcInfos; an operator "op1" yields keys such as "op1:default" and "op1:beijing".
		Map<String,SmcInfo> map = new HashMap<String,SmcInfo>();
		for(String operatorId : smcInfos.keySet()){
			Map<String,SmcInfo> provinceInfos = smcInfos.get(operatorId);
			for(String provinceId : provinceInfos.keySet()){
				map.put(operatorId + ":" + provinceId, provinceInfos.get(provinceId));
			}
		}
		return map;
	}
	
	private ArrayList<SmcSendListener> listeners = new ArrayList<SmcSendListener>();
	/**
	 * Adds to the list already held, so calling it twice keeps both sets of listeners.
	 */
	public void setSmcSendListeners(List<SmcSendListener> list) { listeners.addAll(list);}
	
	public void setConfigFile(String f) {
		this.configFile = f;
	}
	
	public void setOperatorNodeManager(OperatorNodeManager mgr) {
		this.opndmgr = mgr;
	}
	
	public static SmcManager getInstance() { return m_self;}
	
	private MTGateway mtgw;
	public void setMTGateway(MTGateway gateway) { this.mtgw = gateway; }
	/**
	 * Format
	 * <operators>
	 * 	<operator id="xxx" startday="1" endday="21" threedayfree="false/true" content="xxxx" realsmc="false/true" freehour="72" feetype="" msgtype="">
	 * 		<province id="beijing" startday="1" endday="21" threedayfree="false/true" content="xxx" realsmc="false/true" freehour="72" feetype="" msgtype="" />
	 * 	</operator>
	 * </operators>
	 */
	public void loadFrom(InputStream input) throws Exception {
		
		long startTime = System.currentTimeMillis();
		DefaultConfigurationBuilder builder = new DefaultConfigurationBuilder();
		Configuration root = builder.build(input);
		
		// Entries go into the existing smcInfos, so an operator missing from a later file keeps
		// its old settings, while an operator id seen again gets a new province map.
		Configuration oc = root.getChild("operators");
		Configuration[] cs = oc.getChildren("operator");
		for(int i=0;i<cs.length;i++){
			String id = cs[i].getAttribute("id");
			HashMap<String,SmcInfo> infos = new HashMap<String,SmcInfo>();
			smcInfos.put(id, infos);
			SmcInfo si = new SmcInfo();
			si.startDay = cs[i].getAttributeAsInteger("startday");
			si.endDay = cs[i].getAttributeAsInteger("endday");
			si.absolute3DayFree = cs[i].getAttributeAsBoolean("threedayfree");
			si.content = cs[i].getAttribute("content");
			si.needRealSmc = cs[i].getAttributeAsBoolean("realsmc");
			si.freeHour = cs[i].getAttributeAsInteger("freehour");
			si.feeType = cs[i].getAttribute("feetype","");
			si.msgType = cs[i].getAttribute("msgtype","");
			// The operator element's own attributes become the "default" entry, which each lookup
			// falls back to when a province has no entry.
			infos.put("default", si);
			Configuration[] ccs = cs[i].getChildren("province");
			// The null check lets an operator element with no province children keep just its
			// default.
			for (int j=0;ccs!=null && j<ccs.length;j++) {
				String prov_id = ccs[j].getAttribute("id");
				SmcInfo prov_si = new SmcInfo();
				infos.put(prov_id, prov_si);
				prov_si.startDay = ccs[j].getAttributeAsInteger("startday");
				prov_si.endDay = ccs[j].getAttributeAsInteger("endday");
				prov_si.absolute3DayFree = ccs[j].getAttributeAsBoolean("threedayfree");
				prov_si.content = ccs[j].getAttribute("content");
				prov_si.needRealSmc = ccs[j].getAttributeAsBoolean("realsmc");
				prov_si.freeHour = ccs[j].getAttributeAsInteger("freehour");
				prov_si.feeType = ccs[j].getAttribute("feetype","");
				prov_si.msgType = ccs[j].getAttribute("msgtype","");
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("[smcManager-init] [finish] [cost:"+(System.currentTimeMillis()-startTime) + "ms]");
		}
	}
	public void init() {
		
		// Any failure while reading or parsing is logged and skipped, so the thread still starts,
		// with whatever settings were loaded before the error.
		if (configFile != null) {
			try {
				FileInputStream in = new FileInputStream(configFile);
				if (in != null) {
					try {
						loadFrom(in);
					} finally {
						in.close();
					}
				}
			} catch (Exception e) {
				logger.error("[smcmanager-init] [error]", e);
			}
		}
		
		File file = new File(filePath);
		if (!file.exists()) {
			file.mkdirs();
		}
		fileQueue = new AdvancedFilePersistentQueue(file,maxFileNum,fileCapacity);
		
		// The thread starts before m_self is set, so code calling getInstance while init is
		// running still receives the earlier value.
		start();
		
		m_self = this;
	}
	
	/**
	 * An existing Thread object is reused; java.lang.Thread allows start only once per object, so
	 * calling start a second time on the same thread throws IllegalThreadStateException.
	 */
	protected void start() {
		
		if (sendThread == null) {
			sendThread = new Thread(this,threadName);
			sendThread.setDaemon(true);
		}
		running = true;
		sendThread.start();
		
		if (logger.isDebugEnabled()) {
			logger.debug("[smcmanager-init] [start-thread] [" + threadName+"]");
		}
	}
	
	public void destory() {
		stop();
	}
	
	/**
	 * The interrupt wakes the loop from Thread.sleep; the loop then ends because running is false.
	 */
	protected void stop() {
		running = false;
		sendThread.interrupt();
	}

	
	/**
	 * Uses the current date on each call, so lookups for a record made last month look in this
	 * month's table, where it is not found.
	 */
	protected String getTableName() {
		return tableName + "_" + DateUtil.formatDate(new Date(), "yyyy_MM");
	}
	
	
	/**
	 * Takes the window from the province entry, else the "default" entry; with startday 1 and
	 * endday 21, day 21 returns true and day 22 false. With no settings at all, days 1 to 20 pass.
	 */
	protected boolean canSendSmc(String spid,String prov) {
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		int curDay = cal.get(Calendar.DAY_OF_MONTH);
		
		Map<String,SmcInfo> infos = smcInfos.get(spid);
		if (infos != null) {
			SmcInfo si = infos.get(prov);
			if (si == null) si = infos.get("default");
			if (si == null) {
				return curDay<=20;
			} else {
				if (curDay>=si.startDay && curDay<=si.endDay) {
					return true;
				} else {
					return false;
				}
			}
		}
		
		return curDay<=20;
	}
	
	protected Date getSendTime(String spid,String prov) {
		SmcInfo si = null;
		Map<String,SmcInfo> infos = smcInfos.get(spid);
		if (infos != null) {
			si = infos.get(prov);
			if (si == null) si = infos.get("default");
		}
		// 259200000 ms is 72 hours; with freehour 72 the setting gives the same 72*60*60*1000 =
		// 259,200,000.
		long freeTimeInMillis = 259200000;
		if (si != null) {
			freeTimeInMillis = si.freeHour*60*60*1000;
		}
		return new Date(System.currentTimeMillis()+freeTimeInMillis);
	}
	
	/**
	 * Same province-then-"default" lookup as canSendSmc; with no settings a record is simulated.
	 */
	protected boolean needRealSmc(String spid,String prov) {
		SmcInfo si = null;
		Map<String,SmcInfo> infos = smcInfos.get(spid);
		if (infos != null) {
			si = infos.get(prov);
			if (si == null) si = infos.get("default");
		}
		if (si != null) return si.needRealSmc;
		return false;
	}
	
	
	/**
	 * Looks in the current month's table only; returns null both when no record matches and when
	 * the query fails.
	 */
	protected SmcItem getSmcRecord(String spid,String mobile,String feecode) {
		SqlMapClient sqlmap = SqlMapConfig.getSqlMapClient();
		QueryItem query = new QueryItem();
		query.spid = spid;
		query.mobile = mobile;
		query.feecode = feecode;
		query.table = getTableName();
		SmcItem si = null;
		try {
			si = (SmcItem)sqlmap.queryForObject("querySmcRecordByMobileAndFeeCode", query);
		} catch (SQLException e) {
			logger.error("[getSmcRecord] [error] [mobile:"+mobile+"]" +
					" [feecode:" + feecode +"]",e);
		}
		return si;
	}
	
	/**
	 * Passes status NEED_SEND_STAT and the current time to the mapped query; returns null after a
	 * SQL error and an empty array when nothing is due.
	 */
	protected SmcItem[] getNeedSendSmc() {
		SqlMapClient sqlmap = SqlMapConfig.getSqlMapClient();
		List<SmcItem> sis = null;
		QueryItem query = new QueryItem();
		query.status = NEED_SEND_STAT;
		query.table = getTableName();
		query.sendtime = new Date();
		try {
			sis = sqlmap.queryForList("queryNeedSendSmc", query);
		} catch (SQLException e) {
			logger.error("[query-needSendSmc] [error] ", e);
		}
		if (sis == null) return null;
		return sis.toArray(new SmcItem[0]);
	}
	
	/**
	 * The false return lets run skip sending a record whose status could not be written.
	 */
	protected boolean setSmcRecord(SmcItem smcitem) {
		SqlMapClient sqlmap = SqlMapConfig.getSqlMapClient();
		QueryItem query = new QueryItem(smcitem);
		query.table = getTableName();
		try {
			sqlmap.update("updateSmcRecordById",query);
			return true;
		} catch (SQLException e) {
			logger.error("[setSmcRecord] [error] [smcItem:"+smcitem+"]",e);
			return false;
		}
	}

	/**
	 * Compares only the month-of-year fields of sendTime and now, because the record is found in
	 * the current month's table; for a matching record it sets the new time and NEED_SEND_STAT so
	 * a later poll sends it.
	 */
	public boolean reSendSmc(String mobile, String spid, String feecode, Date sendTime){
		Calendar cal = Calendar.getInstance();
		cal.setTime(sendTime);
		int sendMonth = cal.get(Calendar.MONTH);
		cal.setTime(new Date());
		int nowMonth = cal.get(Calendar.MONTH);
		if(sendMonth != nowMonth) return false;
		SmcItem si = getSmcRecord(spid, mobile, feecode);
		if(si == null) return false;
		si.sendtime = sendTime;
		si.status = NEED_SEND_STAT;
		setSmcRecord(si);
		if (logger.isDebugEnabled()) {
			logger.debug("[reSendSmc] [mobile:"+mobile+"]" +" [spid:"+spid+"]"+" [feecode:" + feecode +"]" +
					" [sendtime:" +sendTime+"]");
		}
		return true;
	}
	/**
	 * Inserts only when no record with the same spid, mobile and feecode exists in this month's
	 * table, so a second subscription event in the same month keeps the first record and its send
	 * time.
	 */
	public void addSmcRecord(SmcItem smcitem) {
		QueryItem query = new QueryItem(smcitem);
		query.table = getTableName();
		SqlMapClient sqlmap = SqlMapConfig.getSqlMapClient();
		/**
		 * 不改变已经添加的记录
		 */
		if (getSmcRecord(smcitem.spid,smcitem.mobile,smcitem.feecode) != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("[addSmcRecord] [terminate] [smc-have-added] [smcItem:"+smcitem+"]");
			}
			return;
		}
		try {
			sqlmap.insert("insertSmcRecord",query);
		} catch (SQLException e) {
			logger.error("[addSmcRecord] [error] [smcItem:"+smcitem+"]",e);
		}
	}
	
	/**
	 * Gateway errors are logged and not rethrown, so run still notifies the listeners for that
	 * message.
	 */
	protected void sendRealSmc(MTSMCMessage smc) {
		try {
			mtgw.sendDirectly(smc);
		} catch (Exception e) {
			logger.error("[send-real-smc] [failure]",e);
		}
	}
	protected void notifyAllSmcSendListener(MTSMCMessage smc) {
		for (SmcSendListener listener : listeners) {
			listener.SmcSend(smc);
		}
	}
	/**
	 * Uses the configured content, or a fixed fallback text when neither the province nor a
	 * "default" entry exists.
	 */
	protected String getSmcContent(SmcItem item) {
		SmcInfo si = getSmcInfo(item);
		if (si != null) return si.content;
		return "话单";
	}
	/**
	 * Finds the province from the mobile number through MobileRegionManager and converts its name
	 * to the key form; when that fails, it uses the "default" entry.
	 */
	protected SmcInfo getSmcInfo(SmcItem item) {
		SmcInfo si = null;
		Map<String,SmcInfo> infos = smcInfos.get(item.spid);
		if (infos != null) {
			String prov = null;
			MobileRegionManager mrmgr = MobileRegionManager.getInstance();
			if (mrmgr!=null) {
				MobileRegionManager.RegionItem ri = mrmgr.findRegion(item.mobile);
				if (ri != null) prov = MobileRegionManager.ConvertProvChnNameToEnName(ri.getProvince());
			}
			if (prov !=  null) si = infos.get(prov);
			if (si == null) si = infos.get("default");
		}
		return si;
	}
	protected String getSmcToicp(SmcItem si) {
		return "";
	}
	/**
	 * Returns null when a node is found but its fee code is missing or not a month category; with
	 * no node, it still builds a message with node and sp code "UNKOWN" and fee price 0.
	 */
	protected MTSMCMessage composeSmcMessage(SmcItem si) {
		MTSMCMessage msg = null;
		String content = getSmcContent(si);
		String toicp = this.getSmcToicp(si);
		Node node = opndmgr.getNodeBySpId(si.spid, new MSISDN(si.mobile));
		if(node != null){
			 FeeCode fc = opndmgr.getFeeCode(si.spid,node.getNodeId(),si.feecode);
			 if(fc != null){
				 // Placeholders are replaced only when both the node and its fee code are found;
				 // otherwise the text keeps $FEEPRICE$ and $SERVICENAME$ as written.
				 content = content.replace("$FEEPRICE$", fc.getPrice()/(100)+"");
				 content = content.replace("$SERVICENAME$",fc.getDisplayName());
			 }
		}
		// The content is encoded in GBK, and a null or blank channel becomes
		// "UNKNOWN_UNKNOWN_UNKNOWN".
		msg = new MTSMCMessage(si.spid,toicp,DEFAULT_PRIO,new MSISDN(si.mobile),
				new MSISDN(si.mobile),si.product,"MONTH","GBK",content.getBytes(Charset.forName("GBK")),
				null,null,si.channel!=null && si.channel.trim().length()!=0?si.channel:"UNKNOWN_UNKNOWN_UNKNOWN");
		msg.setPriority(4);
		msg.setFeeCode(si.feecode);
		msg.setRealSmc(si.real == 1);
		msg.setFeeType("MONTH");
		msg.setActionType("SMC");
		SmcInfo smc_info = getSmcInfo(si);
		if (smc_info != null) {
			// Blank feetype or msgtype attributes, which loadFrom reads as "", leave these
			// properties unset.
			if (smc_info.feeType != null && smc_info.feeType.trim().length() > 0) msg.setProperty("SUBMITFEETYPE", smc_info.feeType);
			if (smc_info.msgType != null && smc_info.msgType.trim().length() > 0) msg.setProperty("SUBMITMSGTYPE", smc_info.msgType);
		}
		if (node == null) {
			msg.setNode("UNKOWN");
			msg.setSpCode("UNKOWN");
			msg.setFeePrice(0);
		} else {
			// Looked up again here because this branch needs the fee code even when the earlier
			// block skipped the replacement.
			FeeCode fc = opndmgr.getFeeCode(si.spid, node.getNodeId(), si.feecode);
			if (fc == null) return null;
			if (FeeCategory.isMonth(fc.getType()) == false) return null;
			msg.setNode(node.getNodeId());
			msg.setSpCode(node.getSpCode());
			msg.setFeePrice(fc.getPrice());
		}
		if (logger.isDebugEnabled()) {
			logger.debug("[composeSmcMessage] ["+msg+"]" +
					" [feetype:" + msg.getProperty("SUBMITFEETYPE") + "]" +
					" [msgtype:" + msg.getProperty("SUBMITMSGTYPE") + "]");
		}
		return msg;
	}
	/**
	 * Each pass fetches due records, writes HAVE_SENT_STAT for each, builds the message, sends it
	 * through the gateway only for REAL_SMC records and then notifies the listeners.
	 */
	public void run() {
		if (logger.isInfoEnabled()) {
			logger.info("[" + threadName + "] start running [success]");
		}
		while(running && !Thread.currentThread().isInterrupted()) {
			long startTime = System.currentTimeMillis();
			
			SmcItem[] sis = getNeedSendSmc();
			if (sis != null && sis.length > 0) {
				for (SmcItem si : sis) {
					
					// The status is written as HAVE_SENT before the message is built or sent, so
					// the next poll never picks this record again, even when composeSmcMessage
					// returns null or the gateway send fails. No step here retries it. A failed
					// write skips the send, and the record stays for the next poll.
					si.status = HAVE_SENT_STAT;
					if (!setSmcRecord(si)) continue;
					MTSMCMessage smcMessage = composeSmcMessage(si);
					if (smcMessage == null) {
						if (logger.isDebugEnabled()) {
							logger.debug("[send-smc] [failure] [smc-message-is-null]" +
									" [spid:"+si.spid+"]" +
									" [mobile:"+si.mobile+"]" +
									" [product:" + si.product+"]" +
									" [channel:" + si.channel+"]" +
									" [feecode:" + si.feecode+"]" +
									" [isReal:" + (si.real==REAL_SMC) +"]");
						}
					} else {
						if (logger.isInfoEnabled()) {
							logger.info("[send-smc] [success]" +
									" [spid:"+si.spid+"]" +
									" [mobile:"+si.mobile+"]" +
									" [product:" + si.product+"]" +
									" [channel:" + si.channel+"]" +
									" [feecode:" + si.feecode+"]" +
									" [isReal:" + (si.real==REAL_SMC) +"]");
						}
						if (si.real == REAL_SMC) {
							this.sendRealSmc(smcMessage);
						}
						this.notifyAllSmcSendListener(smcMessage);
					}
				}
			}
			// Pads each pass to checkInterval; a pass of 4,000 ms sleeps 26,000 ms, and one longer
			// than 30,000 ms starts the next pass at once.
			long sleepMillis = startTime+checkInterval-System.currentTimeMillis();
			if (sleepMillis > 0 ) {
				try{
					Thread.sleep(sleepMillis);
				} catch(Exception e) {}
			}
		}
	}
	/**
	 * Events whose source is not a SubscribeItem are logged at debug level and ignored.
	 */
	public void statusChanged(SubscribeStatusChangedEvent e) {
		Object source = e.getSource();
		if (!(source instanceof SubscribeItem)) {
			if (logger.isDebugEnabled()) {
				logger.debug("[statusChanged] [failure] source of Event not instanceof SubscribeItem");
			}
			return;
		}
		SubscribeItem si = (SubscribeItem)source;
		dealSubItem(si);
		return;
	}

	/**
	 * 手动发送话单
	 */
	public void sendSmcManual(String spid,String mobile,String feecode,String channel,String product){
		// The new record is due at once and marked REAL_SMC; addSmcRecord ignores it if this month
		// already has a matching record.
		SmcItem smcItem = new SmcItem();
		smcItem.spid = spid;
		smcItem.status = NEED_SEND_STAT;
		smcItem.mobile = mobile;
		smcItem.channel = channel;
		smcItem.feecode = feecode;
		smcItem.product = product;
		smcItem.real = REAL_SMC;
		smcItem.sendtime = new Date();//now
		addSmcRecord(smcItem);
	}
	
	/**
	 * 处理subscribe表发生变化时的情况
	 */
	protected void dealSubItem(SubscribeItem subItem) {
		
		// Statuses 10 to 19 create a record or revive a parked one; statuses 90 to 99 park a
		// pending one; all other statuses change nothing.
		if (subItem.getStatus() < 20 && subItem.getStatus()>=10) {
			SmcItem smcItem = getSmcRecord(subItem.getSpid(),subItem.getMobile(),subItem.getFeecode());
			SmcInfo info = null;
			// Province comes from the SubscribeItem here, unlike getSmcInfo, which derives it from
			// the mobile number.
			Map sis = smcInfos.get(subItem.getSpid());
			if (sis != null) {
				info = (SmcInfo)sis.get(subItem.getProvince());
				if (info == null) info = (SmcInfo)sis.get("default");
			}
			boolean absolute3dayfree = false;
			if (info != null) absolute3dayfree = info.absolute3DayFree;
			if (smcItem != null) {
				if (smcItem.status == UNSUB_STAT) {
					smcItem.status = NEED_SEND_STAT;
					// When threedayfree is false the revived record is due at once; when true it
					// keeps its original send time.
					if (absolute3dayfree == false) smcItem.sendtime = new Date();
					setSmcRecord(smcItem);
					if (logger.isDebugEnabled()) {
						logger.debug("[dealSubItem] [resub-in-unsub-period]" +
								" [spid:"+smcItem.spid+"]" +
								" [mobile:"+smcItem.mobile+"]" +
								" [product:" + smcItem.product+"]" +
								" [channel:" + smcItem.channel+"]" +
								" [prov:" + subItem.getProvince() + "]" +
								" [feecode:" + smcItem.feecode +"]" +
								" [sendTime:" + smcItem.sendtime+"]" +
								" [isReal:" + smcItem.real +"]");
					}
				}
				// A record in NEED_SEND_STAT or HAVE_SENT_STAT is left as it is.
				return;
			}
			// Outside the day window no record is made, so this subscription gets none this month
			// unless a later event falls inside it.
			if (canSendSmc(subItem.getSpid(),subItem.getProvince()) == false) {
				if (logger.isDebugEnabled()) {
					logger.debug("[dealSubItem] [terminate] [cant-send-smc]" +
							" [spid:"+subItem.getSpid()+"]" +
							" [mobile:"+subItem.getMobile()+"]" +
							" [product:" + subItem.getProduct()+"]" +
							" [channel:" + subItem.getChannel()+"]" +
							" [prov:" + subItem.getProvince() + "]" +
							"  [feecode:" + subItem.getFeecode() +"] ");
				}
				return;
			}
			smcItem = new SmcItem();
			smcItem.mobile = subItem.getMobile();
			smcItem.channel = subItem.getChannel();
			smcItem.feecode = subItem.getFeecode();
			smcItem.product = subItem.getProduct();
			smcItem.real = needRealSmc(subItem.getSpid(),subItem.getProvince())?REAL_SMC:SIMULATE_SMC;
			// Due after the free period, so a record made at 10:00 with freehour 72 becomes due at
			// 10:00 three days later.
			smcItem.sendtime = getSendTime(subItem.getSpid(),subItem.getProvince());
			smcItem.spid = subItem.getSpid();
			smcItem.status = NEED_SEND_STAT;
			addSmcRecord(smcItem);
			if (logger.isDebugEnabled()) {
				logger.debug("[dealSubItem] [success] [insert-smc]" +
						" [spid:"+smcItem.spid+"]" +
						" [mobile:"+smcItem.mobile+"]" +
						" [product:" + smcItem.product+"]" +
						" [channel:" + smcItem.channel+"]" +
						" [prov:" + subItem.getProvince() + "]" +
						"  [feecode:" + smcItem.feecode +"]" +
						" [sendTime:" + smcItem.sendtime+"]" +
						" [isReal:" + smcItem.real +"]");
			}
		}
		else if (subItem.getStatus() >= 90 && subItem.getStatus()<100) {
			SmcItem smcItem = getSmcRecord(subItem.getSpid(),subItem.getMobile(),subItem.getFeecode());
			if (smcItem == null) {
				if (logger.isDebugEnabled()) {
					logger.debug("[dealSubItem] [success] [unsub-but-no-smc]" +
							" [spid:"+subItem.getSpid()+"]" +
							" [mobile:"+subItem.getMobile()+"]" +
							" [product:" + subItem.getProduct()+"]" +
							" [channel:" + subItem.getChannel()+"]" +
							" [prov:" + subItem.getProvince() + "]" +
							"  [feecode:" + subItem.getFeecode() +"]" +
							" [sendTime:" + "-"+"]" +
							" [isReal:" + "-"+"]");
				}
				return;
			}
			// Parking the record takes it out of the NEED_SEND_STAT query, so it is not sent
			// unless a status 10 to 19 event revives it.
			if (smcItem.status == NEED_SEND_STAT) {
				smcItem.status = UNSUB_STAT;
				setSmcRecord(smcItem);
				if (logger.isDebugEnabled()) {
					logger.debug("[dealSubItem] [success] [unsub-in-free-period]" +
							" [spid:"+subItem.getSpid()+"]" +
							" [mobile:"+subItem.getMobile()+"]" +
							" [product:" + subItem.getProduct()+"]" +
							" [channel:" + subItem.getChannel()+"]" +
							" [prov:" + subItem.getProvince() + "]" +
							"  [feecode:" + subItem.getFeecode() +"]" +
							" [sendTime:" + "-"+"]" +
							" [isReal:" + "-"+"]");
				}
				return;
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("[dealSubItem] [success] [unsub-but-have-send-smc]" +
							" [spid:"+subItem.getSpid()+"]" +
							" [mobile:"+subItem.getMobile()+"]" +
							" [product:" + subItem.getProduct()+"]" +
							" [channel:" + subItem.getChannel()+"]" +
							" [prov:" + subItem.getProvince() + "]" +
							"  [feecode:" + subItem.getFeecode() +"]" +
							" [sendTime:" + "-"+"]" +
							" [isReal:" + "-"+"]");
				}
			}
		}
	}
	
}
