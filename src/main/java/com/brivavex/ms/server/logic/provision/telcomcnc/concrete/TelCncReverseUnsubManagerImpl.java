/*
 * Reverse-unsubscribes a user from monthly-billed products. For each product it resolves the
 * operator node, the fee code and the stored subscription item. Depending on the node's misc type,
 * it either sends a cancellation MT directly through the gateway or skips sending. In both cases
 * it then marks the month subscription with status 90. Collaborators are injected through setters.
 * init() publishes the instance for the static getInstance(), which returns null until init has
 * run. Every outcome is a ResultObject with a total of 1, and a success count of 1 only on the two
 * success paths.
 */
package com.brivavex.ms.server.logic.provision.telcomcnc.concrete;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.client.mt.MTGateway;
import com.brivavex.ms.message.sms.mt.MTTextMessage;
import com.brivavex.ms.server.logic.operator.Node;
import com.brivavex.ms.server.logic.operator.concrete.XmlOperatorNodeManager;
import com.brivavex.ms.server.logic.product.FeeCategory;
import com.brivavex.ms.server.logic.provision.ReverseUnsubManager;
import com.brivavex.ms.server.logic.subscribe.SubscribeItem;
import com.brivavex.ms.server.logic.subscribe.concrete.SubscribeManagerImpl;
import com.brivavex.ms.server.mo.core.ProductSubscribeService;

import org.apache.log4j.Logger;

/**
 * 反向退订
 */
public class TelCncReverseUnsubManagerImpl implements ReverseUnsubManager{
	
	
	protected SubscribeManagerImpl submgr;
	protected ProductSubscribeService subService;
	protected XmlOperatorNodeManager operatorNodeManager;
	protected MTGateway mtGateway;
	
	public static String SUBMITMSGTYPE = "SUBMITMSGTYPE";
	public static String REVERSE_MT = "REVERSE_MT";
	
	/**
	 * Written only by init(), so it holds the most recently initialised instance.
	 */
	protected static ReverseUnsubManager m_self = null;
	protected static Logger reverselogger = Logger.getLogger("com.brivavex.ms.server.logic.reverse.telcnc");
	
	
	public void setSubscribeManager(SubscribeManagerImpl mgr){
		this.submgr = mgr;
	}
	public void setProductSubService(ProductSubscribeService service){
		this.subService = service;
	}
	
	public void setOperatorNodeManager(XmlOperatorNodeManager opndmgr){
		this.operatorNodeManager =opndmgr;
	}
	public void setMTGateWay(MTGateway gateway){
		this.mtGateway  = gateway;
	}
	
	public void init() throws Exception{
		
		m_self = this;
		
	}
	

	public static ReverseUnsubManager getInstance(){
		
		return m_self;
	}
	

	/**
	 * Only the last product's result is returned, so an earlier failure is hidden when a later
	 * product succeeds. With no monthly products the result is null, not a ResultObject.
	 */
	public ResultObject reverseUnsubAllProducts(String spid ,MSISDN mobile, String caller){
		
		String[] prds = subService.getProductsByUser(mobile, spid, FeeCategory.MONTH);
		if (prds == null || prds.length == 0) return null;
		ResultObject ro = null;
		for(String p : prds){
			 ro = reverseUnsubProduct(spid,mobile,p,caller);
		}
		return ro;
		
	}
	
	
	public ResultObject reverseUnsubProduct(String spid ,MSISDN mobile, String productId, String caller){
		
		// Stays empty until the node is resolved, so the node-lookup failure log shows an empty
		// node field.
		String nodeId = "";
		
		int  totalcount = 1;
		int  successcount = 0;
		int hRet = -1;
		
		Node operatorNode = null;
		try{
			// Any exception from the lookup ends the call with "operatorNode-not-found"; nothing
			// else is attempted.
			operatorNode = operatorNodeManager.getNodeBySpId(spid, mobile);
		}catch(Exception e){
			
			reverselogger.info("[reverse-unsub] [failed] [operatorNode-not-found] [" + spid  + "] [" + nodeId + "] ["+ mobile + "] ["+ productId + "] ["+ caller + "] ["+ hRet + "]"  , e);
			return new ResultObject(totalcount,successcount,"operatorNode-not-found [" + spid +","+ mobile + "]");
		}
   
		// From here on the node's own SP id replaces the caller's, for the subscription lookup,
		// the MT and the final update.
		spid = operatorNode.getSpId();
		nodeId = operatorNode.getNodeId();
		String miscType = operatorNode.getMiscType();
		String  serviceId = null;
		SubscribeItem  subItem = null;
		
		// Any exception from either lookup below is reported as "serviceId-not-configured",
		// whichever of the two threw.
		try{
			serviceId = subService.getFeeCodeByUserAndProduct(mobile, productId, FeeCategory.MONTH);
			if(serviceId == null){
				reverselogger.info("[reverse-unsub] [failed] [serviceId-not-found] [" + spid  + "] [" + nodeId + "] ["+ mobile + "] ["+ productId + "] ["+ caller + "] ["+ hRet + "]");
			
				return new ResultObject(totalcount,successcount,"serviceId-not-found [ ] ");
			}
			
			
			subItem = submgr.queryUniqSubscribeItem(mobile.getUserMobile() , spid , serviceId , true);
			if(subItem == null){
				reverselogger.info("[reverse-unsub] [failed] [subitem-not-found] [" + spid  + "] [" + nodeId + "] ["+ mobile + "] ["+ productId + "] ["+ caller + "] ["+ hRet + "]");
				return new ResultObject(totalcount,successcount,"subitem-not-found [ ] ");				
			}
			
		}catch(Exception ex1){
			
			reverselogger.info("[reverse-unsub] [failed] [serviceId-not-configured] [" + spid  + "] [" + nodeId + "] ["+ mobile + "] ["+ productId + "] ["+ caller + "] ["+ hRet + "]");
			return new ResultObject(totalcount,successcount,"serviceId-not-configured ["+spid+","+nodeId+"] ");
		}
		
		MTTextMessage mt = null;
		
		// CMCC_DSMP is matched ignoring case, while the other two types must match exactly. The
		// cancellation goes to the user as "QX <serviceId>  <mobile>" (two spaces), with submit
		// type 13 and the subscription's LINKID property, or "" if absent.
		if(miscType.equalsIgnoreCase("CMCC_DSMP")){
				mt = new MTTextMessage(spid,"",subItem.getProduct(),"MONTH",subItem.getChannel(),mobile,mobile,"QX " + serviceId + "  " + mobile.getUserMobile());
				mt.setProperty(SUBMITMSGTYPE, "13");
				mt.setLinkId(subItem.getProperty("LINKID", ""));
			}else if(miscType.equals("CMCC_ZTE_GW")){
				// For this gateway both source and destination are built from the node's
				// reverse-unsubscribe URL rather than the user's number, and the body is "2002
				// <serviceId> <mobile>".
				mt = new MTTextMessage( spid, "" ,subItem.getProduct(), "MONTH", subItem.getChannel(), new MSISDN(operatorNode.getReverseUnSubUrl()), 
						new MSISDN(operatorNode.getReverseUnSubUrl()), "2002 " + serviceId +" " + mobile.getUserMobile() );
			}else if(miscType.equals("CMCC_XIER_GW")){
				//发送特殊命令 SP_QX，ID取当前毫秒数的后9位
				String randomId = Long.toString(System.currentTimeMillis());
				// currentTimeMillis currently has 13 digits, so the cut keeps the last 9. For
				// example, a value ending in 123456789 yields ID=123456789.
				randomId = randomId.substring(randomId.length()-9,randomId.length());
				mt = new MTTextMessage(spid, "", subItem.getProduct(), 
						"MONTH", subItem.getChannel(), mobile, mobile, "SP_QX ID="+randomId+" SD="+subItem.getSpcode()+" FA="+mobile.getUserMobile()+" DA="+mobile.getUserMobile()+" SV="+serviceId);
			}else{
				// Any other misc type sends no MT. The subscription is updated directly and the
				// call is reported as success.
				subService.updateMonthSubscribeItem(mobile.getUserMobile(), spid, productId, null, 90, "reverseUnsub", null, "MONTH", serviceId);
	
				reverselogger.info("[reverse-unsub] [success] [misctype-not-proper] [" + spid  + "] [" + nodeId + "] ["+ mobile + "] ["+ miscType + "] ["+ productId + "] ["+ caller + "] ["+ hRet + "]");
				successcount = 1;
				return new ResultObject(totalcount,successcount,"success [0]");
			}
		
		// These settings apply to every MT built above. The blacklist-skip property is set so the
		// cancellation is not filtered out.
		mt.setFeeCode(serviceId);
		mt.setActionType(REVERSE_MT);
		mt.setNode(nodeId);
		mt.setProperty("skip.filter.blacklist", "true");
		try {
			
				// On a send exception the method returns failure before the subscription update,
				// so the record stays unchanged.
				mtGateway.sendDirectly(mt);
		}catch (Exception e) {
			
			reverselogger.error("[reverse-unsub] [failure] [send-reverse-unsub-mt-fail] [" + spid  + "] [" + nodeId + "] ["+ mobile + "] ["+ miscType + "] ["+ productId + "] ["+ caller + "] ["+ hRet + "]" , e);
			return new ResultObject(totalcount,successcount,"failure ["+e.getMessage()+"]");
		}	
		
		// Reached only after a successful send, with the same update arguments as the no-MT
		// branch.
		subService.updateMonthSubscribeItem(mobile.getUserMobile(), spid, productId, null, 90, "reverseUnsub", null, "MONTH", serviceId);
		reverselogger.info("[reverse-unsub] [success] [send-message-properly] [" + spid  + "] [" + nodeId + "] ["+ mobile + "] ["+ productId + "] ["+ caller + "] ["+ hRet + "]");
		successcount = 1;
		return new ResultObject(totalcount,successcount,"success [0]");
	}
	
}
