/*
 * Handles "00000" from unicom SP ids in the after-stamp pass as unsubscribe-all. It queries the
 * sender's subscription items, sets each one's monthly status to 99, and sends one reply MT. A
 * sender with none gets a not-subscribed reply instead. The message is returned in every path, so
 * it continues down the chain.
 */
package com.brivavex.ms.server.mo.core.filter;

import com.brivavex.ms.client.mt.MTGateway;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.message.sms.mt.MTTextMessage;
import com.brivavex.ms.server.logic.subscribe.SubscribeItem;
import com.brivavex.ms.server.logic.subscribe.SubscribeManager;
import com.brivavex.ms.server.mo.core.MOFilter;

import org.apache.log4j.Logger;

/**
 * 用于处理联通北京的全退功能,CMD是 00000
 *
 */
public class UnicomUnsubFilter implements MOFilter {
	
	protected static Logger logger = Logger.getLogger("server.mo.core.filter.unicomunsubfilter");

	private SubscribeManager subservice;

	
	private MTGateway mtgw;
	
	public UnicomUnsubFilter() {
		
	}
	
	public void setSubscribeMananger(SubscribeManager s) {
		this.subservice = s;
	}
	
	public void setMTGateway(MTGateway gw) {
		this.mtgw = gw;
	}
	
	public void init() {
	}
	
	public MOMessage doFilter(MOMessage message, boolean beforeStamp) {

		if(beforeStamp) return message;

		try {
			
			// Any SP id starting with "unicom" qualifies; content is trimmed, so " 00000 " also
			// matches.
			if(!message.getSpId().startsWith("unicom")) return message;
			if (!message.getContentAsString().trim().equals("00000")) return message;
			
			if(subservice != null){

				SubscribeItem items[] = subservice.querySubscribeItems(message.getFromMobile().getUserMobile(),true);
				if(items==null || items.length==0){
					//未订购,回复一条短信
					String content = "您并未订购示例公司所提供的服务。";
					MTTextMessage mt = new MTTextMessage(message.getSpId(), message.getToicp(), 
							message.getProduct(),
							message.getFeeType(),
							message.getChannel(),
							message.getFromMobile(), message.getFromMobile(),
							content
						);
					mt.setLinkId(message.getLinkId());
					mt.setActionType("SUBREPLY");
					// Send failures are caught here so the debug log and return still happen.
					try{
						mtgw.sendDirectly(mt);
					}catch(Exception e){
						logger.error(e);
					}
					
					logger.debug("[unicom-unsub] [no-subscribe] [mobile:" + message.getFromMobile() + "] [feecode:-] [product:-]");							
					
					return message;
				}
				
				
				// Each item is set to status 99 with its own fee code and a fixed reason text. An
				// exception partway through jumps to the outer catch, so the remaining items and
				// the reply are skipped.
				for(int i=0;i<items.length;i++){
					//调用退订接口
					subservice.updateMonthItemStatus(message.getFromMobile().getUserMobile(), message.getSpId(), items[i].getFeecode(), 99,"00000退订");	
					logger.debug("[unicom-unsub] [success] [mobile:" + message.getFromMobile() + "] [feecode:" + items[i].getFeecode() + "] [product:" + items[i].getProduct() + "]");							
				}
				
				String content = "您所订购的业务已经全部退订,谢谢使用。";

				MTTextMessage mt = new MTTextMessage(
					message.getSpId(),
					message.getToicp(), 
					message.getProduct(),
					message.getFeeType(),
					message.getChannel(),
					message.getFromMobile(), message.getFromMobile(),
					content
				);
				mt.setLinkId(message.getLinkId());
				mt.setActionType("SUBREPLY");
				try{
					mtgw.sendDirectly(mt);
				}catch(Exception e){
					logger.error(e);
				}
				
				return message;
				
			}
			
			// Reached only when no subscribe manager was injected.
			logger.error("[do-filter] [error] [subservice-not-configured]");	
			
		} catch (Exception e) {
			logger.error("[do-filter] [error] " + message, e);
		}

		return message;
	}

	
	public String getName() {
		return "UnicomUnsubFilter";
	}


}
