/*
 * In the after-stamp pass, subscribes the sender of an MO whose SP id is in a configured list. It
 * uses the product and fee code already on the message and the fee code from the operator node
 * manager. A successful subscription consumes the message by returning null; every other case
 * passes it on.
 */
package com.brivavex.ms.server.mo.core.filter;

import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.server.logic.operator.FeeCode;
import com.brivavex.ms.server.logic.operator.OperatorNodeManager;
import com.brivavex.ms.server.mo.core.MOFilter;
import com.brivavex.ms.server.mo.core.ProductSubscribeService;

import org.apache.log4j.Logger;

public class TelcomMoPreSubscribeFilter implements MOFilter { 

	protected static Logger logger = Logger.getLogger("telcomOrderRelationUpdateNotify");
	private String[] telSpIds;
	private ProductSubscribeService subservice;
	private OperatorNodeManager opndmgr;
	
	public TelcomMoPreSubscribeFilter() {
		super();
		
	}
	
	public void init() {
		
	}
	
	/**
	 * The comma split is not trimmed, so "a, b" keeps " b" with its space. Null or blank input
	 * gives an empty list that matches no SP id.
	 */
	public void setSpIds(String spIds) {
		if (spIds != null && spIds.trim().length() != 0) {
			telSpIds = spIds.split(",");
		} else {
			telSpIds = new String[0];
		}
	}
	
	public void setProductSubscribeService(ProductSubscribeService s) {
		this.subservice = s;
	}
	
	public String getName() {
		return "TelcomMoPreSubscribeFilter";
	}


	public void setOperatorNodeManager(OperatorNodeManager o) {
		this.opndmgr = o;
	}
	
	
	public MOMessage doFilter(MOMessage message, boolean beforeStamp) {

		if(beforeStamp) return message;
		
		boolean isTelSpid = false;
		// SP ids compare case-insensitively.
		for(String spId : telSpIds) {
			if (spId.equalsIgnoreCase(message.getSpId())) {
				isTelSpid = true;
				break;
			}
		}
		
		
		if(!isTelSpid) return message;
		if(message.getSpCode() == null || message.getSpId() == null || message.getFeeCode() == null){
			logger.warn("[do-filter] [sub] [terminate] [cmd-not-proper] " + message);
			return message;
		}
		
		FeeCode fc = opndmgr.getFeeCode(message.getSpId(), message.getNode(), message.getFeeCode());
		if (fc == null) {
			logger.warn("[do-filter] [sub] [terminate] [[cant-find-feecode] " + message);
			return message;
		}
		
		// Action code -100 is passed. On success the message is consumed; on failure it is logged
		// and passed on.
		if(subservice.doSubscribeByISMG(message.getProduct(), message, -100, fc)){
			logger.info("[do-filter] [sub] [success] [product:" + message.getProduct() + "] [feecode:" + message.getFeeCode() + "] "  + message);
			return null;
		}else{
			logger.info("[do-filter] [sub] [failed] [product:" + message.getProduct() + "] [feecode:" + message.getFeeCode() + "] "  + message);
		}
		
		return message;
	}

}
