/*
 * Fills in a missing link id on monthly tel-2000 downlinks from the subscriber's subscription
 * record. doMTFilter acts only when the fee type is MONTH (any case), the spid is exactly tel-2000
 * and the link id is null or blank. It then looks up the subscription by fee mobile, spid and fee
 * code through the injected SubscribeManager.
 */
package com.brivavex.ms.server.mt.core.filter;

import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.server.logic.operator.FeeCode;
import com.brivavex.ms.server.logic.subscribe.SubscribeItem;
import com.brivavex.ms.server.logic.subscribe.SubscribeManager;
import com.brivavex.ms.server.mt.core.MTFilter;

/**
 * 电信包月下行缺少 linkid 时，从订购关系中补上 LINKID
 */
public class TelecomSetProperlinkidFilter implements MTFilter {
	
	public static final String SKIP_FLAG = "mt.filter.telecomsetlinkidfilter";
	private String mtFilterName;
	private SubscribeManager subManager;

	public String getMTFilterName() {
		if(mtFilterName==null){
			mtFilterName = "TelecomSetProperlinkidFilter";
		}
		return mtFilterName;
	}

	public void setMTFilterName( String mtFilterName ) {
		this.mtFilterName = mtFilterName;
	}
	
	public void setSubscribeManager(SubscribeManager mgr) {
		subManager = mgr;
	}

	public MTMessage doMTFilter( MTMessage message, FeeCode feecode ) throws MSException {
		if(message.getFeeType().equalsIgnoreCase("MONTH") && message.getSpid().equals("tel-2000") && (message.getLinkId() == null || message.getLinkId().trim().length() == 0)) {
			// Without a manager set through setSubscribeManager, or without a matching
			// subscription, the message passes with its link id still empty. A record that lacks
			// LINKID sets the link id to an empty string.
			if(subManager !=null) {
				SubscribeItem si = subManager.queryUniqSubscribeItem(message.getFeeMobile().getUserMobile(), message.getSpid(), message.getFeeCode(), true);
				if(si != null ) {
					message.setLinkId(si.getProperty("LINKID",""));
				}
			}
		}
		
		return message;
	}


}
