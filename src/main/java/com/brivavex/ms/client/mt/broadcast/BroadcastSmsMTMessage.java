/*
 * Command-line tool that sends one SMS text to every mobile number listed in a file, using several
 * worker threads over BEEP transports. main parses the flags, checks the required values, the
 * priority range, the content's byte length and every line of the number file, then builds an
 * instance and calls broadcast. The constructor creates one MyThread per requested thread, each
 * holding its own transport; broadcast stores the message fields and starts the threads. Each
 * worker repeatedly takes the next message from the synchronized getMessage, which advances the
 * shared index and paces sending, until it returns null. The results go through log, which writes
 * to the -log file if one was given and to stdout otherwise.
 */
package com.brivavex.ms.client.mt.broadcast;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.client.mt.MTTransport;
import com.brivavex.ms.client.mt.concrete.BeepMTTransport;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.sms.SmSMTMessage;
import com.brivavex.ms.message.sms.mt.MTTextMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

/**
 * @Description 用来从client端发送群发消息的测试程序，它是多线程的。
 * 使用者可以修改参数，通过beep直接发送信息进行测试。
 */
public class BroadcastSmsMTMessage {

	/**
	 * Arguments are scanned left to right and unknown ones are skipped. A flag that takes a value
	 * only matches when another argument follows it, so such a flag in last position is ignored.
	 */
	public static void main(String args[]) throws Exception
	{
		//设置日志
		Properties props = new Properties();
        // Library logging goes to the console at ERROR level only, so the tool's own progress
        // lines, which go through log rather than log4j, are not mixed with library detail.
        props.setProperty("log4j.rootLogger","ERROR,A");
        props.setProperty("log4j.appender.A","org.apache.log4j.ConsoleAppender");
        props.setProperty("log4j.appender.A.layout","org.apache.log4j.PatternLayout");
        props.setProperty("log4j.appender.A.layout.ConversionPattern","[%p] %-d{yyyy-MM-dd HH:mm:ss} %m%n");
        PropertyConfigurator.configure(props);

		String spid ="cmcc";
        String spCode = "2000";
        String toicp = "";
        String product = null;
        String feeCategory = null;
        String channel = "UNKNOWN_UNKNOWN_UNKNOWN";
        String content = null;
        String host = "203.0.113.10";
        int port = 60000;
        String uri = "beep://gateway.example/mt";
        String mobileFilename = null;
        String logFilename = null;
        boolean usingTFW = false;
        boolean usingATFW = false;
        int maxConn = 10;
        int minConn = 1;
        MSISDN tomobile = null;
        int priorty = 8;
        MSISDN feemobile = null;
        // A non-positive maxSpeed means no pacing, because broadcast only computes step when
        // maxSpeed is above zero.
        int maxSpeed = -1;
        int threadNum = 1;
        
        // With no arguments at all, help is printed and the process exits with status 0.
        if (args.length == 0) {
			printHelp();
			System.exit(0);
        }
        
		for (int i = 0; i < args.length; i++) {
			
			// Each value flag consumes the following argument by advancing i, so "-port 61000"
			// sets port and skips "61000". A non-numeric value makes Integer.parseInt throw
			// NumberFormatException, which ends main.
			if (args[i].equals("-maxspeed") && i < args.length - 1) {
				maxSpeed = Integer.parseInt(args[i+1]);
				i++;
			} else if (args[i].equals("-spcode") && i+1< args.length) {
				spCode = args[i+1];
				i++;
			} else if (args[i].equals("-uri") && i < args.length - 1) {
				uri = args[++i];
			} else if (args[i].equals("-spid") && i < args.length - 1) {
				spid = args[++i];
			} else if (args[i].equals("-toicp") && i < args.length - 1) {
				toicp = args[++i];
			} else if (args[i].equals("-product") && i < args.length - 1) {
				product = args[++i];
			} else if (args[i].equals("-priority") && i < args.length -1)
			{
				priorty = Integer.parseInt( args[++i]);
			} else if (args[i].equals("-fee") && i < args.length - 1) {
				feeCategory = args[++i];
			} else if (args[i].equals("-content") && i < args.length - 1) {
				content = args[++i];
			} else if (args[i].equals("-channel") && i < args.length - 1) {
				channel = args[++i];
			} else if (args[i].equals("-file") && i < args.length - 1) {
				mobileFilename = args[++i];
			} else if (args[i].equals("-log") && i < args.length - 1) {
				logFilename = args[++i];
			} else if (args[i].equals("-tomobile") && i < args.length - 1) {
				tomobile = new MSISDN(args[++i]);
			} else if (args[i].equals("-feemobile") && i < args.length - 1) {
				feemobile = new MSISDN(args[++i]);
			} else if (args[i].equals("-threadnum") && i < args.length - 1) {
				threadNum = Integer.parseInt( args[++i]);
			} else if (args[i].equals("-host") && i < args.length - 1) {
				host = args[++i];
			} else if (args[i].equals("-port") && i < args.length - 1) {
				port = Integer.parseInt( args[++i]);
			} else if (args[i].equals("-tfw")) {
				usingTFW = true;
			} else if (args[i].equals("-atfw")) {
				usingATFW = true;
			} else if (args[i].equals("-minconn") && i < args.length - 1) {
				minConn = Integer.parseInt( args[++i]);
			} else if (args[i].equals("-maxconn") && i < args.length - 1) {
				maxConn = Integer.parseInt( args[++i]);
			} else if (args[i].equals("-help") || args[i].equals("-h")) {
				printHelp();
				System.exit(0);
			}
        }
        
		if (mobileFilename == null || content == null || product == null || feeCategory == null || channel == null) {
			System.out.println("缺少配置，请用-help参数查看帮助");
			System.exit(0);		
		}
		
	    //若参数可按ISO-8859-1取回原始字节，再用默认编码重新解码
	    if (Charset.forName("ISO-8859-1").newEncoder().canEncode(content)) {
	    	content = new String(content.getBytes("ISO-8859-1"));
	    }
		
		// Accepted priorities are 1 to 12 inclusive, so 0 or 13 ends the run.
		if (priorty > 12 || priorty <1 ) {
			System.out.println("优先级设置范围错误，请用-help参数查看帮助");
			System.exit(0);		
		}
		
		// The limit counts bytes in the platform default charset, not characters, so how many
		// characters fit depends on that charset.
		byte[] bytes = content.getBytes();
		if (bytes.length > 140) {
			System.out.println("群发的内容过长，请用-help参数查看帮助");
			System.exit(0);		
		}
		
		File f = new File(mobileFilename);
		if (!f.exists()) {
			System.out.println("指定的手机号码文件【"+mobileFilename+"】不存在，请重新指定");
			System.exit(0);		
		}

		FileReader reader = new FileReader(f);
		BufferedReader r = new BufferedReader(reader);
		LinkedList l = new LinkedList();
		
		String s = null;
		
		int k = 0;
		int c = 0;
		// Each trimmed line must be at least 6 characters, all ASCII digits. " 13800000000 " is
		// accepted, while "12345", "138-0000" and blank lines are rejected. k is the 1-based line
		// number used in messages and c counts rejected lines.
		while( (s=r.readLine()) != null ) {
			
			boolean flag = false;
			
			k++;
			s = s.trim();
			if (s.length() < 6) flag = true;
			for (int i = 0; !flag && i < s.length(); i++) {
				char ch = s.charAt(i);
				if (ch < '0' || ch > '9') {
					flag = true;
				}
			}
			
			if (flag) {
				c++;
				System.out.println("文件【"+mobileFilename+"】第["+k+"]行为非法的手机号码，请检查"); 
			}else {
				l.add( new MSISDN(s) );
			}
			
		}
		
		// Any invalid line aborts the whole run before anything is sent, after every bad line has
		// been reported.
		if (c > 0) {
			System.out.println("一共有【"+c+"】个非法手机号码，请检查"); 
			System.exit(0);					
		}

		MSISDN[] mobiles = (MSISDN[])l.toArray(new MSISDN[0]);
		
		// logger is static and is set before the workers exist, so every thread's log call writes
		// to this file.
		if (logFilename != null) {
			logger = new PrintStream(new FileOutputStream(logFilename));
		}
		
		// broadcast blocks until sending finishes; System.exit then ends the process regardless of
		// any threads still alive.
		BroadcastSmsMTMessage bsm = new BroadcastSmsMTMessage(host,port,uri,threadNum,usingTFW,usingATFW,minConn,maxConn);
		
		bsm.broadcast(spid, spCode, toicp, product, feeCategory, channel, mobiles, content,tomobile,feemobile,maxSpeed,priorty);
		
		System.exit(0);
		
	}
	
	public static void printHelp() {
		System.out.println("Usage: broadcast.sh [options]");
		System.out.println("Author: Ming Zhao(mzhao)");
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
		System.out.println("        -port port         可选项，默认为短信网关的端口，默认为60000");
		System.out.println("        -uri uri           可选项，默认为短信网关的通道标识，默认为beep://gateway.example/mt");
		System.out.println("        -maxspeed number   可选项，控制每秒群发的最大速度");
		System.out.println("        -threadnum number  可选项，群发线程的个数，当速度不够时，可以加大此选项");
		System.out.println("        -priority  number   可选项，消息优先级，最高12,最低1");
		System.out.println("        -tomobile mobile   可选项，到达用户。如果填写这个字段，则所有消息就发到这个用户这里了，一般仅用于漏斗补MT.");
		System.out.println("        -feemobile mobile  可选项，计费用户。如果填写这个字段，则所有消息计费用户使用这个用户。一般用于某些省群发.");
		System.out.println("        -log logfile       可选项，将发送log写入指定的文件");
		System.out.println("        -tfw 使用TFW传输协议，默认采用BEEP协议");
		System.out.println("        -atfw 同时采用异步的方式发送消息，默认采用同步方式，此参数只对TFW协议有效");
		System.out.println("        -minconn number 使用TFW传输协议，最小连接数，默认为1");
		System.out.println("        -maxconn number 使用TFW传输协议，最大连接数，默认为10");
		System.out.println("        -help              可选项，打印此帮助");
		System.out.println("举例：");
		System.out.println("   ./broadcast.sh -file hehe.txt -product productname -fee free -content \"星河网你好\" \n");
	}

	/**
	 * When null, log prints to standard output.
	 */
	public static PrintStream logger = null;
	/**
	 * One worker per requested thread, and each worker owns a separate transport.
	 */
	MyThread[] ts;

	String spid;
	String spCode;
    String toicp;
    String product;
    String feeCategory;
    String channel;
    MSISDN[] mobiles;
    String content;
    MSISDN tomobile;
    MSISDN feemobile;
    
    int maxSpeed;
    int priorty;
    
    boolean usingTFW;
    boolean usingATFW;
    
	/**
	 * Delegates with both TFW switches off, which gives the BEEP-only path.
	 */
	public BroadcastSmsMTMessage(String host,int port,String uri,int threadNum) {
		this(host,port,uri,threadNum,false,false,0,0);
	}
	
	/**
	 * With usingTFW set, this throws before creating any thread. Otherwise it builds threadNum
	 * BeepMTTransport instances with identical host, port and profile URI. A threadNum of 0 yields
	 * no workers, and broadcast then logs a summary with nothing sent; a negative value throws
	 * NegativeArraySizeException.
	 */
	public BroadcastSmsMTMessage(String host,int port,String uri,int threadNum,boolean usingTFW,boolean usingATFW,int minConn,int maxConn) {
		
		this.usingTFW = usingTFW;
		this.usingATFW = usingATFW;
		
		if (usingTFW) {
			throw new UnsupportedOperationException("TFWMTTransport is not supported");
		}
		ts = new MyThread[threadNum];
		for (int i = 0; i < ts.length; i++) {
			MTTransport transport = null;
				BeepMTTransport t = new BeepMTTransport();
				t.setHost(host);
				t.setPort(port);
				t.setProfileUri(uri);
				transport = t;
			ts[i] = new MyThread(this,transport);
		}
		
	}
	
	/**
	 * Call this once per instance: it starts the same MyThread objects, and a second start on a
	 * Thread throws IllegalThreadStateException.
	 */
	public void broadcast(String spid,String spCode,  String toicp, 
            String product, String feeCategory, String channel, MSISDN[] mobiles, String content, 
            MSISDN tomobile, MSISDN feemobile,int maxSpeed,int priorty) {
		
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
		// startTime is the base both for pacing in getMessage and for the rates in the log lines.
		this.startTime = System.currentTimeMillis();
		
		// step is the minimum gap in milliseconds between messages, using integer division.
		// maxSpeed 20 gives 50 ms; 300 gives 3 ms, about 333/s; above 1000 it gives 0, which means
		// no pacing.
		if (maxSpeed > 0) {
			step = 1000/maxSpeed;
		}
		
		if (tomobile != null) {
			sendToOtherMobile = true;
		}
		
		if (feemobile != null) {
			feeOtherMobile = true;
		}
		
		this.index = 0;
		
		for (int i = 0; i < ts.length; i++) {
			ts[i].start();
		}

		// The asynchronous path polls every 50 ms until the callbacks have advanced sentIndex to
		// the number count. Otherwise this waits for every worker to end. Since the constructor
		// rejects usingTFW, the join path is the one taken here.
		if (usingTFW && usingATFW) {
			//异步发送时，等待所有消息都有了结果再返回
			while (true) {
				if (sentIndex >= mobiles.length) {
					break;
				}else {
					synchronized(this) {
						try {
							wait(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}else {		
			for (int i = 0; i < ts.length; i++) {
				try {
					ts[i].join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		// Summary fields: successes, total numbers, elapsed ms and overall rate. For example, 1000
		// numbers in 5000 ms gives 200.0/s. A runTime of 0 makes the float division print
		// Infinity, or NaN when there are no numbers.
		long runTime = System.currentTimeMillis() - startTime;
		log("[send-all] ["+successNum + "] ["+mobiles.length+"] ["+runTime+"ms] ["+(1000.0f*mobiles.length)/runTime+"/s]");
		
	}
	
	/**
	 * successNum changes only under the instance lock. index is read and written inside
	 * getMessage, and sentIndex inside the callbacks' synchronized blocks.
	 */
	int successNum = 0;
	int index;	
	int sentIndex = 0;
	long startTime;
	
	int step=0;
	
	/**
	 * Synchronized, so each index goes to exactly one worker. Sleeping while holding the lock also
	 * holds back the other workers, so pacing is global. With step 50 and index 10 after 300 ms,
	 * tt = 500 - 300, so it sleeps 200 ms. An interrupt during the sleep is swallowed. Returning
	 * null once all numbers are used is what ends each worker.
	 */
	public synchronized SmSMTMessage getMessage() {
		
		if (index >= mobiles.length) {
			return null;
		}
		
		long tt = index*step - System.currentTimeMillis() + startTime;
		if (tt > 0) {
			try {
				Thread.sleep(tt);
			}catch(Exception e){}
		}

		MSISDN realSendToMobile  = null;
		MSISDN realFeeMobile = null;
		
		// The override numbers from -tomobile or -feemobile replace the listed number for every
		// message. The list still sets how many messages are sent.
		if (this.sendToOtherMobile) {
			realSendToMobile = tomobile;
		}else {
			realSendToMobile = mobiles[index];
		}
		
		if (feeOtherMobile) {
			realFeeMobile = feemobile;
		}else {
			realFeeMobile = mobiles[index];
		}
		
		MTTextMessage message = new MTTextMessage(spid, toicp, product, feeCategory, channel, realSendToMobile, realFeeMobile, content);
		
		message.setSpCode(spCode);
		message.setPriority(priorty);
		// index counts messages handed out, not messages sent, so progress lines can run ahead of
		// actual sends.
		index++;
		
		return message;
		
	}
	
	public synchronized void increaseSuccessNum() {
		successNum++;
	}
	
	boolean sendToOtherMobile = false;
	boolean feeOtherMobile = false;
	
	/**
	 * Worker loop: take a message, reject it if it needs splitting, send it, count the success,
	 * and log one line per number.
	 */
	public static class MyThread extends Thread {
		
		MTTransport transport = null;
		BroadcastSmsMTMessage bsm = null;
		
		public MyThread(BroadcastSmsMTMessage bsm,MTTransport transport) {
			this.bsm = bsm;
			this.transport = transport;
		}
		
		public void run() {
			while (true) {
				
				boolean success = true;
				String reason = "OK";
				
				SmSMTMessage message = bsm.getMessage();
				if (message == null) {
					break;
				}
				
				try {
                    // Content needing more than one SMS is not split and sent in parts; it is
                    // logged as a failure with the content in the reason.
                    if(message.isNeedSplit()) {
                    	throw new IllegalArgumentException("content too long ,[" + message.getContentAsString() + "]");
                    }
                    transport.send(message);
                    bsm.increaseSuccessNum();
                }catch(Exception e){
                	success = false;
                	reason = e.getClass()+":"+e.getMessage();
                	// Square brackets in the reason become braces so the reason cannot break the
                	// bracket-delimited log fields.
                	reason = reason.replace('[', '{');
                	reason = reason.replace(']', '}');
                }
				
				long runTime = System.currentTimeMillis() - bsm.startTime;

				// successNum and index are read here without the lock, so these counts are
				// snapshots that other workers may already have moved.
				log("["+(success?"success":"failed")+"] ["+message.getToMobile()+"] ["+message.getFeeMobile()+"] ["+bsm.successNum+"] - - ["+(bsm.index)+"/"+bsm.mobiles.length+"] ["+(((float)(bsm.index))*1000.0f)/runTime+"/s] - - ["+reason+"]" );
				
			}
		}
		
	}
	
	/**
	 * Both branches use println on a PrintStream, so each call writes one whole line even when
	 * several threads log at once.
	 */
	public static void log(String message) {
		
		if (logger == null ) {
			System.out.println(message);
		}else {
			logger.println(message);
		}
		
 	}
	
	/**
	 * Asynchronous success callback: it counts the success and advances sentIndex. When sentIndex
	 * reaches the number of mobiles, the polling loop in broadcast returns.
	 */
	public void sentSucc(MTMessage message) {
		increaseSuccessNum();
		synchronized(this) {
			sentIndex++;
		}
		long runTime = System.currentTimeMillis() - startTime;
		log("[success] ["+message.getToMobile()+"] ["+message.getFeeMobile()+"] ["+successNum+"] - - ["+(sentIndex)+"/"+mobiles.length+"] ["+ (((float)(sentIndex))*1000.0f)/runTime+"/s] - - [OK]" );
	}
	
	/**
	 * Failure callback: it advances sentIndex without touching successNum, so the message still
	 * counts toward completion.
	 */
	public void sentFailed(MTMessage message, Throwable e) {
		synchronized(this) {
			sentIndex++;
		}
		long runTime = System.currentTimeMillis() - startTime;
		log("[failed] ["+message.getToMobile()+"] ["+message.getFeeMobile()+"] ["+successNum+"] - - ["+(sentIndex)+"/"+mobiles.length+"] ["+(((float)(sentIndex))*1000.0f)/runTime+"/s] - - ["+e.getClass()+":"+e.getMessage()+"]" );
		
	}

	/**
	 * Like sentFailed, but the reason logged is "discard" instead of an exception.
	 */
	public void discard(MTMessage message) {
		synchronized(this) {
			sentIndex++;
		}
		long runTime = System.currentTimeMillis() - startTime;
		log("[failed] ["+message.getToMobile()+"] ["+message.getFeeMobile()+"] ["+successNum+"] - - ["+(sentIndex)+"/"+mobiles.length+"] ["+(((float)(sentIndex))*1000.0f)/runTime+"/s] - - [discard]" );
		
	}

}
