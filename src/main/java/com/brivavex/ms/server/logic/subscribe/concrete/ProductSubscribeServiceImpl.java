/*
 * Records and looks up a user's subscriptions as messages pass through the server. It is backed by
 * a ProductManager, an OperatorNodeManager and a SubscribeManager, which must be injected through
 * the setters before any call. Incoming messages, provisioning reports and gateway reports create
 * or update subscribe items; when an item's NOTIFY property is "true", an event goes to the
 * registered listeners. Sync, migration and month-status updates send their events to the separate
 * statistic listeners instead. Outgoing messages are not stored, but blank channel, SP code and
 * fee code are filled in from the user's stored items. Each operation method returns early when
 * needDataBase is false, and init() must run before getInstance() returns anything but null.
 */
package com.brivavex.ms.server.logic.subscribe.concrete;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.exception.SubscribeNotExistsException;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.MessageLogFormatter;
import com.brivavex.ms.server.logic.operator.FeeCode;
import com.brivavex.ms.server.logic.operator.Node;
import com.brivavex.ms.server.logic.operator.OperatorNodeManager;
import com.brivavex.ms.server.logic.product.FeeCategory;
import com.brivavex.ms.server.logic.product.Product;
import com.brivavex.ms.server.logic.product.ProductManager;
import com.brivavex.ms.server.logic.subscribe.SubscribeItem;
import com.brivavex.ms.server.logic.subscribe.SubscribeManager;
import com.brivavex.ms.server.logic.subscribe.event.SubscribeStatusChangedEvent;
import com.brivavex.ms.server.logic.subscribe.event.SubscribeStatusChangedListener;
import com.brivavex.ms.server.mo.core.ProductSubscribeService;
import com.brivavex.ms.server.mt.core.SubscribeService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class ProductSubscribeServiceImpl implements ProductSubscribeService,SubscribeService {

	/**
	 * Collaborators injected by the setters below; doSubscribeByMOMessage uses all three, while
	 * every other method here reaches only submgr.
	 */
	protected ProductManager pmgr;
	protected OperatorNodeManager opndmgr;
	protected SubscribeManager submgr;
	
	//检查包月AGENT_MT的开关
	protected boolean isCheckMonthMT = false;
	protected boolean isCheckItemMT = false;
	protected boolean isCheckSubItemMT = false;
	
	/**
	 * Counts doSubscribeByMOMessage calls that get past the needDataBase and skip-list checks; it
	 * is incremented before the simulate, free and validation exits, so those calls are counted
	 * too.
	 */
	protected long doSubscribeTimes = 0;

	/**
	 * Holds the instance published by init(); stays null until init() runs.
	 */
	protected static ProductSubscribeServiceImpl m_self = null;
	
	/**
	 * Product ids compared ignoring case with the MO product argument and with the MT message's
	 * product; empty by default, so nothing is skipped.
	 */
	protected String[] skipDbProducts = new String[0];

	/**
	 * A null or blank argument keeps the current list. Entries are split on commas without
	 * trimming, so "a, b" yields " b", which does not match "b".
	 */
	public void setSkipDbProduct(String productIds) {
		if(productIds == null || productIds.trim().length() == 0) return;
		this.skipDbProducts = productIds.split(",");
	}
	/**
	 * When false, the subscribe methods return true or nothing and the query methods return null,
	 * all before touching the SubscribeManager.
	 */
	protected boolean needDataBase = true;
	public void setNeedDataBase(boolean b) {
		needDataBase = b;
	}
	
	public long getDoSubscribeTimes() {
		return doSubscribeTimes;
	}
	
	/**
	 * Package-private, so only code in this package can switch these flags; of the three, only
	 * isCheckMonthMT is read in this class.
	 */
	void setCheckMonthMT(boolean b) {
		this.isCheckMonthMT = b;
	}
	void setCheckItemMT(boolean b) {
		this.isCheckItemMT = b;
	}
	void setCheckSubItemMT(boolean b) {
		this.isCheckSubItemMT = b;
	}
	
	protected static Logger logger = Logger.getLogger("server.logic.subscribe.service");

	/**
	 * listeners get events from the MO, provisioning and gateway paths through notifyAllListener;
	 * stat_listeners get events from sync, migration and month-status updates. The setters append,
	 * so calling one twice registers its listeners twice.
	 */
	ArrayList<SubscribeStatusChangedListener> listeners = new ArrayList<SubscribeStatusChangedListener>();
	ArrayList<SubscribeStatusChangedListener> stat_listeners = new ArrayList<SubscribeStatusChangedListener>();

	public void init() {
		m_self = this;
	}
	
	public static ProductSubscribeServiceImpl getInstance() {
		return m_self;
	}

	public void setSubscribeStatusChangedListeners(List<SubscribeStatusChangedListener> list) {
		listeners.addAll(list);
	}
	public void setStatisticListeners(List<SubscribeStatusChangedListener> list) {
		stat_listeners.addAll(list);
	}

	public void setProductManager(ProductManager p) {pmgr = p;}
	public void setOperatorNodeManager(OperatorNodeManager o) {opndmgr = o;}
	public void setSubscribeManager(SubscribeManager s) {submgr = s;}

	/**
	 * Records the subscription change carried by an incoming message for the given product. It
	 * returns false only when spid, node or product is null, or when the product, node or fee code
	 * is unknown. Every other exit returns true, including a failed create and an exception inside
	 * the try.
	 */
	public boolean doSubscribeByMOMessage(String product,MOMessage message) {
		if(needDataBase == false) {
			logger.debug("[doSubscribeByMOMessage] [return] [dont-need-database]");
			return true;
		}
		for (int i=0;i<skipDbProducts.length;i++) {
			if (skipDbProducts[i].equalsIgnoreCase(product)) {
				logger.debug("[doSubscribeByMOMessage] [return] [skipDbProducts] "+MessageLogFormatter.format(message));
				return true;
			}
		}
		long startTime = System.currentTimeMillis();
		doSubscribeTimes ++;
		try {
			
			if(message.isSimulate()) {
				logger.debug("[doSubscribeByMOMessage] [terminate] [mo-is-simulate] "+MessageLogFormatter.format(message)+" ["+(System.currentTimeMillis()-startTime)+"ms]");
				return true;
			}
			// The FREE test null-checks the fee type itself because the null test for fee type and
			// fee code comes only after it.
			if(message.getFeeType() != null && message.getFeeType().equals("FREE")) {
				logger.debug("[doSubscribeByMOMessage] [terminate] [mo-is-free] "+MessageLogFormatter.format(message)+" ["+(System.currentTimeMillis()-startTime)+"ms]");
				return true;
			}
			
			if(message.getFeeType() == null || message.getFeeCode() == null) {
				logger.debug("[doSubscribeByMOMessage] [terminate] [feetype-or-feecode-is-null] "+MessageLogFormatter.format(message)+" ["+(System.currentTimeMillis()-startTime)+"ms]");
				return true;
			}
			
			String spid = message.getSpId();
			String nodeid = message.getNode();

			// Missing identifiers return false, unlike the simulate, free and null-fee exits
			// above.
			if(spid==null || nodeid==null || product == null) {
				logger.warn("[doSubscribeByMOMessage] [terminate] [productid-is-null] "+MessageLogFormatter.format(message)+" ["+(System.currentTimeMillis()-startTime)+"ms]");
				return false;
			}
			
			Product p = pmgr.getProduct(product);
			Node node = opndmgr.getNode(spid,nodeid);
			
			SubscribeItem subitem = null;
			if(p == null || node == null) {
				logger.warn("[doSubscribeByMOMessage] [terminate] [product-or-node-not-exist] "+MessageLogFormatter.format(message)+" ["+(System.currentTimeMillis()-startTime)+"ms]");
				return false;
			}
			// The fee code is looked up on the message's own node, so a code known on another node
			// still ends processing with false.
			FeeCode fc = opndmgr.getFeeCode(spid,nodeid,message.getFeeCode());
			if(fc == null) {
				logger.warn("[doSubscribeByMOMessage] [terminate] [feecode-not-exist] "+MessageLogFormatter.format(message)+" ["+(System.currentTimeMillis()-startTime)+"ms]");
				return false;
			}
			// Both MONTH and SUBITEM fee types on a subscription product are stored with category
			// MONTH. A product that cannot be ordered by MO, or a message arriving on a misc node,
			// leaves subitem null, so the channel copy below is skipped.
			if(p.isSubProduct() && (message.getFeeType().equals("MONTH") || message.getFeeType().equals("SUBITEM"))) {
				if(p.getCanSubByMO() && !node.isMiscNode()) {
					// The fee code decides whether the content and destination address form an
					// order or a cancel command; the order test runs first, so text matching both
					// is treated as an order. An order passes status 12 and a cancel passes 92.
					if(fc.matchSub(message.getContentAsString(),message.getToicp())) {
						subitem = submgr.createItem(message.getFromMobile().getUserMobile(),spid,product,message.getChannel(),12,"MO",message.getSpCode(),"MONTH",message.getFeeCode());
						if(subitem==null) {
							logger.warn("[doSubscribeByMOMessage] [sub] [terminate] [subitem-create-fail] "+MessageLogFormatter.format(message)+" ["+(System.currentTimeMillis()-startTime)+"ms]");
							return true;
						}
						// Only items whose NOTIFY property is "true" get the link id, command and
						// destination and are sent to the listeners; the property defaults to
						// empty, so items without it raise no event. The cancel branch below does
						// the same but does not reset the last-modified date.
						if(subitem.getProperty("NOTIFY","").equals("true")) {
							subitem.setLaststatusmodify(new Date());
							subitem.setProperty("LINKID",message.getLinkId());
							subitem.setProperty("CMD",message.getContentAsString());
							subitem.setProperty("TOICP",message.getToicp());
							SubscribeStatusChangedEvent e = new SubscribeStatusChangedEvent(subitem);
							notifyAllListener(e); 
						}
					} else if(fc.matchUnSub(message.getContentAsString(),message.getToicp())) {
						subitem = submgr.createItem(message.getFromMobile().getUserMobile(),spid,product,message.getChannel(),92,"MO",message.getSpCode(),"MONTH",message.getFeeCode());
						if(subitem==null) {
							logger.warn("[doSubscribeByMOMessage] [unsub] [terminate] [subitem-update-fail] "+MessageLogFormatter.format(message)+" ["+(System.currentTimeMillis()-startTime)+"ms]");
							return true;
						}
						if(subitem.getProperty("NOTIFY","").equals("true")) {
							subitem.setProperty("LINKID",message.getLinkId());
							subitem.setProperty("CMD",message.getContentAsString());
							subitem.setProperty("TOICP",message.getToicp());
							SubscribeStatusChangedEvent e = new SubscribeStatusChangedEvent(subitem);
							notifyAllListener(e); 
						}
					} else {
						// For content that is neither an order nor a cancel, the existing item for
						// this user, SP and fee code is only read, so its channel can be copied
						// onto the message.
						subitem = submgr.queryUniqSubscribeItem(message.getFromMobile().getUserMobile(),spid,message.getFeeCode(),true);
					}
				}
			} else if(!p.isSubProduct() && message.getFeeType().equals("ITEM")) {
				// Item orders are stored with status 22, an empty remark and category ITEM, and
				// raise no listener event.
				subitem= submgr.createItem(message.getFromMobile().getUserMobile(),spid,product,message.getChannel(),22,"",message.getSpCode(),"ITEM",message.getFeeCode());
				if(subitem==null) {
					logger.warn("[doSubscribeByMOMessage] [db-sub] [terminate] [subitem-create-fail] "+MessageLogFormatter.format(message)+" ["+(System.currentTimeMillis()-startTime)+"ms]");
					return true;
				}
			}
			
			//把网关回来的消息的CHANNEL给MESSAGE
			if(subitem != null && subitem.getChannel()!=null && subitem.getChannel().trim().length()>0
					&& !subitem.getChannel().equals("UNKNOWN_UNKNOWN_UNKNOWN")) {
				// The stored channel replaces the message channel only when the message has none
				// or has the placeholder; "NULL" inside it becomes "NONE", so "A_NULL_B" becomes
				// "A_NONE_B".
				String chl = subitem.getChannel();
				chl = chl.replace("NULL","NONE");
				if(message.getChannel() == null || message.getChannel().equals("UNKNOWN_UNKNOWN_UNKNOWN")) {
					message.setChannel(chl);
				}
			}

			logger.debug("[doSubscribeByMOMessage] [success] "+MessageLogFormatter.format(message)+" ["+(System.currentTimeMillis()-startTime)+"ms]");
		}catch(Exception e) {
			// Any exception is logged with its stack trace, and the method still returns true.
			logger.error("[doSubscribeByMOMessage] [eror] "+MessageLogFormatter.format(message)+" ["+(System.currentTimeMillis()-startTime)+"ms]",e);
		}
	    return true;
	}
	
	/**
	 * Stores a monthly item with the caller's status, the fee code's id and the message link id,
	 * for a report already matched to a product. Unlike the MO path, it checks only spid and node
	 * and returns false when the item cannot be created. feecode must not be null, because its id
	 * is read with no check and outside any try.
	 */
	public boolean doSubscribeByProvision(String product,MOMessage message,int status,FeeCode feecode) {
		if(needDataBase == false) {
			logger.debug("[doSubscribeByProvision] [return] [dont-need-database]");
			return true;
		}
		String spid = message.getSpId();
		String nodeid = message.getNode();
		
		if(spid !=null && nodeid !=null) {
			long startTime = System.currentTimeMillis();
			SubscribeItem subitem = submgr.createItem(message.getFromMobile().getUserMobile(),spid,product,message.getChannel(),status,"",message.getSpCode(),"MONTH",feecode.getCodeId(),message.getLinkId());
			if(subitem==null) {
				logger.warn("[doSubscribeByProvision] [status:"+status+"] [error] [subitem-create-fail] "+message+"["+(System.currentTimeMillis()-startTime)+"ms]");
				return false;
			}
			if(subitem.getProperty("NOTIFY","").equals("true")) {
				subitem.setLaststatusmodify(new Date());
				subitem.setProperty("LINKID",message.getLinkId());
				subitem.setProperty("CMD",message.getContentAsString());
				subitem.setProperty("TOICP",message.getToicp());
				SubscribeStatusChangedEvent e = new SubscribeStatusChangedEvent(subitem);
				notifyAllListener(e); 
			}
			// Any non-null stored channel replaces the message channel here, not only a blank one,
			// with "NULL" turned into "NONE".
			if(subitem.getChannel()!=null) {
				String chl = subitem.getChannel();
				chl = chl.replace("NULL","NONE");
				message.setChannel(chl);
			}
			logger.debug("[doSubscribeByProvision] [status:"+status+"] [success] "+message+" ["+(System.currentTimeMillis()-startTime)+"ms]");
			return true;
		} else {
			logger.warn("[doSubscribeByProvision] [terminate] [spid-or-node-is-null] "+message);
			return false;
		}
	}
	
	/**
	 * Follows the same steps as doSubscribeByProvision, but the SubscribeManager builds the item
	 * from the message itself with the given status and an empty remark.
	 */
	public boolean doSubscribeByISMG(String product,MOMessage message,int status,FeeCode feecode) {
		if(needDataBase == false) {
			logger.debug("[doSubscribeByProvision] [return] [dont-need-database]");
			return true;
		}
		String spid = message.getSpId();
		String nodeid = message.getNode();
		
		if(spid !=null && nodeid !=null) {
			long startTime = System.currentTimeMillis();
			SubscribeItem subitem = submgr.createItem(message, status, "");
			if(subitem==null) {
				logger.warn("[doSubscribeByProvision] [status:"+status+"] [error] [subitem-create-fail] "+message+"["+(System.currentTimeMillis()-startTime)+"ms]");
				return false;
			}
			if(subitem.getProperty("NOTIFY","").equals("true")) {
				subitem.setLaststatusmodify(new Date());
				subitem.setProperty("LINKID",message.getLinkId());
				subitem.setProperty("CMD",message.getContentAsString());
				subitem.setProperty("TOICP",message.getToicp());
				SubscribeStatusChangedEvent e = new SubscribeStatusChangedEvent(subitem);
				notifyAllListener(e); 
			}
			if(subitem.getChannel()!=null) {
				String chl = subitem.getChannel();
				chl = chl.replace("NULL","NONE");
				message.setChannel(chl);
			}
			logger.debug("[doSubscribeByProvision] [status:"+status+"] [success] "+message+" ["+(System.currentTimeMillis()-startTime)+"ms]");
			return true;
		} else {
			logger.warn("[doSubscribeByProvision] [terminate] [spid-or-node-is-null] "+message);
			return false;
		}
	}
	
	/**
	 * True when the message has a non-blank channel other than the placeholder and a non-blank fee
	 * code; the SP code is not part of the test.
	 */
	private boolean isFillAllField(MTMessage message) {
		
		if(message.getChannel() != null && message.getChannel().trim().length() > 0
				&& !message.getChannel().equals("UNKNOWN_UNKNOWN_UNKNOWN") 
				&& message.getFeeCode() != null && message.getFeeCode().trim().length() >0)
			return true;
		else return false;
	}

	private void checkSub(MTMessage m) {
		
	}
	
	/**
	 * Only blank or placeholder fields are overwritten. A null channel on si leaves the message
	 * channel as it is.
	 */
	private void doFillAllField(MTMessage message,SubscribeItem si) {
		if(message.getChannel() == null || message.getChannel().trim().length() == 0 
				|| message.getChannel().equals("UNKNOWN_UNKNOWN_UNKNOWN")) {
			String chl = si.getChannel();
			if(chl != null) {
				chl = chl.replace("NULL","NONE");
				message.setChannel(chl);
			}
		}	
		// SP code and fee code are copied only when blank on the message, and are copied even when
		// the stored value is null.
		if(message.getSpCode() == null || message.getSpCode().trim().length() == 0) {
			message.setSpCode(si.getSpcode());
		}
		if(message.getFeeCode() == null || message.getFeeCode().trim().length() == 0) {
			message.setFeeCode(si.getFeecode());
		}
	}
	
	/**
	 * Fills the billing fields of an outgoing message from the user's stored items; nothing is
	 * written to storage. Free messages return at once, item-billed messages search one item set
	 * and then the other, and all others are handled as monthly. The exception thrown for missing
	 * fields is caught by the method's own handler and only logged, so callers see a normal
	 * return.
	 */
	public void doSubscribeByMTMessage(MTMessage message)throws SubscribeNotExistsException {
		if(needDataBase == false) {
			
			logger.debug("[doSubscribeByMTMessage] [return] [dont-need-database]");
			return;
		}
		for (int i=0;i<skipDbProducts.length;i++) {
			if (skipDbProducts[i].equalsIgnoreCase(message.getProduct())) {
				logger.debug("[doSubscribeByMTMessage] [return] [skipDbProducts] "+MessageLogFormatter.format(message));
				return;
			}
		}
	
		long startTime = System.currentTimeMillis();
		
		try {
			String mobile = message.getFeeMobile().getUserMobile();
			String product = message.getProduct();
			String spid = message.getSpid();
			String nodeid = message.getNode();
			
			if(mobile==null || product==null || spid==null || nodeid==null) {
				throw new SubscribeNotExistsException("message is Invalid");
			}
			
			// Free messages are never filled; the two branches differ only in the log tag and,
			// when isCheckMonthMT is set, in a checkSub call for a message billed to a number
			// other than the recipient.
			if(FeeCategory.isFree(message.getFeeCategory()) ) {
				
				if(!mobile.equals(message.getToMobile().getUserMobile())) {
					
					//替换的给包月产品,也要检查是否开通订购
					if(isCheckMonthMT) {
						checkSub(message);
					}
					
					logger.debug("[doSubscribeByMTMessage] [success] [REPALCE] "+MessageLogFormatter.format(message)+" ["+(System.currentTimeMillis()-startTime)+"ms]");
				} else {
					logger.debug("[doSubscribeByMTMessage] [success] [FREE] "+MessageLogFormatter.format(message)+" ["+(System.currentTimeMillis()-startTime)+"ms]");
				}
				return ;
			} 
			
			if(FeeCategory.isItem(message.getFeeCategory())) {
				
				// An item message that already has a channel and a fee code needs no lookup.
				if(isFillAllField(message)) {
					
					logger.debug("[doSubscribeByMTMessage] [success] [ITEM_with_full] "+MessageLogFormatter.format(message)+" ["+(System.currentTimeMillis()-startTime)+"ms]");
					return;
				}
				
				SubscribeItem item = null;
				
				// The passes below loosen the match step by step, and each keeps the item with the
				// largest id. For example, with id 5 (P, S, F1) and id 9 (P, S, F2), a message for
				// P, S, F1 picks 5 in the first pass, while one with F3 picks 9 in the second.
				SubscribeItem[] subs = submgr.querySubscribeItems(mobile, false);
				
				// newest item matching product, spid and feecode
				for(int i=0;i<subs.length;i++) {
					if( subs[i].getProduct().equals(message.getProduct())
							&& subs[i].getSpid().equals(message.getSpid())
							&& subs[i].getFeecode().equals(message.getFeeCode())
							&& (item==null || item.getId()<subs[i].getId()) ) {
						
						item = subs[i];
					}
				}
				
				// newest item matching product and spid
				if(item == null) {
					for(int i=0;i<subs.length;i++) {
						if( subs[i].getProduct().equals(message.getProduct())
								&& subs[i].getSpid().equals(message.getSpid())
								&& (item==null || item.getId()<subs[i].getId()) ) {
							
							item = subs[i];
						}
					}
				}
				
				// newest item matching product
				if(item == null) {
					for(int i=0;i<subs.length;i++) {
						if( subs[i].getProduct().equals(message.getProduct())
								&& (item==null || item.getId()<subs[i].getId()) ) {
							
							item = subs[i];
						}
					}
				}
				
				// With no match, a message carrying a real fee code (not "UNKNOWN_FEECODE") is
				// left as it is; only a null or unknown fee code goes on to search the other item
				// set.
				if(item == null && message.getFeeCode()!=null && !message.getFeeCode().equals("UNKNOWN_FEECODE")) {
					logger.debug("[doSubscribeByMTMessage] [success] [ITEM_with_feecode] "+MessageLogFormatter.format(message)+" ["+(System.currentTimeMillis()-startTime)+"ms]");
					return ;
				}
				if(item != null) {
					
					doFillAllField(message, item);
					
					logger.debug("[doSubscribeByMTMessage] [success] [ITEM_doFillField] "+MessageLogFormatter.format(message)+" ["+(System.currentTimeMillis()-startTime)+"ms]");
					return;
				}
				
				// fall back to the user's monthly subscriptions
				subs = submgr.querySubscribeItems(mobile, true);
				// This pass has no id comparison, so the last matching item in array order wins.
				for(int i=0;i<subs.length;i++) {
					if(subs[i].getProduct().equals(message.getProduct())) {
						item = subs[i];
					}
				}
				if(item != null) {
					doFillAllField(message, item);
					
					logger.debug("[doSubscribeByMTMessage] [success] [ITEM_doFillField_by_Search_Month] "+MessageLogFormatter.format(message)+" ["+(System.currentTimeMillis()-startTime)+"ms]");
					return;
				}
				logger.debug("[doSubscribeByMTMessage] [success] [ITEM_none_by_Search_Month] "+MessageLogFormatter.format(message)+" ["+(System.currentTimeMillis()-startTime)+"ms]");
				return;
			} else {
				//包月用户
				
				if(isFillAllField(message) && !isCheckMonthMT) {
					
					logger.debug("[doSubscribeByMTMessage] [success] [MONTH_with_full] "+MessageLogFormatter.format(message)+" ["+(System.currentTimeMillis()-startTime)+"ms]");
					return ;
				}
				
				if(isFillAllField(message) && isCheckMonthMT) {
					
					checkSub(message);
					
					logger.debug("[doSubscribeByMTMessage] [success] [MONTH_with_full] "+MessageLogFormatter.format(message)+" ["+(System.currentTimeMillis()-startTime)+"ms]");
					return; 
				}
				
				SubscribeItem item = null;
				// The fee-code pass keeps the last match in array order. The product-only pass
				// runs only if that found nothing, and its loop condition stops at the first hit,
				// so it keeps the first match instead.
				SubscribeItem[] subs = submgr.querySubscribeItems(mobile, true);
				
				for (int i=0; i<subs.length; i++) {
					if(subs[i].getProduct().equals(message.getProduct())
							&& subs[i].getFeecode().equals(message.getFeeCode())) {
						
						item = subs[i];
					}
				}
				
				for (int i=0; item==null && i<subs.length; i++) {
					if(subs[i].getProduct().equals(message.getProduct())) {
						
						item = subs[i];
					}
				}
				
				if(item != null) {
					doFillAllField(message, item);
					
					logger.debug("[doSubscribeByMTMessage] [success] [MONTH_doFillField] "+MessageLogFormatter.format(message)+" ["+(System.currentTimeMillis()-startTime)+"ms]");
					return;
				} else {
					logger.debug("[doSubscribeByMTMessage] [success] [MONTH_none] "+MessageLogFormatter.format(message)+" ["+(System.currentTimeMillis()-startTime)+"ms]");
					return ;
				}
			}
		}catch(Exception e) {
			
			// The exception is not passed to the logger, so only the message and elapsed time are
			// recorded.
			logger.error("[doSubscribeByMTMessage] [error] [-] "+MessageLogFormatter.format(message)+" ["+(System.currentTimeMillis()-startTime)+"ms]");
		}
	}
	
	/**
	 * Lists the products of the user's items, queried with true, whose fee code equals the code id
	 * ignoring case. Returns null, never an empty array, when nothing matches or any input is
	 * missing.
	 */
	public String[] getProductsByUserAndFeeCode(MSISDN mobile,FeeCode feecode) {
		if(needDataBase == false) {
			return null;
		}
	    if(mobile==null || mobile.getUserMobile()==null || feecode==null || feecode.getCodeId()==null) {
	    	return null;
	    }
	    SubscribeItem[] subs = submgr.querySubscribeItems(mobile.getUserMobile(), true);
	    if(subs==null) return null;

	    ArrayList<String> l = new ArrayList<String>();
	    for(SubscribeItem si:subs) {
	    	if(feecode.getCodeId().equalsIgnoreCase(si.getFeecode())) {
	    		l.add(si.getProduct());
	    	}
	    }
	    if(l.size()==0) return null;
	    return l.toArray(new String[0]);
	}
	
	/**
	 * Counts an item when its spid equals the argument exactly and its category string agrees with
	 * the request: "MONTH" with isMonth(), "ITEM" with isItem(). A null spid matches nothing.
	 * Unlike the other lookups, no match gives an empty array; null comes only from missing input,
	 * a null query result or needDataBase false.
	 */
	public String[] getProductsByUser(MSISDN mobile,String spid, FeeCategory category) {
		if(needDataBase == false) {
			return null;
		}
	    if(mobile==null || mobile.getUserMobile()==null || category==null) {
	    	return null;
	    }
	    SubscribeItem[] subs = submgr.querySubscribeItems(mobile.getUserMobile(), true);
	    ArrayList<String> prds = new ArrayList<String>();
	    if(subs==null) return null;
	    
	    for(SubscribeItem si:subs) {
	    	if(si.getSpid().equals(spid) && (
	    		   (si.getFeecategory().equals("MONTH") && category.isMonth()) 
	    		|| (si.getFeecategory().equals("ITEM") && category.isItem()) )) {
	    		
	    		prds.add(si.getProduct());
	    	}
	    }
	    return prds.toArray(new String[0]);
	}
	
	/**
	 * Returns the fee code of the first item, in query order, whose product matches ignoring case
	 * and whose category agrees, or null when none does.
	 */
	public String getFeeCodeByUserAndProduct(MSISDN mobile,String product, FeeCategory category) {
		if(needDataBase == false) {
			return null;
		}
	    if(mobile==null || mobile.getUserMobile()==null || product==null || category==null) {
	    	return null;
	    }

	    SubscribeItem[] subs = submgr.querySubscribeItems(mobile.getUserMobile(), true);
	    if(subs==null) return null;
	    	
	    for(SubscribeItem si:subs) {
	    	if(product.equalsIgnoreCase(si.getProduct()) && (
	    		  (si.getFeecategory().equals("MONTH") && category.isMonth()) 
	    		|| (si.getFeecategory().equals("ITEM") && category.isItem()) 
	    	)) {
	    		return si.getFeecode();
	    	}
	    }
	    return null;
    }
	
	/**
	 * Calls the listeners in registration order on the calling thread; an exception from one skips
	 * the rest and propagates to the caller.
	 */
	protected void notifyAllListener(SubscribeStatusChangedEvent e) {
		for(SubscribeStatusChangedListener l:listeners) {
			l.statusChanged(e);
		}
	}


	/**
	 * Passes every field, including the date string, to the manager's sync. When the returned item
	 * has NOTIFY set to "true", only the statistic listeners get the event.
	 */
	public void miscSyncSubscribeItem(String mobile, String spid,String product, String channel,int status, String remark, String spcode,String feecate,String feecode,String date,String linkid) {
		if(needDataBase == false) {
			return;
		}
		SubscribeItem si = submgr.syncSubscribeItem(mobile, spid,product,channel,status,remark,spcode,feecate,feecode,date,linkid);
		if(si == null) return;
		
		if(si.getProperty("NOTIFY","").equals("true")) {
			SubscribeStatusChangedEvent e = new SubscribeStatusChangedEvent(si);
			for(SubscribeStatusChangedListener l:stat_listeners) {
				l.statusChanged(e);
			}
		}
	
	}
	
	/**
	 * Same as the six-argument form with a null mobile.
	 */
	public void updateByProductAndFeecode(String product,String spid,String province,String feecode,String changeProduct) {
		updateByProductAndFeecode(product,spid,province,feecode,changeProduct,null);
	}

	public void updateByProductAndFeecode(String product,String spid,String province,String feecode,String changeProduct,String mobile) {
		if(needDataBase == false) {
			return;
		}
		// The cast requires submgr to be a SubscribeManagerImpl; any other SubscribeManager throws
		// ClassCastException here.
		SubscribeItem[] sis = ((SubscribeManagerImpl)this.submgr).updateByProductAndFeecode(product,spid,province,feecode,changeProduct,mobile);
		if(sis != null) {
			// Every returned item is counted in the log, but only items with NOTIFY set to "true"
			// raise events.
			logger.debug("[product-migrate] [product:"+product+"] [spid:"+spid+"] [prov:"+province+"] [feecode:"+feecode+"] [change:"+changeProduct+"] [count:"+sis.length+"]");
			for(int i=0;i<sis.length;i++) {
				if(sis[i].getProperty("NOTIFY","").equals("true")) {
					logger.debug("[product-migrate] ["+sis[i]+"]");
					SubscribeStatusChangedEvent e = new SubscribeStatusChangedEvent(sis[i]);
					for(SubscribeStatusChangedListener l:stat_listeners) {
						l.statusChanged(e);
					}
				}
			}
		}
	}
	
	/**
	 * Sets the status and remark of the month item found by mobile, spid and fee code. Unlike the
	 * sync and migration paths, the statistic listeners get an event whether or not NOTIFY is set.
	 */
	public void updateMonthSubscribeItem(String mobile, String spid,String product, String channel,int status, String remark, String spcode,String feecate,String feecode) {
		if(needDataBase == false) {
			return;
		}
		SubscribeItem si = submgr.updateMonthItemStatus(mobile, spid,feecode,status,remark);
		if(si == null) return;
		SubscribeStatusChangedEvent e = new SubscribeStatusChangedEvent(si);
		for(SubscribeStatusChangedListener l:stat_listeners) {
			l.statusChanged(e);
		}
	}
	
	/**
	 * Applies the same match as getFeeCodeByUserAndProduct but collects every fee code, keeping
	 * duplicates. Returns an empty array when nothing matches, and null for missing input, a null
	 * query result or needDataBase false.
	 */
	public String[] getAllFeeCodeByUserAndProduct(MSISDN mobile,String product, FeeCategory category){
		if(needDataBase == false) {
			return null;
		}
	    if(mobile==null || mobile.getUserMobile()==null || product==null || category==null) {
	    	return null;
	    }

	    SubscribeItem[] subs = submgr.querySubscribeItems(mobile.getUserMobile(), true);
	    if(subs==null) return null;
	    ArrayList<String> feecodes= new ArrayList<String>();
	    for(SubscribeItem si:subs) {
	    	if(product.equalsIgnoreCase(si.getProduct()) && (
	    		  (si.getFeecategory().equals("MONTH") && category.isMonth()) 
	    		|| (si.getFeecategory().equals("ITEM") && category.isItem()) 
	    	)) {
	    		feecodes.add(si.getFeecode());
	    	}
	    }
	    return feecodes.toArray(new String[]{});
		
	}
	
}
