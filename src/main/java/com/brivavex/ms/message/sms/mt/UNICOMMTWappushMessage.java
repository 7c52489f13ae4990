/*
 * A WAP push message that encodes the whole push as a single segment with
 * UNICOMWapPushMessageFormatter.getSMSPush. It adds a validity window that runs from one day
 * before the current time to one day after. getLength runs the same build for a given url and
 * title to report the byte count.
 */
package com.brivavex.ms.message.sms.mt;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.tools.text.DateUtil;

import java.util.Calendar;

public class UNICOMMTWappushMessage extends MTWapushMessage{

	@Override
	public byte[][] splitContent(){
		byte[][] segments = new byte[1][];
		String url = getProperty("url","wap.company.example");
		String words = getProperty("title","示例服务");
		
		if(url!=null){
			// Only the lowercase scheme prefix is stripped before encoding.
			if(url.startsWith("http://")) url = url.substring(7);
		}
		Calendar cal = Calendar.getInstance();
		//有效期：前一天至后一天
		cal.add(Calendar.DAY_OF_MONTH,-1);
		String senddate = DateUtil.formatDate(cal.getTime(),"yyyyMMddHHmmss");
		// Adding two days after stepping back one lands one day after now.
		cal.add(Calendar.DAY_OF_MONTH,2);
		String timeoutdate = DateUtil.formatDate(cal.getTime(),"yyyyMMddHHmmss");
		segments[0] = UNICOMWapPushMessageFormatter.getSMSPush(url, words, senddate, timeoutdate);
		
		return segments;
	}


	public UNICOMMTWappushMessage(String spid,String toicp,MSISDN toMobile, MSISDN feeMobile,
			String productName, String productFee, String channel,String url,String title) {
		super(spid,toicp, toMobile, feeMobile, productName, productFee, channel, url, title);
	}
	
	public UNICOMMTWappushMessage(String spid,String toicp,int priority,MSISDN toMobile, MSISDN feeMobile,
			String productName, String productFee,String contentEncoding, byte[] title,
			String innerId, String linkId, String channel) {
		super(spid,toicp,priority, toMobile, feeMobile, productName, productFee, contentEncoding, title,
				innerId, linkId, channel);
	}
	
	public static int getLength(String url,String content){
		String wurl = url;
		String words = content;
		if(wurl==null) wurl = "wap.company.example";
		if(words==null) words = "示例服务";
		
		if(wurl.startsWith("http://")) wurl = wurl.substring(7);
		Calendar cal = Calendar.getInstance();
		//有效期：前一天至后一天
		cal.add(Calendar.DAY_OF_MONTH,-1);
		String senddate = DateUtil.formatDate(cal.getTime(),"yyyyMMddHHmmss");
		cal.add(Calendar.DAY_OF_MONTH,2);
		String timeoutdate = DateUtil.formatDate(cal.getTime(),"yyyyMMddHHmmss");
		// Both dates are always 14 digits, so the returned length depends on url and title only,
		// not on when it is called.
		return UNICOMWapPushMessageFormatter.getSMSPush(wurl, words, senddate, timeoutdate).length;
	}
}
