/*
 * Builds binary SMS payloads from files and includes a command-line tool that sends one such
 * payload. getBytes puts a logo, reset-logo or ring header in front of the file bytes, and cuts
 * long payloads into 140-byte parts that each start with a 12-byte concatenation header. getBytes7
 * builds a single user data header with an optional EMS element for .ems, .ela and .evp files. The
 * format methods only choose between these two builders, and main parses options, builds the
 * content, wraps it in an MTBinaryMessage and sends it once over a BEEP transport.
 */
package com.brivavex.ms.message.sms.mt;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.client.mt.concrete.BeepMTTransport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

public class BinaryMessageFormatter {
	
	public static byte[] formatOtb(String fileName) throws Exception{
		return getBytes(fileName,LOGO);
	}
	
	public static byte[] formatOtt(String fileName) throws Exception{
		return getBytes(fileName,RING);
	} 
	
	public static byte[] formatEvp(String fileName) throws Exception{
		return getBytes7(fileName);
	}
	
	public static byte[] formatEms(String fileName) throws Exception{
		return getBytes7(fileName);
	}
	
	public static byte[] formatEla(String fileName) throws Exception{
		return getBytes7(fileName);
	}
	

	/**
	 * Single-message headers: logo is 10 bytes, rstlogo 10 and ring 7; cmhead is the 12-byte
	 * header copied into every part of a multi-part payload, with bytes 4, 9, 10 and 11
	 * overwritten per use.
	 */
	public static byte[] logo = new byte[]{0x06, 0x05, 0x04, 0x15, (byte)0x82, 0x00, 0x00, 0x64, (byte)0xF0, 0x00};
        public static byte[] rstlogo = new byte[]{0x06, 0x05, 0x04, 0x15, (byte)0x82, 0x00, 0x00, 0x00, 0x00, 0x00};
	public static byte[] ring = new byte[]{0x06, 0x05, 0x04, 0x15, (byte)0x81, 0x00, 0x00};
	public static byte[] cmhead = new byte[]{0x0b,0x05,0x04,0x15,(byte)0x81,0x00,0x00,0x00,0x03,0x01,0x02,0x01};	

	/**
	 * Type codes for getBytes; only META_FILE, LOGO and RESET_LOGO have their own branches.
	 */
	final public static int TEXT       = 0;
        final public static int LOGO       = 1;
        final public static int RING       = 2;
    	final public static int RESET_LOGO = 3;
    	final public static int META_FILE  = 4;
    	final public static int DATA       = 5;
	//DATA类型作为保留


	/**
	   获得文件fname的二进制数组
	   fname包括文件路径
	*/
	public static byte[] getBytes(String fname,int type) throws Exception{
		File f = new File(fname);
		if(!f.exists()){
			throw new Exception("file not find :" + fname);
		}
                byte[] b = null;
		byte[] fb = null;
		FileInputStream fis = null;
	 	try{
			//保留原文件字节数组
			fb = new byte[(int)f.length()];
			fis = new FileInputStream(f);
			fis.read( fb );	
		}catch(Exception e){	
        		throw e;
		}finally{	
			if(fis != null)fis.close();
		}
		// META_FILE returns the file bytes unchanged, with no header and no size limit.
		if(type == META_FILE){
			b = fb;
		}else if(type == LOGO){	
			// The file fits in one message when header plus data is at most 140 bytes, that is, up
			// to 130 bytes of logo data.
			if(logo.length + fb.length <= 140 ){
				// For .cli files the array is two bytes shorter and the file is copied from offset
				// 8, so it overwrites the last two header bytes; bytes 4 and 7 are then patched.
				int cli = fname.endsWith(".cli") ? -2 : 0;
				// CompactLogo
				b = new byte[logo.length + cli + fb.length];	
				System.arraycopy(logo,0,b,0,logo.length);	
				System.arraycopy(fb,0,b,logo.length + cli, fb.length);
				if(cli == -2) {
					b[4] = (byte)0x83;
					b[7] = (byte)0x30;
				}
			}else{
				try{
					ByteArrayOutputStream bas = new ByteArrayOutputStream(); 
					b = new byte[cmhead.length];
					System.arraycopy(cmhead, 0, b, 0, cmhead.length);
					//Logo type
					b[4] = (byte)0x8a;
					// The low byte of the file name's hash serves as the reference shared by all
					// parts.
					b[9] = (byte)fname.hashCode();
						
					int n = 0;
					int t = 0;
					// The first part carries 4 extra bytes and so at most 124 data bytes, and
					// later parts take 128, which makes every part except the last exactly 140
					// bytes; for example 300 bytes gives 124, 128 and 48, for 340 output bytes in
					// 3 parts.
					for(int p = 0;p < fb.length;p += t){	
						//messageNumber
						b[11] = (byte)(++n);
						//首段额外写入4个字节
						bas.write(b);
						if( n == 1 ) {
							bas.write(0x30);
							bas.write(0x02);
							bas.write(0x01);
							bas.write(0x00);
							bas.write(fb, p, (t = Math.min(fb.length - p,(140 - b.length - 4 ))));
						}else bas.write(fb, p, (t = Math.min(fb.length - p,(140 - b.length))));
					}
			
					// fill number of segments
					b = bas.toByteArray();
					bas.close();

					// The part count is known only after the loop, so it is written into byte 10
					// of each part, relying on parts starting every 140 bytes (offsets 0, 140 and
					// 280 in the example).
					for(int i = 0; i < b.length;i += 140) b[i + 10] = (byte)n;		
				}catch(Exception e){	
        				throw e;
				}
			}
		}else if(type == RESET_LOGO){
			// Reset logos get no size check and are never split.
			b = new byte[rstlogo.length + fb.length];	
			System.arraycopy(rstlogo, 0, b, 0, rstlogo.length);
			System.arraycopy(fb, 0, b, rstlogo.length, fb.length);
		}else{ //ring
			// A ring fits one message with up to 133 data bytes, after its 7-byte header.
			if(ring.length + fb.length <= 140 ){
				b = new byte[ring.length + fb.length];	
				System.arraycopy(ring,0,b,0,ring.length);	
				System.arraycopy(fb,0,b,ring.length, fb.length);
			}else{
				try{
					ByteArrayOutputStream bas = new ByteArrayOutputStream(); 
					b = new byte[cmhead.length];
					System.arraycopy(cmhead, 0, b, 0, cmhead.length);
					//Ring type
					b[4] = (byte)0x81;
					b[9] = (byte)fname.hashCode();

					int n = 0;
					int t = 0;
					for(int p = 0;p < fb.length;p += t){	
						//messageNumber
						b[11] = (byte)(++n);
						//首段额外写入4个字节
						bas.write(b);
						if( n == 1 ) {
							bas.write(0x30);
							bas.write(0x00);
							bas.write(0x00);
							bas.write(0x00);
							bas.write(fb, p, (t = Math.min(fb.length - p,(140 - b.length - 4 ))));
						}else bas.write(fb, p, (t = Math.min(fb.length - p,(140 - b.length))));
					}
			
					// fill number of segments
					b = bas.toByteArray();
					bas.close();

					for(int i = 0; i < b.length;i += 140) b[i + 10] = (byte)n;		
				}catch(Exception e){	
        				throw e;
				}
			}
		}
		return b;
	}
	
	/**
	创建消息体：用户数据头（长度、可选的拼接头和EMS信息元素）加上文件内容
	*/
	public static byte[] getBytes7(String fname) throws Exception{
		
		File f = new File(fname);
		if(!f.exists()){
			throw new Exception("file not find :" + fname);
		}	
		int pc = 1;
		int pi = 1;
		// The reference is taken from the full name before any prefix is stripped.
		int rid = fname.hashCode();
		// The stripped name is used only for the extension checks below.
		if(fname.startsWith("PIC") || fname.startsWith("RNG") || fname.startsWith("ANI"))fname = fname.substring(3);			
		int ei = 0;
		if(fname.endsWith(".ems"))ei = 0x0c;
		else if(fname.endsWith(".ela"))ei = 0x0e;
		else if(fname.endsWith(".evp"))ei = 0x12;
			
		// pc is fixed at 1, so chl is always 0 and the concatenation block below is never written.
		int chl = pc < 2 ? 0 : 5; 
		int ehl = ei >  0 ? 3 : 0 ;
		int dl  = (int)f.length();	
		// .ela: read two bytes less
		if(ei == 0x0e)dl -= 2;

		byte[] d = new byte[1 + chl + ehl + dl ];
		int i = 0;
	
		// push length
		d[i++] = (byte)(chl + ehl + (ei == 0 ? 0 : dl));	
	
		if(chl > 0){
			d[i++] = 0;
			d[i++] = 3;
			d[i++] = (byte)rid;
			d[i++] = (byte)pc;
			d[i++] = (byte)pi;
		}
		
		if(ehl > 0){
			d[i++] = (byte)ei;
			// The element length counts the extra 0 byte plus the data; a 100-byte .ems file gives
			// [103, 0x0c, 101, 0, data...], 104 bytes in all.
			d[i++] = (byte)(dl + 1);
			d[i++] = 0;
		}

		FileInputStream is = null;
		try{
			is = new FileInputStream(f);
			is.read(d,i,dl);
		}finally{
			if(is != null)is.close();
		}
		return d;
	}
	
	/**
	 * Prints usage to standard output; main calls it when there are no arguments, on -help or -h,
	 * and when -fname is missing.
	 */
	public static void printHelp(){
		System.out.println("Usage: ");
		System.out.println("Author: Chen Hao");
		System.out.println("Version: 1.0");
		System.out.println("Options:");
		System.out.println("        -fname filename     必选项 图铃文件路径");
		System.out.println("        -content content   必选项，");
		System.out.println("        -product product   必选项，此条下行短信属于属于的产品");
		System.out.println("        -fee feecategory   必选项，此条下行短信的计费种类");
		System.out.println("        -channel channel   可选项，默认为UNKNOWN_CHANNEL");
		System.out.println("        -spid spid         可选项，默认为cmcc，可以更改为其他的，比如unicom,cnc,telecom");
		System.out.println("        -spcode spcode     可选项，默认为2000，可以更改为其他的，比如8088");
		System.out.println("        -toicp toicp       可选项，默认为\"\"，可以更改为其他的，比如002000,11");
		System.out.println("        -host host         可选项，默认为短信网关的地址");
		System.out.println("        -port port         可选项，默认为短信网关的端口，默认为60000");
		System.out.println("        -uri uri           可选项，默认为短信网关的通道标识，默认为beep://gateway.example/mt");
		System.out.println("        -priority  number  可选项，消息优先级，最高12,最低1");
		System.out.println("        -tomobile mobile   可选项，到达用户。");
		System.out.println("        -feemobile mobile  可选项，计费用户。");
		System.out.println("        -help              可选项，打印此帮助");
		System.out.println("举例：");
		System.out.println("   ./broadcast.sh -file hehe.txt -product productname -fee free -content \"你好\" \n" );
	}
	
	public static void main(String[] args){
		Properties props = new Properties();
                // Sends log4j output at ERROR level and above to the console.
                props.setProperty("log4j.rootLogger", "ERROR,A");
                props.setProperty("log4j.appender.A", "org.apache.log4j.ConsoleAppender");
                props.setProperty("log4j.appender.A.layout", "org.apache.log4j.PatternLayout");
                props.setProperty("log4j.appender.A.layout.ConversionPattern", "[%p] %-d{yyyy-MM-dd HH:mm:ss} %m%n");
		
                PropertyConfigurator.configure(props);
		
		if (args.length==0) {
			printHelp();
			System.exit(0);
		}
		
		String spid                = "cmcc-2000";
		String toicp               = "";
		int priority               = 12;
		MSISDN toMobile            = null;
		MSISDN feeMobile           = null;
		String productId           = null;		
		String productFee          = null;
		String linkId              = null;
		String channel             = null;
		String fname    = null;
		// The default type 0 (TEXT) makes getBytes use the ring header.
		int type		 = 0; //default text format
		
		String host      = "203.0.113.10";
		int port         = 60000;
		String uri       = "beep://gateway.example/mt";
			
		for (int i=0; i<args.length; ++i) {
			
			// An option is consumed only when a value follows it; unknown arguments are skipped,
			// and a non-numeric -priority, -type or -port throws out of main.
			if (args[i].equals("-spid") && i < args.length - 1) {
				spid = args[++i];
			} 
			else if (args[i].equals("-toicp") && i < args.length - 1) {
				toicp = args[++i];
			}
			else if (args[i].equals("-priority") && i < args.length - 1) {
				priority = Integer.parseInt(args[++i]);
			}
			else if (args[i].equals("-tomobile") && i < args.length - 1) {
				toMobile = new MSISDN(args[++i]);
			}
			else if (args[i].equals("-feemobile") && i < args.length - 1) {
				feeMobile = new MSISDN(args[++i]);
			}
			else if (args[i].equals("-product") && i < args.length - 1) {
				productId = args[++i];
			}
			else if (args[i].equals("-fee") && i < args.length - 1) {
				productFee = args[++i];
			}
			else if (args[i].equals("-linkId") && i < args.length - 1) {
				linkId = args[++i];
			}
			else if (args[i].equals("-channel") && i < args.length - 1) {
				channel = args[++i];
			}
			else if (args[i].equals("-fname") && i < args.length - 1) {
				fname = args[++i];
			}
			else if (args[i].equals("-type") && i < args.length - 1) {
				type = Integer.parseInt(args[++i]);
			}
			else if (args[i].equals("-host") && i < args.length - 1) {
				host = args[++i];
			}
			else if (args[i].equals("-port") && i < args.length - 1) {
				port = Integer.parseInt(args[++i]);
			}
			else if (args[i].equals("-uri") && i < args.length - 1) {
				uri = args[++i];
			}
			else if (args[i].equals("-help") || args[i].equals("-h")) {
				printHelp();
				System.exit(0);
			}
		}
		
		// Without -fname there is nothing to send, so the tool exits with status 1.
		if(fname == null){
			printHelp();
			System.exit(1);
		}
		byte[] content = null;
		// .elp goes to getBytes7 too, but gets no EMS element there. If reading fails, content
		// stays null and the tool exits without sending.
		if(fname.endsWith(".evp")||fname.endsWith(".elp")||fname.endsWith(".ela")||fname.endsWith(".ems"))
		{
			try{
				content = getBytes7(fname);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		else
		{
			try{
				content = getBytes(fname,type);
			}
			catch(Exception e){
				e.printStackTrace();					
			}

		}
		
		if(content == null){
			System.exit(1);
		}
		
		// If no fee number was given, the destination number is charged.
		if(feeMobile == null){
			feeMobile = toMobile;
		}
		
		MTBinaryMessage bm = new MTBinaryMessage(spid,toicp,productId,productFee,channel,toMobile,feeMobile,content);
		// A blank link ID is ignored, leaving the one set by the message constructor.
		if(linkId != null && linkId.trim().length()>0){
			bm.setLinkId(linkId);
		}
		bm.setPriority(priority);
		
		BeepMTTransport transport = new BeepMTTransport();
		transport.setHost(host);
		transport.setPort(port);
		transport.setProfileUri(uri);
		
		try{
			transport.send(bm);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// The transport is closed whether or not sending failed, since the send exception is
		// caught and printed.
		transport.close();
	}

}
