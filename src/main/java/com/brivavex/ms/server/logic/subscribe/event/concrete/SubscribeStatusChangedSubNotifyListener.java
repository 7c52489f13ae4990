/*
 * Turns a status change of a monthly subscription into a GB2312 text MO message announcing the
 * subscribe or unsubscribe. Setters choose the prefixes, the TOICP value and the delivery path
 * before use; init does nothing. Content is built from product, fee code and the CMD and TOICP
 * properties, then sent via the receiver manager or, failing that, the MO gateway.
 */
package com.brivavex.ms.server.logic.subscribe.event.concrete;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.client.mo.MOGateway;
import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.server.logic.subscribe.SubscribeItem;
import com.brivavex.ms.server.logic.subscribe.event.SubscribeStatusChangedEvent;
import com.brivavex.ms.server.logic.subscribe.event.SubscribeStatusChangedListener;
import com.brivavex.ms.server.mo.core.concrete.DefaultReceiverManager;

import java.nio.charset.Charset;

import org.apache.log4j.Logger;

public class SubscribeStatusChangedSubNotifyListener implements SubscribeStatusChangedListener{
	
	/**
	 * TOICP is passed to the MOMessage constructor, separately from the TOICP property appended to
	 * the content.
	 */
	protected String TOICP = "10000";
	protected String SUB_PREFIX = "SUBPRODUCT:";
	protected String UNSUB_PREFIX = "UNSUBPRODUCT:";
	protected Logger logger = Logger.getLogger("server.logic.subscribe");
	private DefaultReceiverManager rcvmgr;
	private MOGateway moGateway;
	
	public SubscribeStatusChangedSubNotifyListener(){
	}
	
	public void setDefaultReceiverManager(DefaultReceiverManager manager){
		this.rcvmgr = manager;
	}
	
	public void setMOGateway(MOGateway gateway){
		this.moGateway = gateway;
	}
	
	public void setSubPrefix(String prefix){
		this.SUB_PREFIX = prefix;
	}
	
	public void setUnsubPrefix(String prefix){
		this.UNSUB_PREFIX = prefix;
	}
	
	public void setToicp(String toicp){
		this.TOICP =toicp;
	}
	
	public void init(){
		
	}
	
	@Override
	public void statusChanged(SubscribeStatusChangedEvent e) {
		SubscribeItem si = (SubscribeItem)e.getSource();
		if(logger.isDebugEnabled()){
			logger.debug("[SubscribeStatusChangedSubNotifyListener] [statusChanged] ["+si+"]");
		}
		
		if(si == null){
			return;
		}
		
		// With SubscribeItemImpl a null category reads as empty, so such items are skipped here.
		if(!si.getFeecategory().equalsIgnoreCase("MONTH")){
			return;
		}
		
		String content = si.getProduct();
		// Status 10–19 counts as subscribe and 90–99 as unsubscribe; pauses (60–62), 22 and all
		// others send nothing. E.g. product P1, status 11, fee code F, CMD abc and no TOICP
		// property give SUBPRODUCT:P1:F:abc:.
		if(si.getStatus()<20 && si.getStatus() >= 10){
			//订购
			content = SUB_PREFIX +content;
		}else if(si.getStatus()<100 && si.getStatus() >=90){
			//退订
			content = UNSUB_PREFIX + content;
		}else{
			return ;
		}
		content = content + ":" + si.getFeecode();
		content = content + ":" + si.getProperty("CMD", "");
		content = content + ":" + si.getProperty("TOICP", "");
		
		String spid = si.getSpid();
		// Rewrites every occurrence of mms in the gateway id, e.g. mms01 becomes cmcc01.
		spid = spid.replace("mms", "cmcc");
		MOMessage mo = new MOMessage(spid,TOICP,new MSISDN(si.getMobile()),si.getChannel(),"","",true,"TEXT","GB2312",content.getBytes(Charset.forName("GB2312")),"",si.getSpcode(),si.getFeecode());		
		mo.setLinkId(si.getProperty("LINKID", ""));
		try {
			// The receiver manager takes precedence; if neither is set nothing is sent, yet the
			// success message below is still logged.
			if(rcvmgr != null){
				rcvmgr.simulate(mo);
			}else if(moGateway!= null){
				moGateway.send(mo);
			}
		} catch (MSException e1) {
			logger.error("[SubscribeStatusChangedSubNotifyListener] [send-simulate] [error] ",e1);
			return;
		}
		if(logger.isDebugEnabled()){
			logger.debug("[SubscribeStatusChangedSubNotifyListener] [send-simulate] [success]"+mo);
		}		
	}
}
