/*
 * Sends an MT text message as a single HTTP GET to a configurable gateway URL, with the target
 * mobile and the UTF-8 encoded content as query parameters. The response code decides whether the
 * message is tagged OK or FAIL and whether the warning flag is set. Either way, the message is
 * then reported to an optional statistics gateway. It overrides the retrying send of its parent
 * without calling it, so nothing here is retried.
 */
package com.brivavex.ms.server.mt.outer;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.MessageLogFormatter;
import com.brivavex.ms.message.sms.mt.MTTextMessage;
import com.brivavex.ms.server.logic.stat.StatisticsGateway;
import com.brivavex.tools.servlet.HttpUtils;

import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class P2PMTTransport extends AbstractMTTransport {

	protected static Logger logger = Logger.getLogger("server.mt.outer.p2ptransport");

	protected boolean outerGatewayWarning = false;
	
	protected StatisticsGateway statisticGateway = null;
	
	public void setStatisticsGateway(StatisticsGateway gw) {
		statisticGateway = gw;
	}

	public boolean isOuterGatewayWarning() {
		return this.outerGatewayWarning;
	}

	public void clearOuterGatewayWarning() {
		this.outerGatewayWarning = false;
	}
	
	/**
	 * Ends with '&' so that send can append the p and m parameters directly.
	 */
	String url = "http://203.0.113.10:8080/queue/sendmsg.jsp?t=-1&";

	public void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * No lasting connection is kept, because each send makes its own HTTP request, so close and
	 * connect do nothing.
	 */
	public void close(){}
	
	protected void connect(long readtimeout) throws Exception{}

	public void send(MTMessage message) throws Exception{
		long startTime = System.currentTimeMillis();
		try{
			// Only the content is URL-encoded, and the mobile is appended as is. Example: mobile
			// 123 and content "a b" give "...&p=123&m=a+b".
			String sendUrl = url + "p=" + message.getToMobile() + "&m=" + URLEncoder.encode(message.getContentAsString(),"utf-8");
			Map headers = new HashMap();
        	byte[] responseBytes = HttpUtils.webGet(new URL(sendUrl), headers, this.connectTimeout, this.readTimeout); 
        	// Only a Response-Code entry equal to "200" in the headers map filled by webGet counts
        	// as success; any other code is recorded as FAIL without throwing.
        	if(headers.get("Response-Code") != null && headers.get("Response-Code").equals("200")) {
        		this.outerGatewayWarning = false;
        		message.setProperty("OUTER_GATEWAY_RESPONSE_RESULT", "OK");
        		message.setProperty("OUTER_GATEWAY_RESPONSE_RESULTSTR", "OK");
        		logger.info("[send_succ] [ret:" + new String(responseBytes) + "] [" + (System.currentTimeMillis() - startTime) + "ms] " + format(message));
        	} else {
        		this.outerGatewayWarning = true;
        		message.setProperty("OUTER_GATEWAY_RESPONSE_RESULT", "FAIL");
        		message.setProperty("OUTER_GATEWAY_RESPONSE_RESULTSTR", "FAIL");
        		logger.info("[send_failed] [ret:CODE-" + headers.get("Response-Code")+ "] [" + (System.currentTimeMillis() - startTime) + "ms] " + format(message));
        	}


			// For both OK and FAIL, the gateway ID property is set to the message's own ID before
			// statistics are recorded.
			message.setProperty("OUTER_GATEWAG_MSG_ID", message.getMessageId());
			if(statisticGateway!=null){
				statisticGateway.mtSend(message);                              	
			}
		}catch(Exception e){
			// URL-building, encoding and request errors land here; the 1000 ms pause delays the
			// caller before the exception is rethrown.
			this.outerGatewayWarning = true;
			logger.info("[send_failed] [" + (System.currentTimeMillis() - startTime) + "ms] " + format(message), e);
			Thread.sleep(1000);
			throw e;
		}
	}

	
	public static String format(MTMessage message) {
		return MessageLogFormatter.format(message);
	}
	/**
	 * Manual check: sends one sample message to the default URL, or to the p2p.url system property
	 * if it is set, and prints any error.
	 */
	public static void main(String[] args){
		MTTextMessage mt = new MTTextMessage("ziyou", "", "test", "FREE", "", new MSISDN("13800000000"), new MSISDN("13800000000"), "测试乙烯,好多东西");
		P2PMTTransport trans = new P2PMTTransport();
		trans.setUrl(System.getProperty("p2p.url", trans.url));
		try {
			trans.send(mt);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
