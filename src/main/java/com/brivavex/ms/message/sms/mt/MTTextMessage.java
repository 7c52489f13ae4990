/*
 * Wraps a plain text SMS: the constructor stores the trimmed text as bytes in the platform default
 * charset and records that charset's name, and getContentAsString decodes with it. The length
 * check and the splitting both work on the decoded chars, and any non-ASCII char lowers the
 * per-segment limit from 138 chars to 69.
 */
package com.brivavex.ms.message.sms.mt;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.message.sms.SmSMTMessage;

import java.io.UnsupportedEncodingException;

public  class MTTextMessage extends SmSMTMessage{

	
	public MTTextMessage(String spid,String toicp,String product,String feeCategory,String channel,MSISDN toMobile,MSISDN feeMobile,String content) {
		super(spid,toicp,8,
				toMobile,feeMobile,product,feeCategory,System.getProperty("file.encoding") ,content.trim().getBytes(),null,null, channel);
		innerId = this.getMessageId();
	}

	@Override
	public String getContentType() {
		return "-";
	}
	
	public String getContentAsString(){
		try{
			// Falls back to the default charset when the recorded encoding name is not supported.
			return new String(getContent(),contentEncoding);
		}catch(UnsupportedEncodingException e){
			return new String(getContent());
		}
	}

	@Override
	public int getSmppFormat() {
		return isASCII(getContentAsString())?0:15;
	}
	
	public static boolean isASCII(String str){
		char[] chs = str.toCharArray();
        for (char ch : chs) {
            // A char passes only if its high byte is zero, so code points up to 255 count as ASCII
            // here.
            int i = ch >> 8 & 0xff;
            if (i!=0) return false;
        }
        return true;
	}
	
	public  static int getByteLen(String str){
		return isASCII(str)?str.toCharArray().length:str.toCharArray().length*2;
	}
	
	public boolean isNeedSplit(){
		String str = getContentAsString();
		char[] chs = str.toCharArray();
		boolean hasChn = !isASCII(str);
		int len = 0;
		if(hasChn) len = chs.length*2;else len = chs.length;
		if(len> 138) return true;
		return false;
	}

	public byte[][] splitContent(){
		char[] chs = getContentAsString().toCharArray();
		boolean hasChn = !isASCII(getContentAsString());
		int maxLen = hasChn?69:138;
		
		int len = chs.length;
		// n is the segment count rounded up: 150 ASCII chars give 138 + 12, 100 non-ASCII chars
		// give 69 + 31, and empty text gives no segments.
		int n = len/maxLen;
		if(len%maxLen!=0) n = n+1;
		byte[][] bytes = new byte[n][];
		for(int i=0;i<n;i++){
			StringBuffer sb = new StringBuffer();
			if(len-i*maxLen>=maxLen){
				sb.append(chs,i*maxLen,maxLen);
				bytes[i] = sb.toString().getBytes();
			}else{
				sb.append(chs,i*maxLen,len-i*maxLen);
				bytes[i] = sb.toString().getBytes();
			}
		}
		
		return bytes;
		
	}

	private static final long serialVersionUID = 6918732925798425277L;
}
