/*
 * Assigns product and channel stamps to an incoming MO message. stamp looks up the sender's
 * province through the region manager, then runs the product pass and the channel pass, each
 * against the StampItem list its StampManager returns for the message's spid. Each pass writes its
 * result into the message and falls back to an UNKNOWN value when nothing matches. A stamp that is
 * already set is left alone. The three managers must be injected through the setters before stamp
 * is called, and getInstance returns null until init has run.
 */
package com.brivavex.ms.server.logic.stamp.concrete;

import com.brivavex.ms.authorize.MobileRegionManager;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.server.logic.stamp.StampItem;
import com.brivavex.ms.server.logic.stamp.StampManager;
import com.brivavex.ms.server.mo.core.StampService;

import org.apache.log4j.Logger;

/**
 * 默认的打戳实现类
 * 
 * 
 */
public class DefaultStampServiceImpl implements StampService {

	/**
	 * Source of product stamp rules by spid; it also decides the priority between two matching
	 * product items.
	 */
	protected StampManager productStampManager;
	
	protected StampManager channelStampManager;
		
	protected Logger logger = Logger.getLogger("server.logic.stamp");
	
	protected MobileRegionManager mobileRegionManager;
	
	/**
	 * Set only by init, and shared across the class so getInstance hands out the last initialised
	 * instance.
	 */
	protected static DefaultStampServiceImpl m_self;
	
	
	public void setProductStampManager(StampManager s) {
		productStampManager = s;
	}
	
	public void setChannelStampManager(StampManager s) {
		channelStampManager = s;
	}
	
	public void setMobileRegionManager(MobileRegionManager m) {
		mobileRegionManager = m;
	}
	
	public void init() {
		m_self = this;
	}
	
	public static DefaultStampServiceImpl getInstance() {
		return m_self;
	}
	
	public boolean stamp(com.brivavex.ms.message.MOMessage message) {
		
		// Stays as this placeholder when the mobile has no region entry or the entry has no
		// province, so items bound to a real province will not equal it.
		String prov = "UNKOWN_PROV";
		MobileRegionManager.RegionItem ri = mobileRegionManager.findRegion(message.getFromMobile().getUserMobile());
		if (ri != null) {
			if (ri.getProvince() != null) {
				prov = MobileRegionManager.ConvertProvChnNameToEnName(ri.getProvince());
			}
		}

		// Both passes run before the results are combined, so the channel is stamped even when the
		// product pass returns false. A pass returns false only when the message has no spid and
		// that stamp was not already set.
		boolean presult = productStamp(message, prov);
		boolean cresult = channelStamp(message, prov);
		
		return presult && cresult;
	}

	protected boolean productStamp(MOMessage message,String prov) {
		
		// A non-blank product other than UNKNOWN_PRODUCT counts as already stamped and is kept
		// without any lookup.
		if (message.getProduct() != null && 
				message.getProduct().trim().length() > 0 &&
				!message.getProduct().equals("UNKNOWN_PRODUCT") ) {
			return true;
		}
		
		String spid = message.getSpId();  
		if (spid == null) {
			return false;
		}
		StampItem[] stamps = productStampManager.getStampBySpid(spid);
		// Having no rules for this spid is not treated as an error: the product is marked unknown
		// and the pass still returns true.
		if (stamps == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("stamp product [failure] [noStampInSpid:"+spid+"] [" + message + "]");
			}
			message.setProduct("UNKNOWN_PRODUCT");
			return true;
		}
		
		String cmd = message.getContentAsString().trim();
		String toicp = message.getToicp();
		
		StampItem oldone = null;
		for (StampItem item : stamps) {
			
			// An item with an empty province applies to every province; any other item must equal
			// prov exactly. A null prov turns the filter off.
			if (prov != null) {
				if (item.getProvince() == null || item.getProvince().length() <= 0) {
					//province is null or empty
				} else {
					if (!prov.equals(item.getProvince())) {
						continue;
					}
				}
			}

			if (item.match(cmd, toicp, item.isIgnoreCase())) {
				if (oldone == null) {
					oldone = item;
				} else if (productStampManager.comparePrio(oldone, item) < 0) {
					oldone = item;
				}
			}
		}
		
		String productid = null;
		if (oldone != null) {
			productid = oldone.getStampId();
		} else {
			productid = "UNKNOWN_PRODUCT";
			if (logger.isDebugEnabled()) {
				logger.debug("getdefault product stamp [" + productid + "] [continue]");
			}
		}		
		
		if (productid != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("stamp product [success] [mobile:"+message.getFromMobile()+"] [content:"+message.getContentAsString()+"] [toicp:"+message.getToicp()+"] [feecode:"+message.getFeeCode()+"] [" + productid + "]");
			}
			message.setProduct(productid);
			return true;
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("stamp product [failure] [" + message + "]" + " [NO_PRODUCT]");
			}
			message.setProduct("UNKNOWN_PRODUCT");
			return true;
		}

	}
	
	protected boolean channelStamp(MOMessage message,String prov) {

		// Unlike the product check, a blank channel is not treated as unset; only null or
		// UNKNOWN_UNKNOWN_UNKNOWN leads to matching.
		if (message.getChannel() != null && 
				!message.getChannel().equals("UNKNOWN_UNKNOWN_UNKNOWN")) {
			return true;
		}
		
		String spid = message.getSpId();  
		if (spid == null) {
			return false;
		}
		
		StampItem[] stamps = channelStampManager.getStampBySpid(spid);
		if (stamps == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("stamp channel [failure] [" + message + "] [" + "UNKNOWN_UNKNOWN_UNKNOWN" + "]");
			}
			message.setChannel("UNKNOWN_UNKNOWN_UNKNOWN");
			return true;
		}
		
		String cmd = message.getContentAsString().trim();
		String toicp = message.getToicp();
		
		StampItem matchone = null;
		for (StampItem item : stamps) {
			
			if (prov != null) {
				if (item.getProvince() == null || item.getProvince().length() <= 0) {
					//province is null or empty
				} else {
					if (!prov.equals(item.getProvince())) {
						continue;
					}
				}
			}
			
			// The channel takes the first matching item in array order, with no priority
			// comparison.
			if (item.match(cmd, toicp, item.isIgnoreCase())) {
				matchone = item;
				break;
			}
		}
		
		String channelid = null;
		if (matchone != null) {
			channelid = matchone.getStampId();
		} else {
			channelid = "UNKNOWN_UNKNOWN_UNKNOWN";
		}
		
		if (channelid != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("stamp channel [success] " + message + " [channel:" + channelid + "]");
			}
			message.setChannel(channelid);
			return true;
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("stamp channel [failure] " + message + " [channel:" + channelid + "]");
			}
			message.setChannel("UNKNOWN_UNKNOWN_UNKNOWN");
			return true;
		}

	}	
	
}
