/*
 * Turns each HTTP sample of a status page into a severity level from 0 to 16 and reports alerts
 * and recoveries as text messages over a BEEP transport. calculate judges a sample by its response
 * code, the alive and warning flags and the session count stored under clientIp, stepping the
 * level up by one on failure and down by one on success. alert and notify build the same fee-coded
 * message and send it to six recipients in turn through sendMTMessage, which opens and closes a
 * transport per call.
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
import java.util.Map;

public class MOBeepServerMonitorService implements MonitorService {


	public String getName() {
		return "内网上行BeepServer";
	}

	// the client host whose sessions are counted
	String clientIp = "211.99.200.90";

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	String dataUrl = "http://203.0.113.91:8080/monitor/beepserver.jsp?bean=server_mo_beep_server";

	public void setDataUrl(String dataUrl) {
		this.dataUrl = dataUrl;
	}

	/**
	 * Returns null after printing the stack trace when dataUrl is malformed, so callers get no
	 * exception.
	 */
	public URL getDataUrl() {
		try {
			return new URL(dataUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}

	public long getMonitorInterval() {
		return 30000;
	}

	/**
	 * Five minutes: 5 * 60 * 1000 = 300000 ms.
	 */
	public long getAlertInterval() {
		return 5 * 60 * 1000L;
	}

	/**
	 * calculate climbs at most one per sample, so reaching 8 from 0 takes eight failing samples,
	 * four minutes at the 30-second interval.
	 */
	public int getMinAlertLevel() {
		return 8;
	}

	public int getMaxNotifyLevel() {
		return 1;
	}

	public Map<String,String> getChartSeriesPropertyName()
	{
		return null;
	}
	
	public String getChartRangName()
	{
		return "";
	}

	/**
	 * With no previous sample the result is 0 or 1; otherwise it is levelOfLastPoint plus or minus
	 * one, clamped to 0..16. Missing keys default to failing values: alive false, warning true,
	 * count 0. Example: last level 16 with a failing sample stays 16; last level 3 with a healthy
	 * one gives 2.
	 */
	public int calculate(MonitorData dataOfLastPoint, int levelOfLastPoint,
			MonitorData dataOfCurrentPoint) {
		if(dataOfLastPoint == null)
		{
			// Integer division keeps the hundreds digit, so 200 to 299 pass while 302 or 500 fail.
			if( dataOfCurrentPoint.getResponseCode() / 100 != 2)
			{
				return 1;
			}
			boolean alive = dataOfCurrentPoint.getDataAsBoolean("beepserver.alive",false);
			boolean warning = dataOfCurrentPoint.getDataAsBoolean("beepserver.warning",true);
			int num = dataOfCurrentPoint.getDataAsInteger(clientIp, 0);
			if((!alive) || (warning) || (num == 0)){
				return 1;
			}else{
				return 0;
			}
		}
		else
		{
			if( dataOfCurrentPoint.getResponseCode() / 100 != 2)
			{
				int k = levelOfLastPoint + 1;
				if( k > 16)
					k = 16;
				return k;
			}
			boolean alive = dataOfCurrentPoint.getDataAsBoolean("beepserver.alive",false);
			boolean warning = dataOfCurrentPoint.getDataAsBoolean("beepserver.warning",true);
			int num = dataOfCurrentPoint.getDataAsInteger(clientIp, 0);
			if((!alive) || (warning) || (num == 0))
			{
				int k = levelOfLastPoint + 1;
				if( k > 16)
					k = 16;
				return k;
					
			}else{
				if( levelOfLastPoint > 0)
					return levelOfLastPoint - 1;
				else
					return 0;
			}
			
		}
		
	}

	String host = "203.0.113.130";
	int port = 7116;
	String profile = "beep://sms.example/outer_mt";

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}
	
	/**
	 * Later checks overwrite the reason, so zero sessions beats the warning flag, which beats a
	 * dead service; with none failing the unknown-error text stays. One message object is reused,
	 * only its recipient changed between sends.
	 */
	public void alert(MonitorPoint p,long lastingTime) {
		String s = "未知错误";
		if(!p.getData().getDataAsBoolean("beepserver.alive",false)){
			s = "上行已停止服务";
		}
		if(p.getData().getDataAsBoolean("beepserver.warning",true)){
			s = "新链接已不能建立";
		}
		int num = p.getData().getDataAsInteger(clientIp, 0);;
		if(num == 0){
			s = "没有产品服务器连接";
		}
		// lastingTime is in milliseconds and shown in whole seconds, e.g. 125400 gives 125.
		String content = "[报警]["+ getName() +"]["+ p.getLevelAsString() + "]"
				+ "已持续"+ (lastingTime / 1000) +"秒，"+ s +",请立即检查mo_beep_server.log";
		MTTextMessage message = new MTTextMessage("cmcc-2000", "", "SYSTEM_ALERT", "MONTH", "dytldby", new MSISDN("13800000001"), new MSISDN(
				"13800000001"), content);
		message.setFeeCode("-TPEMSB");
		message.setFeePrice(660);
		message.setFeeType("MONTH");
		message.setNode("beijing");
		message.setSpCode("10662000");
		message.setActionType("ALERT");
		message.setActionItem("ALERT");
		sendMTMessage(host, port, profile, message);
		message.setToMobile(new MSISDN("13800000002"));
		sendMTMessage(host, port, profile, message);
		message.setToMobile(new MSISDN("13800000003"));
		sendMTMessage(host, port, profile, message);
		message.setToMobile(new MSISDN("13800000004"));
		sendMTMessage(host, port, profile, message);
		message.setToMobile(new MSISDN("13800000005"));
		sendMTMessage(host, port, profile, message);
		message.setToMobile(new MSISDN("13800000006"));
		sendMTMessage(host, port, profile, message);

	}

	/**
	 * Same fields and recipient sequence as alert, but with a recovery text and no reason.
	 */
	public void notify(MonitorPoint p,long lastingTime) {
		String content = "[通知]["+ getName() +"]["+ p.getLevelAsString() + "]"
				+ "已持续"+ (lastingTime / 1000) +"秒，系统从错误中恢复";
		MTTextMessage message = new MTTextMessage("cmcc-2000", "", "SYSTEM_ALERT", "MONTH", "dytldby", new MSISDN("13800000001"), new MSISDN(
				"13800000001"), content);
		message.setFeeCode("-TPEMSB");
		message.setFeePrice(660);
		message.setFeeType("MONTH");
		message.setNode("beijing");
		message.setSpCode("10662000");
		message.setActionType("ALERT");
		message.setActionItem("ALERT");
		sendMTMessage(host, port, profile, message);
		message.setToMobile(new MSISDN("13800000002"));
		sendMTMessage(host, port, profile, message);
		message.setToMobile(new MSISDN("13800000003"));
		sendMTMessage(host, port, profile, message);
		message.setToMobile(new MSISDN("13800000004"));
		sendMTMessage(host, port, profile, message);
		message.setToMobile(new MSISDN("13800000005"));
		sendMTMessage(host, port, profile, message);
		message.setToMobile(new MSISDN("13800000006"));
		sendMTMessage(host, port, profile, message);
	}
	
	public String getDescription() {
		String s = "将直接跳过内网，向2000北京接入点的外网，用价格为6.6元的包月计费代码-TPEMSB，将管理员13800000001发送报警短信";
		return s;
	}
	
	/**
	 * A fresh transport per message, closed in finally; send failures are logged to standard
	 * output with elapsed time and not rethrown, so one failed recipient does not stop the later
	 * sends.
	 */
	public static void sendMTMessage(String host, int port, String profile,
			MTMessage message) {
		BeepMTTransport bmt = new BeepMTTransport();
		bmt.setHost(host);
		bmt.setPort(port);
		bmt.setProfileUri(profile);
		long s = System.currentTimeMillis();
		try {
			bmt.send(message);
			System.out.println("[send_succ] " + MessageLogFormatter.format(message) + " [" + (System.currentTimeMillis() - s) + "ms]");
		} catch (Exception e) {
			System.out.println("[send_failed] " + MessageLogFormatter.format(message) + " [" + (System.currentTimeMillis() - s) + "ms]");
			e.printStackTrace(System.out);
		} finally {
			bmt.close();
		}
	}

}
