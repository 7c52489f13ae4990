/*
 * Judges whether a remote BEEP server is healthy from three properties on a fetched status page.
 * The three properties are an alive flag, a warning flag and the session count for clientIp.
 * calculate keeps no state of its own; it derives each level from the previous level, rising by
 * one per unhealthy point and falling by one per healthy point. alert turns the same three
 * properties into a reason text and sends it to several recipients. notify sends a recovery
 * message to one recipient, all through sendMTMessage.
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

public class MTBeepServerMonitorService implements MonitorService {

	/**
	 * MT beep server
	 */
	@Override
	public String getName() {
		return "内网下行BeepServer";
	}

	// the client host whose sessions are counted
	String clientIp = "211.99.200.90";

	/**
	 * Also the property key read for the session count, in both calculate and alert.
	 */
	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	String dataUrl = "http://203.0.113.10:8080/mt_server/monitor/beepserver.jsp";

	public void setDataUrl(String dataUrl) {
		this.dataUrl = dataUrl;
	}

	@Override
	public URL getDataUrl() {
		try {
			// A malformed dataUrl prints a stack trace and yields null.
			return new URL(dataUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public long getMonitorInterval() {
		// Sampled every 30 s.
		return 30*1000;
	}

	@Override
	public long getAlertInterval() {
		return 300*1000; //5分钟报警一次
	}

	@Override
	public int getMinAlertLevel() {
		// Starting from 1 on a bad first point and adding one per point, level 8 is reached at the
		// eighth consecutive failing point, 7 × 30 s = 210 s after the first.
		return 8;
	}
	@Override
	public int getMaxNotifyLevel() {
		return 1;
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
		// Missing properties fall back to unhealthy values: alive false, warning true and count 0.
		// So the server counts as healthy only when all three are present and good.
		if(dataOfLastPoint == null)
		{
			//第一次检测
			if(dataOfCurrentPoint.getResponseCode()/100 !=2)
			{
				return 1;
			}
			
			boolean alive = dataOfCurrentPoint.getDataAsBoolean("beepserver.alive", false);
			boolean warning = dataOfCurrentPoint.getDataAsBoolean("beepserver.warning", true);
			int num = dataOfCurrentPoint.getDataAsInteger(clientIp, 0);
			
			
			if(alive && !warning && num !=0)
			{
				//表示服务正常
				return 0;
				
			}
			else
			{
				return 1;
			}
		}
		
		// Any status outside 200–299 raises the level by one, up to 16.
		if(dataOfCurrentPoint.getResponseCode()/100 !=2)
		{
			//url不到
			int k = levelOfLastPoint + 1;
			if(k>16) k=16;
			return k;
		}
		
		boolean alive = dataOfCurrentPoint.getDataAsBoolean("beepserver.alive", false);
		boolean warning = dataOfCurrentPoint.getDataAsBoolean("beepserver.warning", true);
		int num = dataOfCurrentPoint.getDataAsInteger(clientIp, 0);
		
		
		// Recovery steps down one per healthy point, so falling from 16 to 0 takes 16 points, i.e.
		// 8 minutes.
		if(alive && !warning && num !=0)
		{
			//表示服务正常
			if(levelOfLastPoint > 0)
			{
				return levelOfLastPoint - 1;
			}
			else
			{
				return 0;
			}
			
		}
		else
		{
			// Any single failed condition raises the level by one, capped at 16.
			int k = levelOfLastPoint + 1;
			if(k > 16)
			{
				k=16;
			}
			return k;
		}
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
		
		String s = "未知错误";
		// The three checks run in order and each later match overwrites s. With several failures,
		// the connection-count text wins over the warning text, which wins over the stopped text.
		if(p.getData().getDataAsBoolean("beepserver.alive", false) == false)
		{
			s = "下行已停止服务";
		}
		if(p.getData().getDataAsBoolean("beepserver.warning", true) == true){
			s = "新链接已不能建立";
		}
		if(p.getData().getDataAsInteger(clientIp, 0) == 0)
		{
			s = "没有产品服务器连接";
		}
		String content = "[报警]["+getName()+"]["+p.getLevelAsString()+"]已持续"+(lastingTime/1000)+"秒，"+s+",请立即检查mt_beep_server.log";
		// The first send goes to the recipient given here. The later sends change only the
		// recipient, so the fee mobile and fee settings stay as set in this setup.
		MTTextMessage message = new MTTextMessage("cmcc-2000","","SYSTEM_ALERT","MONTH","dytldby",new MSISDN("13800000001"),new MSISDN("13800000001") , content);
		message.setFeeCode("-TPEMSB");
		message.setFeePrice(660);
		message.setFeeType("MONTH");
		message.setNode("beijing");
		message.setSpCode("10662000");
		message.setActionType("ALERT");
		message.setActionItem("ALERT");
		
		sendMTMessage(host,port,profile,message);
		
		message.setToMobile(new MSISDN("13800000007"));
		sendMTMessage(host,port,profile,message);
		message.setToMobile(new MSISDN("13800000002"));
		sendMTMessage(host,port,profile,message);
		message.setToMobile(new MSISDN("13800000004"));
		sendMTMessage(host,port,profile,message);
		message.setToMobile(new MSISDN("13800000008"));
		sendMTMessage(host,port,profile,message);
		message.setToMobile(new MSISDN("13800000005"));
		sendMTMessage(host,port,profile,message);
	}
	
	@Override
	public void notify(MonitorPoint p, long lastingTime) {
		// Sends only to the recipient given in the constructor, unlike alert.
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
	}

	@Override
	public String getDescription() {
		return "将直接跳过内网，向2000北京接入点的外网，用价格为6.6元的包月计费代码-TPEMSB，将管理员13800000001发送报警短信";
	}
	
	
	/**
	 * Same steps as MOQueueMonitorService.sendMTMessage: one new transport per message, errors
	 * caught and logged to standard output, and the transport closed in finally.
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
