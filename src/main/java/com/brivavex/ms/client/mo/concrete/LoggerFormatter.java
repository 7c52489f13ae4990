/*
 * Builds a one-line bracketed log record of an MOMessage, or a placeholder record of dashes when
 * it is null.
 */
package com.brivavex.ms.client.mo.concrete;

import com.brivavex.ms.message.MOMessage;
import com.brivavex.tools.text.DateUtil;
import com.brivavex.tools.text.StringUtil;

public class LoggerFormatter {
	public static String format(MOMessage message){
		if(message != null){
			// Whitespace runs in the channel become underscores and newlines in the content become
			// a literal backslash-n, so each message stays on one log line.
			String s = "{["+message.getInnerId()+"] ["+message.getSpId()+"] ["+message.getToicp()+"] ["+message.getFromMobile()+"] ["+message.getChannel().replaceAll("\\s+","_")
				+"] ["+message.getLinkId()+"] ["+(message.isSimulate()?"simulate":"terminal")+"] ["+message.getNode()
				+"] - - ["+StringUtil.replace(message.getContentAsString(),"\n", "\\n")+"] - - ["+DateUtil.formatDate(message.getCreateDate(),"yyyyMMdd.HH:mm:ss:SSS")
				+"] ["+message.getDesc()+"]}";
			return s;
			
		}else{
			return "{[-] [-] [-] [-] [-] [-] [-] [-] - - [-] - - [-] [-]}";
		}
		
	}
}
