/*
 * Tracks, for a fixed list of node ids, whether each node's count on a gateway status page keeps
 * growing between samples, and turns that into a level from 0 to 16. calculate writes its findings
 * into the current sample under "error" and "errorNodes", and the next call reads them back from
 * the previous sample, so the sample data carries state between calls. alert sends the stored
 * error text, notify sends a recovery notice, and the CheckFlag notify announces a manual check
 * window, each to one recipient through sendMTMessage. Sampling and alert intervals depend on the
 * hour of day.
 */
package com.brivavex.ms.util.monitor;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.client.mt.concrete.BeepMTTransport;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.MessageLogFormatter;
import com.brivavex.ms.message.sms.mt.MTTextMessage;
import com.brivavex.tools.monitor.CheckFlagSettingNotify;
import com.brivavex.tools.monitor.MonitorData;
import com.brivavex.tools.monitor.MonitorPoint;
import com.brivavex.tools.monitor.MonitorService;
import com.brivavex.tools.monitor.MonitorThread;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class MOGatewayMonitorService implements MonitorService, CheckFlagSettingNotify {

	public String getName() {
		return "各接入点内网上行数量监控";
	}

	String dataUrl = "http://203.0.113.91:8080/monitor/mogateway.jsp?bean=server_mo_core_gateway_server";

	public void setDataUrl(String dataUrl) {
		this.dataUrl = dataUrl;
	}

	public URL getDataUrl() {
		try {
			return new URL(dataUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Hours 1 through 5 give 300 s; every other hour, including 0, gives 120 s. E.g. at 00:30 the
	 * result is 120000 ms, at 03:00 it is 300000 ms.
	 */
	public long getMonitorInterval() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		if ( hour > 0 && hour < 6 ){
			return 300 * 1000L;
		}else{
			return 120 * 1000L;
		}
	}

	/**
	 * Hours 0–1 give 20 min, 2–5 give 60 min, 6–7 give 20 min, 8 gives 10 min, and 9–23 fall
	 * through to 5 min.
	 */
	public long getAlertInterval() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		if( hour >= 0 && hour < 2 ){
			return 20 * 60 * 1000L;
		}else if(hour < 6 ){
			return 60 * 60 * 1000L;
		}else if(hour < 8 ){
			return 20 * 60 * 1000L;
		}else if(hour < 9 ){
			return 10 * 60 * 1000L;
		}
		return 5 * 60 * 1000L;
	}

	public int getMinAlertLevel() {
		return 8;
	}

	public int getMaxNotifyLevel() {
		return 1;
	}

	public Map<String, String> getChartSeriesPropertyName() {
		return null;
	}

	public String getChartRangName() {
		return "";
	}

	
	/**
	 * Counts are read under these keys; their order sets the order of names in errorNodes and in
	 * getDescription.
	 */
	String []nodeIds = new String[]{"cmcc-2000.shanghai","cmcc-2000.liaoning","cmcc-2000.jiangsu","cmcc-2000.zhejiang","cmcc-2000.guangdong","cmcc-2000.hunan","cmcc-2000.shandong","cmcc-8228.shanghai","unicom-9000.beijing"};
	/**
	 * First sample: level 1 on any failure, else 0. Later: an unreachable page or the warning flag
	 * (true when missing) raise the level by one, capped at 16. Otherwise a node is stale when its
	 * count did not grow; stale in two consecutive samples raises the level, stale only now keeps
	 * it, none stale lowers it, floored at 0.
	 */
	public int calculate(MonitorData dataOfLastPoint, int levelOfLastPoint,
			MonitorData dataOfCurrentPoint) {
		if (dataOfLastPoint == null) {
			if (dataOfCurrentPoint.getResponseCode() / 100 != 2) {
				dataOfCurrentPoint.setData("error", "监控页面无法访问，服务器可能宕机");
				return 1;
			}
			boolean warning = dataOfCurrentPoint.getDataAsBoolean("mogateway.warning", true);
			if(warning){
				dataOfCurrentPoint.setData("error", "出现警告标记，可能某产品队列已满");
				return 1;
			}
			String s = "";
			// With nothing to compare against, only a zero or missing count marks a node; names
			// join with trailing commas, e.g. "a,b,".
			for(int i=0;i<nodeIds.length;i++){
				int num = dataOfCurrentPoint.getDataAsInteger(nodeIds[i], 0);
				if(num == 0){
					s += nodeIds[i]+",";
				}
			}
			if(s.length() > 0){
				dataOfCurrentPoint.setData("error", s+"接入点内网接收不到上行");
				dataOfCurrentPoint.setData("errorNodes", s);
				return 1;
			}else{
				return 0;
			}
		} else {
			if (dataOfCurrentPoint.getResponseCode() / 100 != 2) {
				int k = levelOfLastPoint + 1;
				if (k > 16)
					k = 16;
				dataOfCurrentPoint.setData("error", "监控页面无法访问，服务器可能宕机");
				return k;
			}
			
			boolean warning = dataOfCurrentPoint.getDataAsBoolean("mogateway.warning", true);
			if(warning){
				dataOfCurrentPoint.setData("error", "出现警告标记，可能某产品队列已满");
				int k = levelOfLastPoint + 1;
				if (k > 16)
					k = 16;
				return k;
			}
			
			// Nodes found stale in the previous sample; empty when it recorded none.
			String errorNodeStr = dataOfLastPoint.getData("errorNodes");
			if(errorNodeStr == null) errorNodeStr = "";
			
			ArrayList<String> al = new ArrayList<String>();
			String s = "";
			for(int i=0;i<nodeIds.length;i++){
				int num = dataOfCurrentPoint.getDataAsInteger(nodeIds[i], 0);
				int lastNum = dataOfLastPoint.getDataAsInteger(nodeIds[i], 0);
				// Equal counts mean no new traffic; a lower count is treated the same.
				if(num <= lastNum){
					al.add(nodeIds[i]);
					s += nodeIds[i]+",";
				}
			}
			for(int i=0;i<al.size();i++){
				String str = al.get(i);
				// Matched by substring against the previous comma-joined list; the first node
				// stale twice decides the error text and returns at once.
				if(errorNodeStr.indexOf(str) >= 0){
					//连续两次没有新的上行
					int k = levelOfLastPoint + 1;
					if (k > 16)
						k = 16;
					dataOfCurrentPoint.setData("error", str+"接入点内网接收不到上行");
					dataOfCurrentPoint.setData("errorNodes", s);
					return k;
				}
			}
			// First time stale: record the list so the next sample can confirm it, carry over the
			// prior error text, and hold the level.
			if(al.size() > 0){
				//第一次出错
				dataOfCurrentPoint.setData("errorNodes", s);
				if(dataOfLastPoint.getData("error") != null){
					dataOfCurrentPoint.setData("error", dataOfLastPoint.getData("error"));
				}
				return levelOfLastPoint;
			}else{
				// Every node advanced, so step down by one and mark recovery.
				int k = levelOfLastPoint - 1;
				dataOfCurrentPoint.setData("error", "系统有恢复的迹象");
				if (k < 0)
					k = 0;
				return k;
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
	 * Reads the error text written by calculate; if none was set, concatenation prints "null".
	 */
	public void alert(MonitorPoint p, long lastingTime) {
		String s = p.getData().getData("error");
		
		String content = "[报警][" + getName() + "][" + p.getLevelAsString() + "]已持续" + (lastingTime / 1000) + "秒，" + s + ",请检查内外网";
		MTTextMessage message = new MTTextMessage("cmcc-2000", "", "SYSTEM_ALERT", "MONTH", "dytldby", new MSISDN("13800000002"),
				new MSISDN("13800000002"), content);
		message.setFeeCode("-TPEMSB");
		message.setFeePrice(660);
		message.setFeeType("MONTH");
		message.setNode("beijing");
		message.setSpCode("10662000");
		message.setActionType("ALERT");
		message.setActionItem("ALERT");
		sendMTMessage(host, port, profile, message);

	}

	public void notify(MonitorPoint p, long lastingTime) {
		String content = "[通知][" + getName() + "][" + p.getLevelAsString() + "]已持续" + (lastingTime / 1000) + "秒，系统从错误中恢复";
		MTTextMessage message = new MTTextMessage("cmcc-2000", "", "SYSTEM_ALERT", "MONTH", "dytldby", new MSISDN("13800000002"),
				new MSISDN("13800000002"), content);
		message.setFeeCode("-TPEMSB");
		message.setFeePrice(660);
		message.setFeeType("MONTH");
		message.setNode("beijing");
		message.setSpCode("10662000");
		message.setActionType("ALERT");
		message.setActionItem("ALERT");
		sendMTMessage(host, port, profile, message);
	}

	public String getDescription() {
		
		String s = "<br>";
		for(int i=0;i<nodeIds.length;i++){
			s += nodeIds[i]+"<br>";
		}
		return "将直接跳过内网，向2000北京接入点的外网，用价格为6.6元的包月计费代码-TPEMSB，将管理员13800000001发送报警短信<br>上午9点至24点，60秒没有上行报警级别升级，其他时间300秒没有上行报警级别升级<br>目前监控的上行点有：" + s + "如需增加更多接入点监控，请找管理员";
	}

	public static void sendMTMessage(String host, int port, String profile, MTMessage message) {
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

	/**
	 * The remaining seconds come from cf.endTime at send time, e.g. an endTime 90 s ahead gives
	 * 90; the recipient set here is the same one passed to the constructor.
	 */
	@Override
	public void notify(MonitorThread.CheckFlag cf) {
		String content = "[公告][" + getName() + "][" + cf.administrator + "]系统" + ((cf.endTime - System.currentTimeMillis()) / 1000)
				+ "秒内进行人工检测，不再发送报警直到恢复：" + cf.information;
		MTTextMessage message = new MTTextMessage("cmcc-2000", "", "SYSTEM_ALERT", "MONTH", "dytldby", new MSISDN("13800000002"),
				new MSISDN("13800000002"), content);
		message.setFeeCode("-TPEMSB");
		message.setFeePrice(660);
		message.setFeeType("MONTH");
		message.setNode("beijing");
		message.setSpCode("10662000");
		message.setActionType("ALERT");
		message.setActionItem("ALERT");
		message.setToMobile(new MSISDN("13800000002"));
		sendMTMessage(host, port, profile, message);
	}

}
