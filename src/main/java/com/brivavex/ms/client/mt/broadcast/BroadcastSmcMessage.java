/*
 * Command-line tool that reads a text file of recipients and sends one MTSMCMessage per valid line
 * through a BeepMTTransport. main configures console logging, parses flags over built-in defaults,
 * checks that a file is given and the priority is in range, then streams the file line by line.
 * Each send result, success or failure, goes through log, which writes to stdout or to the file
 * named by -log. A failed send does not stop the loop. The transport is created once, reused for
 * every line, and closed after the last one.
 */
package com.brivavex.ms.client.mt.broadcast;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.client.mt.concrete.BeepMTTransport;
import com.brivavex.ms.message.sms.mt.MTSMCMessage;
import com.brivavex.tools.text.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

public class BroadcastSmcMessage
{
	public static void main(String args[])throws Exception
	{
		Properties props = new Properties();
        props.setProperty("log4j.rootLogger", "INFO,A");
        props.setProperty("log4j.appender.A","org.apache.log4j.ConsoleAppender");
        props.setProperty("log4j.appender.A.layout","org.apache.log4j.PatternLayout");
        props.setProperty("log4j.appender.A.layout.ConversionPattern", "[%p] %-d{yyyy-MM-dd HH:mm:ss} %m%n");

        // Console-only log4j setup, so library logging prints at INFO and above with a timestamp
        // prefix.
        PropertyConfigurator.configure(props);
        
        
        String spid = "";
        String spCode = "";
        String toicp = "";
        String product = null;
        String feeCategory = null;
        String channel = "UNKNOWN_UNKNOWN_UNKNOWN";
        String host = "203.0.113.91";
        int port = 60000;
        String uri = "beep://gateway.example/mt";
        
        
        String mobileFilename = null;
        String logFilename = null;
        MSISDN tomobile = null;
        
        int priorty = 8;
        MSISDN feemobile = null;
        
        
        int maxSpeed = -1;
        int threadNum = 1;
        if(args.length ==0) {printHelp();System.exit(0);}
        // Each flag that takes a value consumes the next argument only when one exists; a trailing
        // flag with no value, and any unknown argument, are skipped silently. Numeric flags throw
        // NumberFormatException on non-numbers, which ends the program.
        for (int i=0; i<args.length; i++)
        {
            if (args[i].equals("-maxspeed") && i<args.length-1)
            {
                maxSpeed = Integer.parseInt(args[i+1]); i++;
            }
           	else if (args[i].equals("-spcode") && i+1 < args.length )
            {
                spCode = args[i+1]; i++;
            } 
            else if (args[i].equals("-uri") && i<args.length-1)
            {
                uri = args[++i];
            }
            else if (args[i].equals("-spid")&& i<args.length-1)
            {
            	spid = args[++i];
            }
            else if (args[i].equals("-toicp")&& i<args.length-1)
            {
            	toicp = args[++i];
            }
            else if (args[i].equals("-priority") && i<args.length-1)
            {
            	priorty = Integer.parseInt(args[++i]);
            }
            else if (args[i].equals("-file") && i<args.length-1)
            {
            	mobileFilename = args[++i];
            }
            else if (args[i].equals("-log") && i<args.length-1)
            {
                logFilename = args[++i];
            }
            else if (args[i].equals("-host") && i<args.length-1)
            {
            	host = args[++i];
            }
            else if (args[i].equals("-port") && i<args.length-1)
            {
            	port = Integer.parseInt(args[++i]);
            }
            else if (args[i].equals("-help") || args[i].equals("-h"))
            {
                printHelp();System.exit(0);
            }
            
        }
        
        
        // Only -file is required. A missing -file, a priority outside 1..12, or a nonexistent path
        // each print a message and exit with status 0.
        if (mobileFilename == null)
        {
        	System.out.println("缺少配置，请用-help参数查看帮助");
        	System.exit(0);
        }
        
        // The default of 8 passes; -priority 13 or 0 stops here.
        if (priorty > 12 || priorty < 1)
        {
        	System.out.println("优先级设置范围错误，请用-help参数查看帮助");
        	System.exit(0);
        }
        
  
        File f = new File(mobileFilename);
        if(!f.exists()){
        	System.out.println("smc文件【"+mobileFilename+"】不存在，请重新指定");
        	System.exit(0);
        }
        
        if (logFilename != null)
        {
            // Assigning the static logger redirects every later log call into this file,
            // truncating any existing file.
            logger = new PrintStream(new FileOutputStream(logFilename));
        }
        
        FileReader reader = new FileReader(f);
        BufferedReader r = new BufferedReader(reader);
        String s = null;
        int k = 0;
        
        int c = 0;
        BeepMTTransport transport = new BeepMTTransport();
        transport.setHost(host);
        transport.setPort(port);
        transport.setProfileUri(uri);
        // each line: mobile,feeCode,serviceCode,linkId,content[,submitMsgType[,submitFeeType]]
        while( (s = r.readLine()) != null)
        {
        	c ++;
        	// c counts every line read, including skipped ones, so the reported number is the
        	// line's 1-based position in the file.
        	String[] params = StringUtil.split(s,',');
			// Example: "m1,F1,S1,L1" splits into 4 fields and is reported and skipped; adding
			// ",hello" gives 5 fields and is sent.
			if(params.length < 5) {
				System.out.println("第"+c+"行格式不符:"+s);
				continue;
			}
            // The first field is passed in both MSISDN positions, and the content is encoded as
            // GBK bytes to match the GBK charset argument.
            MTSMCMessage msg = new MTSMCMessage(spid,"",priorty,new MSISDN(params[0]),
            new MSISDN(params[0]),params[2],"MONTH","GBK",params[4].getBytes("GBK"),null,params[3],channel);
            msg.setFeeCode(params[1]);
            msg.setRealSmc(true);
            msg.setFeeType("MONTH");
            msg.setActionType("SMC");
			
			// Optional sixth and seventh fields become message properties. The success log reads
			// SUBMITMSGTYPE back with an empty default, so lines without it log an empty suffix.
			if(params.length>5) msg.setProperty("SUBMITMSGTYPE",params[5]);
			if(params.length>6) msg.setProperty("SUBMITFEETYPE",params[6]);
			

            try{
            	transport.send(msg);
                log("[send-succ] "+msg+" "+msg.getProperty("SUBMITMSGTYPE",""));
            }catch(Exception e){
               	log("[send-error] "+msg+" "+e.getMessage());
          
            }
            
        }
        transport.close();
    	
        
      
	}
	
    /**
     * Prints usage to stdout; main calls it when no arguments are given or on -help or -h, then
     * exits.
     */
    public static void printHelp()
    {
        System.out.println("Version: 1.0");
        System.out.println("Options:");
        System.out.println("        -file filename     必选项");
        System.out.println("        -content content   必选项，话单的内容，不能超过140个字节（70个汉字）");
        System.out.println("        -host host         可选项，默认为短信网关的地址");
        System.out.println("        -port port         可选项，默认为短信网关的端口，默认为60000");
        System.out.println("        -uri uri           可选项，默认为短信网关的通道标识，默认为beep://gateway.example/mt");
        System.out.println("        -priority  number   可选项，消息优先级，最高12,最低1");
        System.out.println("        -log logfile       可选项，将发送log写入指定的文件");
        System.out.println("        -help              可选项，打印此帮助");
        System.out.println("举例：");
        System.out.println("   ./smcbroadcast.sh -file hehe.txt  -content \"话单\" \n");

    }    
    
    public static PrintStream logger = null;
    /**
     * Falls back to stdout when no -log file was given.
     */
    public static void log(String message)
    {
        if (logger == null)
        {
            System.out.println(message);
        }
        else
        {
            logger.println(message);
        }
    }	

}
