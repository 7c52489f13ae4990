/*
 * Turns a periodically fetched page of per-key queue counts into one alert level, and sends SMS
 * messages when an alert or recovery is reported. calculate keeps per-key history in prdInfos
 * between calls, so each point is compared with the counts from the previous point. The level
 * returned is the highest of all per-key levels. alert later reads the same map to list the keys
 * whose level is 10 or more. Every message goes out through sendMTMessage, which opens a new
 * transport for each send.
 */
package com.brivavex.ms.util.monitor;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.client.mt.concrete.BeepMTTransport;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.MessageLogFormatter;
import com.brivavex.ms.message.sms.mt.MTTextMessage;
import com.brivavex.tools.monitor.MonitorData;
import com.brivavex.tools.monitor.MonitorPoint;
import com.brivavex.tools.monitor.MonitorService;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 判断内网MO的队列增长情况，如果MSG>=20，并且队列消息增加，报警级别+1，队列消息减少，报警级别-1，低于20，报警级别归零.
 * 如达到警报级别，向相关人员报警
 */
public class MOQueueMonitorService implements MonitorService {

	/**
	 * One entry per property key ever seen in the data. Entries are never removed, so a key that
	 * stops appearing keeps its last state and can still be listed by alert.
	 */
	protected HashMap<String,PrdInfo> prdInfos = new HashMap<String,PrdInfo>();
	
	protected static class PrdInfo
	{
		/**
		 * Kept between 0 and 16 by calculate; a count of 1000 or more pins it at 8.
		 */
		protected int alertLevel;
		/**
		 * Starts at 0 for a new key and is overwritten with the count on every point that carries
		 * that key.
		 */
		protected int lastLeftMONumber;
	}
	
	
	/**
	 * 队列的名字
	 */
	@Override
	public String getName() {
		return "内网上行MO点播队列监控";
	}

	String dataUrl = "http://203.0.113.10:8080/monitor/mo_queue_moniter.jsp";

	public void setDataUrl(String dataUrl) {
		this.dataUrl = dataUrl;
	}

	@Override
	public URL getDataUrl() {
		try {
			// A malformed dataUrl prints a stack trace and yields null instead of throwing.
			return new URL(dataUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public long getMonitorInterval() {
		// Milliseconds: 1000*60 = 60000, one sample per minute.
		return 1000*60; 
	}

	@Override
	public long getAlertInterval() {
		return 1000*600; //10分钟报警一次
	}

	@Override
	public int getMinAlertLevel() {
		// The same threshold of 10 is hard-coded in alert's filter, so changing one without the
		// other makes the alert text list a different set of keys.
		return 10;
	}
	@Override
	public int getMaxNotifyLevel() {
		return 3;
	}

	@Override
	public Map<String, String> getChartSeriesPropertyName() {
		return null;
	}
	@Override
	public String getChartRangName() {
		return "";
	}

	@Override
	public int calculate(
			MonitorData dataOfLastPoint,
			int levelOfLastPoint,
			MonitorData dataOfCurrentPoint) {
		// On the first point only the HTTP status is checked; prdInfos is not touched, so per-key
		// trends start from zero counts at the second point.
		if(dataOfLastPoint == null)
		{
			//第一次检测
			if(dataOfCurrentPoint.getResponseCode()/100 !=2)
			{
				return 1;
			}
			return 0;
		}


		// Integer division keeps only the status class: 503/100 = 5, so any code outside 200–299
		// raises the last level by one, capped at 16.
		if(dataOfCurrentPoint.getResponseCode()/100 !=2)
		{
			//url不到
			int k = levelOfLastPoint + 1;
			if(k>16) k=16;
			return k;
		}
		
		String[] prdIds = dataOfCurrentPoint.getPropKeys();
		int maxAlert = 0;
		// A successful response with no properties gives a fixed 8, whatever the previous level,
		// and leaves prdInfos unchanged.
		if(prdIds.length == 0)
		{
			//什么属性都没有.
			return 8; 
		}
		
		for(int i=0;i<prdIds.length;i++)
		{
			PrdInfo pi = prdInfos.get(prdIds[i]);
			if(pi == null)
			{
				pi = new PrdInfo();
				prdInfos.put(prdIds[i], pi);
			}
			
			// A key without a readable integer counts as 0, which takes the below-20 branch and
			// resets that key.
			int left = dataOfCurrentPoint.getDataAsInteger(prdIds[i], 0);
			
			// Trace: previous count 30 at level 2; 45 makes it 3; 45 again is not greater, so it
			// drops to 2. A count of 1200 sets 8, and falling to 900 then gives 7, because 900 <=
			// 1200.
			if(left >= 1000)
			{
				//超过1K特殊对待
				pi.alertLevel = 8;
			}
			else if(left < 20)
			{
				pi.alertLevel = 0;
			}
			else if(left > pi.lastLeftMONumber)
			{
				if(pi.alertLevel < 16) pi.alertLevel+=1;
			}
			else if(left <= pi.lastLeftMONumber)
			{
				if(pi.alertLevel > 0) pi.alertLevel-=1;
			}  
			
			// Must come after the comparisons above, which need the previous count.
			pi.lastLeftMONumber = left;
			
			if(pi.alertLevel > maxAlert) maxAlert = pi.alertLevel;
			
		}
		
		return maxAlert;
	}

	String host = "203.0.113.20";
	int port = 7116;
	String profile = "beep://mt.example/outer_mt";

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}
	
	@Override
	public void alert(MonitorPoint p, long lastingTime) {
		String s = "";
		
		for(String k:prdInfos.keySet())
		{
			PrdInfo pi = prdInfos.get(k);
			if(pi.alertLevel >= 10)
			{
				// Drops the last five characters of the key, so a key must be at least five
				// characters long or substring throws. Each listed entry ends with a comma,
				// including the last.
				s += k.substring(0,k.length()-5)+"="+pi.lastLeftMONumber+",";
			}
		}
		
		// lastingTime is in milliseconds; integer division gives whole seconds, e.g. 125999
		// becomes 125.
		String content = "[报警]["+getName()+"]["+s+"]队列已持续"+(lastingTime/1000)+"秒增长";
		// A single message object is reused for every send. Each later block changes only the fee
		// mobile, fee code, product, price and recipient. Content, fee type, node, SP code and
		// action fields carry over from this first setup.
		MTTextMessage message = new MTTextMessage("cmcc-2000","","SYSTEM_ALERT","MONTH","dytldby",new MSISDN("13800000001"),new MSISDN("13800000001") , content);
		message.setFeeCode("-TPEMSB");
		message.setFeePrice(660);
		message.setFeeType("MONTH");
		message.setNode("beijing");
		message.setSpCode("10662000");
		message.setActionType("ALERT");
		message.setActionItem("ALERT");		
		// Sends run one after another; sendMTMessage catches its own failures, so a failed send
		// does not stop the remaining ones.
		sendMTMessage(host,port,profile,message);
		
		message.setFeeMobile(new MSISDN("13800000002"));
		message.setFeeCode("-TPLTXB");
		message.setProduct("dytlxby");
		message.setFeePrice(330);
		message.setToMobile(new MSISDN("13800000002"));
		sendMTMessage(host,port,profile,message);
		
		message.setFeeMobile(new MSISDN("13800000003"));
		message.setFeeCode("-TPLTXB");
		message.setProduct("dytlxby");
		message.setFeePrice(330);
		message.setToMobile(new MSISDN("13800000004"));
		sendMTMessage(host,port,profile,message);
		
		message.setFeeMobile(new MSISDN("13800000006"));
		message.setFeeCode("-TPLTXB");
		message.setProduct("dytlxby");
		message.setFeePrice(330);
		message.setToMobile(new MSISDN("13800000005"));
		sendMTMessage(host,port,profile,message);
		
		message.setFeeMobile(new MSISDN("13800000006"));
		message.setFeeCode("-TPLTXB");
		message.setProduct("dytlxby");
		message.setFeePrice(330);
		message.setToMobile(new MSISDN("13800000006"));
		sendMTMessage(host,port,profile,message);
		
		message.setFeeMobile(new MSISDN("13800000003"));
		message.setFeeCode("-TPLTXB");
		message.setProduct("dytlxby");
		message.setFeePrice(330);
		message.setToMobile(new MSISDN("13800000003"));
		sendMTMessage(host,port,profile,message); 		
	}
	
	@Override
	public void notify(MonitorPoint p, long lastingTime) {
		// Unlike alert, the text carries the point's level string rather than a per-key summary.
		// It then goes to the same recipient sequence as alert.
		String content = "[通知]["+getName()+"]["+p.getLevelAsString()+"]已持续"+(lastingTime/1000)+"秒，系统从错误中恢复";
		MTTextMessage message = new MTTextMessage("cmcc-2000","","SYSTEM_ALERT","MONTH","dytldby",new MSISDN("13800000001"),new MSISDN("13800000001") , content);
		message.setFeeCode("-TPEMSB");
		message.setFeePrice(660);
		message.setFeeType("MONTH");
		message.setNode("beijing");
		message.setSpCode("10662000");
		message.setActionType("ALERT");
		message.setActionItem("ALERT");
		
		sendMTMessage(host,port,profile,message);
		
		message.setFeeMobile(new MSISDN("13800000002"));
		message.setFeeCode("-TPLTXB");
		message.setProduct("dytlxby");
		message.setFeePrice(330);
		message.setToMobile(new MSISDN("13800000002"));
		sendMTMessage(host,port,profile,message);
		
		message.setFeeMobile(new MSISDN("13800000003"));
		message.setFeeCode("-TPLTXB");
		message.setProduct("dytlxby");
		message.setFeePrice(330);
		message.setToMobile(new MSISDN("13800000004"));
		sendMTMessage(host,port,profile,message);
		
		message.setFeeMobile(new MSISDN("13800000006"));
		message.setFeeCode("-TPLTXB");
		message.setProduct("dytlxby");
		message.setFeePrice(330);
		message.setToMobile(new MSISDN("13800000005"));
		sendMTMessage(host,port,profile,message);
		
		message.setFeeMobile(new MSISDN("13800000006"));
		message.setFeeCode("-TPLTXB");
		message.setProduct("dytlxby");
		message.setFeePrice(330);
		message.setToMobile(new MSISDN("13800000006"));
		sendMTMessage(host,port,profile,message);
		
		message.setFeeMobile(new MSISDN("13800000003"));
		message.setFeeCode("-TPLTXB");
		message.setProduct("dytlxby");
		message.setFeePrice(330);
		message.setToMobile(new MSISDN("13800000003"));
		sendMTMessage(host,port,profile,message);
	}

	@Override
	public String getDescription() {
		return "判断内网MO队列增长情况，如果MSG>=20，并且队列消息增加，报警级别+1，队列消息减少，报警级别-1，低于20，报警级别归零.如达到警报级别，向alice,bob,carol,dave等人报警";
	}
	
	
	/**
	 * Builds a fresh transport for one message, sends it and logs success or failure with the
	 * elapsed milliseconds to standard output. Any exception is caught here and the transport is
	 * closed in finally, so callers never see a send error.
	 */
	public static void sendMTMessage(String host,int port,String profile,MTMessage message)
	{
		BeepMTTransport transport = new BeepMTTransport();
		transport.setHost(host);
		transport.setPort(port);
		transport.setProfileUri(profile);
		long startTime = System.currentTimeMillis();
		try {
			transport.send(message);
			System.out.println("[send_succ] "+MessageLogFormatter.format(message)+" ["+(System.currentTimeMillis()-startTime)+"ms]");
		} catch (Exception e) {
			System.out.println("[send_failed] "+MessageLogFormatter.format(message)+" ["+(System.currentTimeMillis()-startTime)+"ms]");
			e.printStackTrace(System.out);
		}finally
		{
			transport.close();
		}
	}	
}
