/*
 * Sends MT messages to an internal gateway over a pooled Lamp connection and waits for the
 * matching reply; main builds one message from command-line flags and sends it once. send borrows
 * a connection from the inherited selector and writes a request tagged with a new sequence number.
 * It then looks for the reply in the inherited messageMap, keyed by that request, waiting on the
 * request's monitor for up to timeout ms. A reply with no exception means success; otherwise the
 * reply's exception, a timeout exception or a no-reply exception is thrown.
 */
package com.brivavex.ms.client.mt.concrete;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.client.mt.MTTransport;
import com.brivavex.ms.lamp.LampClientAdapter;
import com.brivavex.ms.lamp.message.MessageFactory;
import com.brivavex.ms.lamp.message.SEND_MT_TO_INNER_GATEWAY_REQ;
import com.brivavex.ms.lamp.message.SEND_MT_TO_INNER_GATEWAY_RESP;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.MessageLogFormatter;
import com.brivavex.ms.message.sms.mt.MTSMCMessage;
import com.brivavex.ms.message.sms.mt.MTTextMessage;
import com.brivavex.ms.message.sms.mt.MTWapushMessage;
import com.brivavex.tools.transport.Connection;
import com.brivavex.tools.transport.SelectorPolicy;

import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

/**
 * 通过Lamp连接向内部网关下发短信的类。
 *
 */
public class LampMTTransport extends LampClientAdapter implements MTTransport{
	 
	/**
	 * Milliseconds, used both as the wait for a pooled connection and as the wait for the reply,
	 * so one send can block for about twice this value.
	 */
	long timeout = 1000L;
	
	public LampMTTransport(){
		
	}
	
	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	} 
	
	public LampMTTransport(String host, int port, int minConnectionNum, int maxConnectionNum) throws Exception {
		super(host, port, minConnectionNum, maxConnectionNum);
	}
	
	public void send(MTMessage message) throws Exception{
		Connection conn = null;
		// Blocks up to timeout ms for a free connection; a null result means the pool could not
		// supply one in time.
		conn = selector.takeoutConnection(SelectorPolicy.DefaultClientModelPolicy , timeout);
		if(conn == null){
			throw new Exception("no avaiable connection");
		}

		// The request object itself is both the key under which the reply is looked up in
		// messageMap and the monitor waited on below.
		SEND_MT_TO_INNER_GATEWAY_REQ req = new SEND_MT_TO_INNER_GATEWAY_REQ(MessageFactory.nextSequnceNum(), message); 

		try{
			conn.writeMessage(req);
		}catch(IOException e){
			// A connection whose write failed is closed before the IOException is rethrown.
			conn.close();
			throw e;
		}
		// This deadline only tells a timed-out wait apart from a wake-up that came without a
		// reply.
		long endTime = System.currentTimeMillis() + timeout;
		// The reply may already have arrived while the request was being written, so it is checked
		// before any waiting.
		SEND_MT_TO_INNER_GATEWAY_RESP res =  (SEND_MT_TO_INNER_GATEWAY_RESP)messageMap.remove(req);
		if(res == null){
			try{
				synchronized(req){
					// Testing containsKey while holding the request's lock skips the wait when the
					// reply landed after the first remove; wait returns on notify, on timeout or
					// spuriously.
					if(!messageMap.containsKey(req)) req.wait(timeout);
				}
			}catch(InterruptedException e){
				e.printStackTrace();
				// The interrupt flag is restored so callers can still see it, and the code falls
				// through to one last lookup.
				Thread.currentThread().interrupt();
			}
			res =  (SEND_MT_TO_INNER_GATEWAY_RESP)messageMap.remove(req);
		}
		if(res != null){
			if(res.getException() == null) return;
			else throw res.getException();
		}

		// Example: with timeout 1000 and endTime 6000, a check at 6001 throws the timeout message,
		// while a wake-up at 5400 with no reply throws "no reply".
		if(System.currentTimeMillis() > endTime){
			throw new Exception("timeout ["+timeout+"ms] for waiting reply of sending message");
		}else{
			throw new Exception("no reply of sending message");
		}
	}
	
	/**
	 * 从命令行下发短信
	 */
	public static void main(String[] args) throws Exception{
		// log4j is configured in code so only ERROR and above reach the console, with level, time
		// and message per line.
		Properties props = new Properties();
		props.setProperty("log4j.rootLogger","ERROR,A");
		props.setProperty("log4j.appender.A","org.apache.log4j.ConsoleAppender");
		props.setProperty("log4j.appender.A.layout","org.apache.log4j.PatternLayout");
		props.setProperty("log4j.appender.A.layout.ConversionPattern","[%p] %-d{yyyy-MM-dd HH:mm:ss} %m%n");
		PropertyConfigurator.configure(props);
		
		// Defaults used when the matching flag is absent.
		String spid = "cmcc-1000";
		String spCode = "1000";
		String toicp = "";
		String product = "UNKNOWN_PRODUCT";
		String feeCategory = "FREE";
		String channel = "UNKNOWN_UNKNOWN_UNKNOWN";
		MSISDN toMobile = null;
		MSISDN feeMobile = null;
		String url = null;
		String content = null;
		String node = null;
		String feecode = null;
		String feetype = null;
		int feeprice = 0;
		String actiontype = null;
		String actionitem = null;
		String linkid = null;
		boolean smc = false;
		String host = "203.0.113.10";
		int port = 61000;

		// Each recognised flag consumes the next argument. A flag given as the last argument, or
		// any unknown token, is skipped silently, and -h prints usage and exits at once.
		for(int i=0;i<args.length;i++){
			if(args[i].equals("-spid") && i+1<args.length){
				spid = args[i+1];
				i++;
			}else if(args[i].equals("-spcode") && i+1<args.length){
				spCode = args[i+1];
				i++;
			}else if(args[i].equals("-toicp") && i+1<args.length){
				toicp = args[i+1];
				i++;
			}else if(args[i].equals("-product") && i+1<args.length){
				product = args[i+1];
				i++;
			}else if(args[i].equals("-fee") && i+1<args.length){
				feeCategory = args[i+1];
				i++;
			}else if(args[i].equals("-channel") && i+1<args.length){
				channel = args[i+1];
				i++;
			}else if(args[i].equals("-to") && i+1<args.length){
				toMobile = new MSISDN(args[i+1]);
				i++;
			}else if(args[i].equals("-from") && i+1<args.length){
				feeMobile = new MSISDN(args[i+1]);
				i++;
			}else if(args[i].equals("-content") && i+1<args.length){
				content = args[i+1];
				i++;
			}else if(args[i].equals("-host") && i+1<args.length){
				host = args[i+1];
				i++;
			}else if(args[i].equals("-port") && i+1<args.length){
				// A non-numeric value throws NumberFormatException out of main.
				port = Integer.parseInt(args[i+1]);
				i++;
			}else if(args[i].equals("-url") && i+1<args.length){
				url = args[i+1];
				i++;
			}else if(args[i].equals("-node") && i+1<args.length){
				node = args[i+1];
				i++;
			}else if(args[i].equals("-actiontype") && i+1<args.length){
				actiontype = args[i+1];
				i++;
			}else if(args[i].equals("-actionitem") && i+1<args.length){
				actionitem = args[i+1];
				i++;
			}else if(args[i].equals("-feecode") && i+1<args.length){
				feecode = args[i+1];
				i++;
			}else if(args[i].equals("-linkid") && i+1<args.length){
				linkid = args[i+1];
				i++;
			}else if(args[i].equals("-feetype") && i+1<args.length){
				feetype = args[i+1];
				i++;
			}else if(args[i].equals("-smc") && i+1<args.length){
				// Only the exact string "true" turns this on; any other value leaves it false.
				smc = args[i+1].equals("true");
				i++;
			}else if(args[i].equals("-feeprice") && i+1<args.length){
				feeprice = Integer.parseInt(args[i+1]);
				i++;
			}else if(args[i].equals("-h")){
				printHelp();
				System.exit(0);
			}
		}

		// The process exits with status 0 even when a required argument is missing.
		if(toMobile == null || content ==null ){
			System.out.println("缺少必须的参数，toMobile或者content，请用-h查询帮助信息。");
			System.exit(0);
		}
		
		// 将内容按GBK编码后再以GBK解码，不能用GBK表示的字符被替换
		content = new String(content.getBytes("GBK"), "GBK");
		
		// Without -from, the recipient is also the charged number.
		if(feeMobile ==null) feeMobile = toMobile; 

		MTMessage message = null;
		// smc takes precedence over url; otherwise a url selects a WAP push and its absence a
		// plain text message. The SMC message gets the content bytes in the platform default
		// charset.
		if(smc){
			message = new MTSMCMessage(spid,toicp,8,toMobile, toMobile, product, "MONTH", null ,content.getBytes(), null, null,channel);
		}else{
			if(url==null){
				message = new MTTextMessage(spid, toicp, product, feeCategory, channel, toMobile, feeMobile, content);
			}else{
				message = new MTWapushMessage(spid, toicp, toMobile, feeMobile, product, feeCategory, channel, url, content);
			}
		}
		
		message.setSpCode(spCode);
		
		if(linkid != null) message.setLinkId(linkid);
		if(node != null) message.setNode(node);
		if(actionitem != null) message.setActionItem(actionitem);
		if(actiontype != null) message.setActionType(actiontype);

		// Fee price and fee type are applied only together with -feecode, so -feeprice alone has
		// no effect.
		if(feecode != null){
			message.setFeeCode(feecode);
			message.setFeePrice(feeprice);
			if(feetype != null){
				message.setFeeType(feetype); 
			}
		}

		// A pool of exactly one connection for this single send.
		LampMTTransport transport = new LampMTTransport(host,port,1,1);

		// The elapsed time in both result lines covers only the send.
		long startTime = System.currentTimeMillis();
		
		try{
			transport.send(message);
			System.out.println("[send_succ] "+ MessageLogFormatter.format(message) + " ["+(System.currentTimeMillis()-startTime)+"ms]");
		}catch(Exception e){
			System.out.println("[send_failed] "+ MessageLogFormatter.format(message) + " ["+(System.currentTimeMillis()-startTime)+"ms]");
			e.printStackTrace(System.out);
		}finally{
			// The transport is closed whether the send succeeded or failed.
			transport.close();
		}
		
		System.exit(0);
	}

	public static void printHelp(){
		System.out.println("Usage: java -cp . com.brivavex.ms.client.mt.concrete.BeepMTTransport [options]");
		System.out.println("version: 1.0.0");
		System.out.println("author: sample-author");
		System.out.println("options:");
		System.out.println("        -spid spid 运营商的标识，可选项，默认为cmcc");
		System.out.println("        -smc smc 是否为话单,可选项,默认为 false");
		System.out.println("        -spcode spcode 运营商的特服号，可选项，默认为2000");
		System.out.println("        -toicp toicp 长号码，可选项，默认为空字符");
		System.out.println("        -product product 产品标识符，可选项，默认为unknown_product");
		System.out.println("        -fee feecategory 产品的计费种类，可选项，默认为dbfee");
		System.out.println("        -channel channel 渠道标识符，可选项，默认为unknown_channel");
		System.out.println("        -from fromMobile 消息计费的手机号码，可选项，默认为toMobile");
		System.out.println("        -to toMobile 消息接收的手机号码，必选项");
		System.out.println("        -url url wappush的链接地址，如果设置此属性，表明是发送wappush消息，必选项");
		System.out.println("        -content content 消息内容，必选项");
		System.out.println("        -host host 下行网关的TCP的地址，可选项，默认为203.0.113.20");
		System.out.println("        -port port 下行网关的TCP端口，可选项，默认为60000");
		System.out.println("        -uri uri Beep Profile的标识符，可选项，默认为beep://gateway.example/mt");
		System.out.println("        -node node 接入点，可选项，默认为null");
		System.out.println("        -actiontype actiontype 动作类型，可选项，默认为null");
		System.out.println("        -actionitem actionitem 动作条目，可选项，默认为null");
		System.out.println("        -feecode feecode 计费代码，可选项，默认为null");
		System.out.println("        -feetype feetype 计费类型，可选项，默认为null");
		System.out.println("        -feeprice price 价格，可选项，默认为0");
		System.out.println("        -tfw 使用TFW传输协议，默认采用BEEP协议");
	}
}
