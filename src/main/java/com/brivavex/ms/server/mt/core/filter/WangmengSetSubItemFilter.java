/*
 * For MT messages whose product is "wangmeng", registers a temporary subscription item through the
 * injected SubscribeManager, then discards the message by throwing WangMengYouDaoException when
 * its DROPMT property is "true". Every other message is returned unchanged. Without a manager, the
 * item step is only logged at debug level.
 */
package com.brivavex.ms.server.mt.core.filter;

import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.exception.WangMengYouDaoException;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.server.logic.operator.FeeCode;
import com.brivavex.ms.server.logic.subscribe.SubscribeManager;
import com.brivavex.ms.server.mt.core.MTFilter;

import org.apache.log4j.Logger;

public class WangmengSetSubItemFilter implements MTFilter{
	
	public static final String SKIP_FLAG = "mt.filter.wangmengfilter";
	
	protected static Logger logger = Logger.getLogger("server.mt.core.filter.wangmengfilter");
	private String mtFilterName;
	private SubscribeManager subManager;
	
	public String getMTFilterName() {
        // Falls back to "WangmengFilter" when no name was set and stores it, so later calls return
        // the same value.
        if(mtFilterName==null) mtFilterName = "WangmengFilter";
        return mtFilterName;
    }

    public void setMTFilterName(String mtFilterName) {
    	this.mtFilterName = mtFilterName;
    }
    
    public void setSubscribeManager(SubscribeManager mgr){
    	subManager = mgr;
    }
    
    private static String propName="DROPMT";

	public MTMessage doMTFilter(MTMessage message, FeeCode feecode) throws MSException{
		try{
			// A null product throws NullPointerException here; the generic catch logs it and
			// returns the message untouched, because "wangmeng".equals(null) is false.
			if(message.getProduct().equals("wangmeng")){
				if(subManager!=null){				
					// The fixed arguments 22, the Chinese label and "ITEM" are passed as they
					// stand, and the last two arguments are empty strings.
					subManager.createItem(
							message.getToMobile().getUserMobile(), 
							message.getSpid(), 
							message.getProduct(), 
							message.getChannel(), 
							22, 
							"网盟临时订购", 
							message.getSpCode(), 
							"ITEM", 
							"", 
							"");
					if(logger.isDebugEnabled()){
						logger.debug("[wangmeng-filter] [create-sub-item] [spid:"+message.getSpid()+"] [mobile:"+message.getToMobile()+"] [product:"+message.getProduct()+"] [feecode:"+message.getFeeCode()+"] [channel:"+message.getChannel()+"]");
					}
				}else{
					if(logger.isDebugEnabled()){
						logger.debug("[wangmeng-filter] [error] [sub-mgr-is-null] [spid:"+message.getSpid()+"] [mobile:"+message.getToMobile()+"] [product:"+message.getProduct()+"] [feecode:"+message.getFeeCode()+"] [channel:"+message.getChannel()+"]");
					}
				}
				
				//DROPMT为true时丢弃此下行
				if(message.getProperty(propName, "").equalsIgnoreCase("true")){
					throw new WangMengYouDaoException("discard by wangmengfilter");
				}
				
			}
		}catch(MSException me){
			throw me;
		}catch(Exception e){
			// Any other failure, such as one from createItem, is only logged. The drop check is
			// repeated so that a DROPMT-flagged wangmeng message is still discarded instead of
			// delivered.
			logger.error(e);
			if(message!=null && "wangmeng".equals(message.getProduct())
					&& message.getProperty(propName, "").equalsIgnoreCase("true")){
				throw new WangMengYouDaoException("discard by wangmengfilter");
			}
		}
		return message;
	}
}
