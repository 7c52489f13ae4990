/*
 * Command-line tool that sends one SMS text to every phone number listed in a file, through one
 * shared MT transport. main parses the options, sets up console logging, and checks the content,
 * the priority and every number line before anything is sent. It then builds the sender and calls
 * broadcast, which stores the send settings in instance fields and starts worker threads. Each
 * worker pulls ready-made messages from the synchronized getMessage, which also paces the overall
 * rate, sends each one and logs one line per number. broadcast waits for all workers and then logs
 * a summary.
 */
package com.brivavex.ms.client.mt.broadcast;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.client.mt.MTTransport;
import com.brivavex.ms.client.mt.concrete.LampMTTransport;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.sms.SmSMTMessage;
import com.brivavex.ms.message.sms.mt.MTTextMessage;
import com.brivavex.tools.transport.DefaultConnectionSelector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

public class LampBroadcastSmsMTMessage {

	
	
	/**
	 * Options are read as flag and value pairs. A flag given as the last argument, or any
	 * unrecognised word, is skipped. A non-numeric value for a numeric flag ends the program with
	 * NumberFormatException.
	 */
	public static void main(String[] args) throws Exception{
		String logLevel = "ERROR";
		String spid = "cmcc";
		String spCode = "2000";
		String toicp = "";
		String product=null;
		String feeCategory=null;
		String channel ="UNKNOWN_UNKNOWN_UNKNOWN";
		String content = null;
		String host = "203.0.113.10";
		
		int port = 60006;
		String mobileFilename = null;
		String logFilename = null;
		MSISDN tomobile = null;
		int priorty = 1;
		MSISDN feemobile = null;
		// -1 means no rate limit, because broadcast only sets a pacing step when this is positive.
		int maxSpeed = -1;
		int threadNum = 1;
		// 解析参数
		if( args.length == 0 ){
			printHelp();
			System.exit(0);
		}
		for(  int i=0;i<args.length;i++){
			// The bound check makes sure a value follows the flag before i is moved past it.
			if( args[i].equals("-maxspeed") && i<args.length-1 ){
				maxSpeed = Integer.parseInt(args[i+1]);
				i++;
			}else if( args[i].equals("-spcode") && i+1 < args.length ){
				spCode = args[i+1];
				i++;
			}else if( args[i].equals("-spid") && i<args.length-1 ){
				i++;
				spid = args[i];
			}else if( args[i].equals("-toicp") && i<args.length-1 ){
				i++;
				toicp = args[i];
			}else if( args[i].equals("-loglevel") && i<args.length-1 ){
				i++;
				logLevel = args[i];
			}else if( args[i].equals("-product") && i<args.length-1 ){
				i++;
				product = args[i];
			}else if( args[i].equals("-priority") && i<args.length-1 ){
				i++;
				priorty = Integer.parseInt(args[i]);
			}else if( args[i].equals("-fee") && i<args.length-1 ){
				i++;
				feeCategory = args[i];
			}else if( args[i].equals("-content") && i<args.length-1 ){
				i++;	
				content = args[i];
			}else if( args[i].equals("-channel") && i<args.length-1 ){
				i++;
				channel = args[i];
			}else if( args[i].equals("-file") && i<args.length-1 ){
				i++;
				mobileFilename = args[i];
			}else if(args[i].equals("-log") && i<args.length-1){
				i++;
				logFilename = args[i];
			}else if(args[i].equals("-tomobile") && i<args.length-1 ){
				tomobile = new MSISDN(args[++i]);
			}else if(args[i].equals("-feemobile") && i<args.length-1 ){
				feemobile = new MSISDN(args[++i]);
			}else if( args[i].equals("-threadnum") && i<args.length-1 ){
				i++;
				threadNum = Integer.parseInt(args[i]);
			}else if( args[i].equals("-host") && i<args.length-1){
				i++;
				host = args[i]; 
			}else if( args[i].equals("-port") && i<args.length-1){
				i++;
				port = Integer.parseInt(args[i]); 
			}else if(args[i].equals("-help") || args[i].equals("-h") ){
				printHelp();
				System.exit(0);
			}
		}
		Properties props = new Properties();
		props.setProperty("log4j.rootLogger",""+logLevel+",A");
		props.setProperty("log4j.appender.A","org.apache.log4j.ConsoleAppender");
		props.setProperty("log4j.appender.A.layout","org.apache.log4j.PatternLayout");
		props.setProperty("log4j.appender.A.layout.ConversionPattern", "[%p] %-d{yyyy-MM-dd HH:mm:ss} %m%n" );
		// Root level comes from -loglevel, and output goes to the console with a level and
		// timestamp prefix. The per-message send log does not use log4j; it goes through log().
		PropertyConfigurator.configure(props);
		// 检查所有参数的正确性
		if( mobileFilename == null || content == null || product == null || feeCategory == null || channel == null ){
			System.out.println("缺少配置，请用-help参数查看帮助");
			System.exit(0);
		}else{
			// Turns the content's characters back into ISO-8859-1 bytes and decodes those bytes
			// with the platform default charset.
			content = new String(content.getBytes("ISO-8859-1"));
		}
		if( priorty > 12 || priorty < 1){
			System.out.println("优先级设置范围错误，请用-help参数查看帮助");
			System.exit(0);
		}
		// The 140-byte limit is measured in the platform default charset, so how many characters
		// fit depends on that encoding; at two bytes each it is 70.
		byte[] bytes = content.getBytes();
		if( bytes.length > 140 ){
			System.out.println("群发的内容过长，请用-help参数查看帮助");
			System.exit(0);
		}
		// 检查mobileFilename 参数是不是存在	
		File mobileFile = new File(mobileFilename);
		if( !mobileFile.exists() ){
			System.out.println("指定的手机号码文件【"+mobileFilename+"】不存在，请重新指定");
			System.exit(0);
		}

		
		FileReader reader = new FileReader(mobileFile);
		BufferedReader bufferedReader = new BufferedReader(reader);
		LinkedList mobileList = new LinkedList();

		String line = null;
		int lineNo = 0;
		int invalidCount = 0;
		// Every line is checked before sending starts. After trimming, a line must have at least 6
		// characters and all of them must be ASCII digits, so a blank line also counts as invalid.
		while( (line = bufferedReader.readLine()) != null ){
			boolean flag = false;
			lineNo++;
			line = line.trim();
			if( line.length() < 6 ){
				flag = true;
			}
			// Stops at the first non-digit, and is skipped entirely when the line was already too
			// short.
			for(int i=0;!flag && i<line.length() ;i++){
				char ch = line.charAt(i);
				if( ch >= '0' && ch <= '9'){
				}else{
					flag = true;
					break;
				}
			}
			if( flag ){
				invalidCount++;
				System.out.println("文件【"+mobileFilename+"】第["+lineNo+"]行为非法的手机号码，请检查");
			}else{
				mobileList.add(new MSISDN(line));
			}
		}
		bufferedReader.close();
		
		// Any bad line aborts the whole run, so there is never a partial broadcast of a half-valid
		// file.
		if( invalidCount > 0 ){
			System.out.println("一共有【"+invalidCount+"】个非法手机号码，请检查");
			System.exit(0);
		}

		// Keeps file order; getMessage hands numbers out in this order.
		MSISDN[] mobiles = (MSISDN[]) mobileList.toArray(new MSISDN[0]);
		
		// logger is static, so this redirect also applies to the worker threads' log lines.
		if( logFilename != null){
			logger = new PrintStream(new FileOutputStream(logFilename));
		}
		// The constructor sets up the connection; broadcast returns only after every worker has
		// finished.
		LampBroadcastSmsMTMessage bsm = new LampBroadcastSmsMTMessage(host,port,threadNum);
		bsm.broadcast( spid, spCode, toicp, product, feeCategory, channel, mobiles, content , tomobile , feemobile , maxSpeed, priorty);
		System.exit(0);
	}

	public static void printHelp(){
		System.out.println("Usage: broadcast.sh [options]");
		System.out.println("Author: Example Author");
		System.out.println("Version: 1.0");
		System.out.println("Options:");
		System.out.println("        -file filename     必选项，用户手机号码所在的文件，手机号码数字串");
		System.out.println("        -content content   必选项，群发的内容，不能超过140个字节（70个汉字）");
		System.out.println("        -product product   必选项，此条下行短信属于属于的产品");
		System.out.println("        -fee feecategory   必选项，此条下行短信的计费种类");
		System.out.println("        -channel channel   可选项，默认为UNKNOWN_CHANNEL");
		System.out.println("        -spid spid         可选项，默认为cmcc，可以更改为其他的，比如unicom,cnc,telecom");
		System.out.println("        -spcode spcode     可选项，默认为2000，可以更改为其他的，比如8088");
		System.out.println("        -toicp toicp       可选项，默认为\"\"，可以更改为其他的，比如002000,11");
		System.out.println("        -host host         可选项，默认为短信网关的地址");
		System.out.println("        -port port         可选项，默认为短信网关的端口，默认为60006");
		System.out.println("        -maxspeed number   可选项，控制每秒群发的最大速度");
		System.out.println("        -threadnum number  可选项，群发线程的个数，当速度不够时，可以加大此选项");
		System.out.println("        -priority  number   可选项，消息优先级，最高12,最低1");
		System.out.println("        -tomobile mobile   可选项，到达用户。如果填写这个字段，则所有消息就发到这个用户这里了，一般仅用于漏斗补MT.");
		System.out.println("        -feemobile mobile  可选项，计费用户。如果填写这个字段，则所有消息计费用户使用这个用户。一般用于某些省群发.");
		System.out.println("        -log logfile       可选项，将发送log写入指定的文件");
		System.out.println("        -help              可选项，打印此帮助");
		System.out.println("举例：");
		System.out.println("   ./broadcast.sh -file hehe.txt -product productname -fee free -content \"测试短信你好\" \n");
	}
	
	/**
	 * Null means log() writes to standard output.
	 */
	public static PrintStream logger = null;
	
	/**
	 * One thread per threadNum, all sharing the same transport.
	 */
	MyThread[] threads;
	String spid ;
	String spCode;
	String toicp ;
	String product;
	String feeCategory;
	String channel;
	MSISDN[] mobiles;
	String content;
	
	MSISDN tomobile;
	MSISDN feemobile;
	int maxSpeed;
	int priorty ;
	
	LampMTTransport transport ;
	/**
	 * The transport is registered as the connection-created handler before init is called, and is
	 * then given the selector. threadNum also sets how many worker threads are built.
	 */
	public LampBroadcastSmsMTMessage(String host,int port,int threadNum) throws Exception{
		transport = new LampMTTransport();
		DefaultConnectionSelector connectionSelector = new DefaultConnectionSelector(host,port,0,threadNum);
		connectionSelector.setConnectionCreatedHandler(transport);
		connectionSelector.init();	
		transport.setConnectionSelector(connectionSelector);
		threads = new MyThread[threadNum];
		for( int i=0;i<threads.length;i++){
			threads[i] = new MyThread(this,transport);
		}
	}

	public void broadcast(String spid,String spCode,String toicp,String product,String feeCategory,String channel ,MSISDN[] mobiles , String content,MSISDN tomobile,MSISDN feemobile,int maxSpeed,int priorty){
		this.spid = spid;
		this.spCode = spCode;
		this.toicp = toicp;
		this.priorty = priorty;
		this.product = product;
		this.feeCategory = feeCategory;
		this.channel = channel;
		this.mobiles = mobiles;
		this.content = content;
		this.tomobile = tomobile;
		this.feemobile = feemobile;
		this.maxSpeed = maxSpeed;
		// Common baseline for the pacing in getMessage and for every rate figure in the logs.
		startTime = System.currentTimeMillis();

		// Uses integer division. A maxSpeed of 50 gives a step of 20 ms per message, while any
		// maxSpeed above 1000 gives 0, which turns pacing off.
		if( maxSpeed > 0 ) step = 1000 / maxSpeed;
		
		if( tomobile != null ) sendToOtherMobile = true;
		if( feemobile != null ) feeOtherMobile = true;

		// All fields are set before the threads start, so every worker sees the full settings.
		index = 0;
		for( int i=0;i<threads.length;i++){
			threads[i].start();
		}
		// Waits for every worker before computing the total run time.
		for( int i =0;i<threads.length;i++){
			try{
				threads[i].join();
			}catch(InterruptedException e){e.printStackTrace();}
		}
		long runTime = System.currentTimeMillis() - startTime;
		log("[send-all] ["+successNum+"] ["+mobiles.length + "] ["+runTime+"ms] [" + (1000.0f * mobiles.length /runTime)+"/s]");

	}
	int successNum = 0;
	
	/**
	 * The next position in mobiles to hand out; it only changes inside getMessage.
	 */
	int index;
	/**
	 * Counts outcomes reported through sentSucc, sentFailed and discard, separately from index.
	 */
	int sentIndex = 0;
	long startTime;
	int step = 0;
	boolean sendToOtherMobile = false;
	boolean feeOtherMobile = false;
	
	
	/**
	 * Synchronized so each number goes to exactly one thread. Returning null once index reaches
	 * the end is what stops the workers.
	 */
	public synchronized SmSMTMessage getMessage(){
		if( index >= mobiles.length ) return null;
		//每秒maxSpeed条
		long sleepTime = (index * step ) - ( System.currentTimeMillis() - startTime );
		if( sleepTime > 0 ) try{Thread.sleep(sleepTime);}catch(Exception e){}
		
		MSISDN realSendToMobile = null;
		MSISDN realFeeMobile = null;

		// -tomobile replaces every recipient and -feemobile replaces every fee payer; otherwise
		// both are the number from the file.
		if( sendToOtherMobile ) realSendToMobile = tomobile;
		else realSendToMobile = mobiles[index];
		if( feeOtherMobile ) realFeeMobile = feemobile;
		else realFeeMobile = mobiles[index];
		
		MTTextMessage message = new MTTextMessage(spid,toicp,product,feeCategory,channel,realSendToMobile,realFeeMobile,content);
		message.setSpCode(spCode);
		message.setPriority(priorty);
		// Advanced only after the message is built, so the message uses the current number.
		index++;
		return message;
	}
	
	/**
	 * Synchronized because several worker threads call this at once.
	 */
	public synchronized void  increaseSuccessNum(){
		successNum ++;
	}
	

	public static class MyThread extends Thread{
		MTTransport transport = null;
		LampBroadcastSmsMTMessage bsm = null;
		public MyThread(LampBroadcastSmsMTMessage bsm, MTTransport transport){
			this.bsm = bsm;
			this.transport = transport;
		}
		/**
		 * Loops until getMessage returns null; one failed send does not stop the thread.
		 */
		public void run(){
			while( true ){
				boolean success = true;
				String reason= "OK";
				SmSMTMessage message = bsm.getMessage();
				if( message == null) break;
				try{
					// A message that would need splitting is recorded as a failure instead of
					// being sent in parts.
					if( message.isNeedSplit() ){
						throw new IllegalArgumentException("content too long ,["+message.getContentAsString()+ "]");
					}
					transport.send(message);
					// Counted only when send returns without throwing.
					bsm.increaseSuccessNum();
				}catch(Exception e ){
					success = false;
					reason = e.getClass()+":"+e.getMessage();
					// Square brackets in the error text become braces, because each field of the
					// log line is wrapped in brackets.
					reason = reason.replace('[','{');
					reason = reason.replace(']','}');
				}
				// The rate is numbers handed out per second since start. For example, index 200
				// after 4000 ms logs 50.0/s.
				long runTime = System.currentTimeMillis() - bsm.startTime;
				log("["+ (success?"success":"failed") + "] ["+message.getToMobile() + "] [" + message.getFeeMobile()+"] ["+bsm.successNum+"] - - [" + (bsm.index) + "/" + bsm.mobiles.length + "] [" + (1000.0f * (bsm.index) /runTime) + "/s] - - [" + reason +"]");
			}
		}
	}
	
	public static void log(String message){
		if( logger == null ){
			System.out.println(message);
		}else{
			logger.println(message);
		}
	}
	
	
	/**
	 * Counts a success and one finished outcome, then logs a line in the same format the workers
	 * use.
	 */
	public void sentSucc(MTMessage message){
		increaseSuccessNum();
		synchronized(this){ sentIndex++;};
		long runTime = System.currentTimeMillis() - startTime;
		log("[success] ["+message.getToMobile() + "] [" + message.getFeeMobile()+"] ["+successNum+"] - - [" + (sentIndex) + "/" + mobiles.length + "] [" + (1000.0f * (sentIndex) /runTime) + "/s] - - [OK]");
	}

	public void sentFailed(MTMessage message, Throwable e){
		synchronized(this){ sentIndex++;};
		long runTime = System.currentTimeMillis() - startTime;
		log("[failed] ["+message.getToMobile() + "] [" + message.getFeeMobile()+"] ["+successNum+"] - - [" + (sentIndex) + "/" + mobiles.length + "] [" + (1000.0f * (sentIndex) /runTime) + "/s] - - [" + e.getClass() + ":" + e.getMessage() + "]");
	}

	/**
	 * Counted as a finished outcome and logged as failed, with the reason discard.
	 */
	public void discard(MTMessage message){
		synchronized(this){ sentIndex++;};
		long runTime = System.currentTimeMillis() - startTime;
		log("[failed] ["+message.getToMobile() + "] [" + message.getFeeMobile()+"] ["+successNum+"] - - [" + (sentIndex) + "/" + mobiles.length + "] [" + (1000.0f * (sentIndex) /runTime) + "/s] - - [" +  "discard" + "]");
	}

}
