/*
 * Builds a WAP push SMS whose payload comes from the "url" and "title" properties rather than from
 * stored text. isNeedSplit is always true, so the binary form is produced by splitContent through
 * WapPushMessageFormatter, and getBinaryContent joins those segments into one array.
 */
package com.brivavex.ms.message.sms.mt;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.message.sms.SmSMTMessage;

public class MTWapushMessage extends SmSMTMessage{

	@Override
	public void setFeeMobile(MSISDN mobile){
		feeMobile = mobile;
	}
	
	public void setContent(String string){}
	
	@Override
	public byte[] getContent(){
		if(content!=null){
			return content;
		}else{
			return new byte[0];
		}
	}
	
	@Override
	public String getContentType() {
		return "WAPPUSH";
	}

	@Override
	public int getSmppFormat() {
		return 4;
	}

	@Override
	public boolean isNeedSplit() {
		return true;
	}
	
	@Override
	public byte[][] splitContent(){
		String url = getProperty("url","http://wap.company.example");
		String words = getProperty("title","示例科技");
		WapPushMessageFormatter formatter = new WapPushMessageFormatter(url,words);
		return formatter.getSegments();
	}
	
	public byte[] getBinaryContent(){
		// Lengths are summed first so the array is allocated once; segments of 140 and 20 bytes
		// give 160, copied in order.
		byte[][] segments = splitContent();
		
		int totalNum = 0;
		for(byte[] segment:segments){
			totalNum += segment.length;
		}
		byte[] ret = new byte[totalNum];
		int index = 0;
		for(byte[] segment:segments){
			System.arraycopy(segment,0,ret,index,segment.length);
			index += segment.length;
		}
		return ret;
	}

	public String getContentAsString() {
		String url = getProperty("url","http://wap.company.example");
		String words = getProperty("title","示例科技");
		return "wappush:content="+words+"&url="+url;
		
	}
	
	public void setUrl(String url){
		// A null argument keeps the stored or default value.
		if(url!=null)
		setProperty("url", url);
	}
	
	public void setTitle(String title){
		if(title!=null)
		setProperty("title",title );
	}
	
	public String getTitle(){
		return getProperty("title","示例");
	}
	
	public String getUrl(){
		return getProperty("url", "http://wap.company.example");
	}

	public MTWapushMessage(String spid,String toicp,MSISDN toMobile, MSISDN feeMobile,
			String productName, String productFee, String channel,String url,String title) {
		// The content bytes are null here; url and title are kept as properties instead.
		super(spid,toicp,8, toMobile, feeMobile, productName, productFee, "utf-8", null,
				null, null, channel);
		this.setUrl(url);
		this.setTitle(title);
	}
	
	public MTWapushMessage(String spid,String toicp,int priority,MSISDN toMobile, MSISDN feeMobile,
			String productName, String productFee,String contentEncoding, byte[] title,
			String innerId, String linkId, String channel) {
		super(spid,toicp,priority, toMobile, feeMobile, productName, productFee, contentEncoding, title,
				innerId, linkId, channel);
		
		// The title bytes go to the superclass as content and are also decoded with the default
		// charset into the title property.
		this.setTitle(new String(title));
	}
	private static final long serialVersionUID = -1249028020683901662L;

}
