/*
 * Turns per-item messages from spid cmcc-2000 on channels starting with "Phone" free, by setting
 * the fee category to "FREE". Any message whose fee code is CMCCTEST, in any case, and every other
 * message pass unchanged.
 */
package com.brivavex.ms.server.mt.core.filter;

import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.server.logic.operator.FeeCode;
import com.brivavex.ms.server.logic.product.FeeCategory;
import com.brivavex.ms.server.mt.core.MTFilter;

import org.apache.log4j.Logger;

/**
 * cmcc-2000 Phone渠道的点播短信设置为免费
 *
 */
public class SetBeijingFreeFilter implements MTFilter{
	
	protected static Logger logger = Logger.getLogger("mt.filter.setbeijingfree");
	
	private String mtFilterName;
	
	public String getMTFilterName() {
		if (mtFilterName == null) {
			mtFilterName = "SetBeijingFreeFilter";
		}
		return mtFilterName;
	}

	
	public void setMTFilterName(String mtFilterName) {
		this.mtFilterName = mtFilterName;
	}

	@Override
	public MTMessage doMTFilter(MTMessage message, FeeCode feecode) throws MSException {
		//不对测试计费代码做出限制
		String fc = message.getFeeCode();
		// The test fee code check runs before the spid check, so test messages are never altered.
		if(fc != null && fc.equalsIgnoreCase("CMCCTEST")){
			return message;
		}
		//cmcc-2000 渠道是Phone开头的点播短信设置为免费
		if(message.getSpid()!=null && message.getSpid().equals("cmcc-2000")){
			String channel = message.getChannel();
			if(channel == null){
				return message;
			}
    		if(!channel.startsWith("Phone")){
    			return message;
    		}
			// Only per-item categories are rewritten; monthly and other categories are left as
			// they are.
			if(FeeCategory.isItem(message.getFeeCategory())){
				message.setFeeCategory("FREE");
				if(logger.isDebugEnabled()){
		    		logger.debug("[set-free] " + message);
		    	}
			}
			return message;
		}		
		return message;
	}

}
