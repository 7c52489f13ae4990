/*
 * Appends a per-item price notice to text downlinks charged per item, keeping the result within 69
 * characters. doMTFilter logs the message, then passes binary messages, and anything whose fee
 * type is not ITEM, through untouched. Otherwise it rewrites the content in place as GBK bytes.
 * The price comes from the fee code when one is given, else from the message's own fee price, both
 * read in hundredths. main runs the filter on a long sample text with a price of 50 and no fee
 * code.
 */
package com.brivavex.ms.server.mt.core.filter;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.sms.mt.MTBinaryMessage;
import com.brivavex.ms.message.sms.mt.MTTextMessage;
import com.brivavex.ms.server.logic.operator.FeeCode;
import com.brivavex.ms.server.mt.core.MTFilter;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class SimplePromotionFilter implements MTFilter{
	protected static final String SPL = "\n";
	protected static final String ADDCONTENT = "本条";
	protected static final String ADDEND = "元";
	protected List<String> ps = new ArrayList<String>();
	
	protected static Logger logger = Logger.getLogger("mt.filter.SimplePromotionFilter");
	
	
	public SimplePromotionFilter(){
		ps.add("default");
		ps.add("DEDUCT");
		ps.add("CROSS");
		ps.add("DIJ-Limit");
		ps.add("DJF.SZWJ");
		ps.add("DJF-Unlimited");
		ps.add("wangmeng");
		ps.add("ZFSM");
	}
	

	
	public String getMTFilterName() {
		return "SimplePromotionFilter";
	}

	public MTMessage doMTFilter( MTMessage message, FeeCode feecode ) throws MSException {
		String spid = message.getSpid();
		String product = message.getProduct();
		String content = message.getContentAsString();
		String encode = message.getContentEncoding();
		String feetype = message.getFeeType();
		String mobile = message.getToMobile().getUserMobile();
		
		logger.info("["+spid+"] [" + product+"] ["+content+"] ["+encode+"] ["+feetype+"] ["+mobile+"]");
		
		if(message instanceof MTBinaryMessage){
			return message;
		}
		
		if(!"ITEM".equalsIgnoreCase(feetype)) {
			return message;
		} else {
			// The price is split into whole units and a decimal tail. 150 gives 1 and ".5",
			// because 0.5 as a float prints as "0.5" and loses its leading zero. 205 gives 2 and
			// ".05". 200 gives 2 with an empty tail.
			int price = 0;
			String ext = "";
			if(feecode!=null){
				price = feecode.getPrice()/100;
				if(feecode.getPrice()%100!=0)
					ext = String.valueOf( (float)((feecode.getPrice()%100)/100.0)).substring(1);
			}else{
				price = message.getFeePrice()/100;
				if(message.getFeePrice()%100!=0)
					ext = String.valueOf( (float)((message.getFeePrice()%100)/100.0)).substring(1);
			}
			
			// 追加资费提示，总长度限制在 69 个字符内
			String addc = SPL + ADDCONTENT + price + ext + ADDEND;
			int addlength = addc.length();
			
			// With a price of 50 the suffix is a newline, 本条, 0.5 and 元, seven characters in all.
			// So content longer than 62 characters is cut to its first 62 before the suffix is
			// added.
			if(content.length()+addlength > 69)
				content = content.substring(0,69-addc.length());
			content += addc;
			// The same message object is changed and returned, and in this branch the new content
			// is encoded as GBK whatever encoding it had before.
			message.setContent(content.getBytes(Charset.forName("GBK")),"GBK");
			logger.info("[changed] [" + message.toString() +"]");
		}
		return message;
	}
	
	public static void main(String[] args)throws Exception{
	
		MTMessage message = new MTTextMessage("cmcc-9393", "", "TPZJ", "ITEM", "channel", new MSISDN("13900000000"), new MSISDN("13900000000"), "哈哈哈哈哈啊啊啊啊啊哈哈哈哈哈啊啊啊啊啊哈哈哈哈哈啊啊啊啊啊哈哈哈哈哈啊啊啊啊啊哈哈哈哈哈啊啊啊"+
								"哈哈哈哈哈啊啊啊啊啊啊啊哈哈哈哈哈啊啊啊啊啊啊啊哈哈哈哈哈啊啊啊啊");
		message.setFeePrice(50);
		message.setFeeType("ITEM");

		SimplePromotionFilter s = new SimplePromotionFilter();
		MTMessage m = s.doMTFilter(message, null);
		System.out.println(m.getContentAsString());
	}
}
