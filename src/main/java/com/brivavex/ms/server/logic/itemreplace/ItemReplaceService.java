/*
 * Keeps recently dispatched item MTs per spid, node and province setting, and lets a later free MT
 * take one of their fee codes. cacheMessage and replace walk the same ItemReplaceManager chain of
 * operator, node, province setting (falling back to the nationwide one) and fee code, and share
 * the caches map under the instance lock. take drops expired and used-up entries while it scans.
 * getInstance returns null until init has run.
 */
package com.brivavex.ms.server.logic.itemreplace;

import com.brivavex.ms.authorize.MobileRegionManager;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.sms.mt.MTWapushMessage;
import com.brivavex.ms.server.logic.operator.FeeCode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * 物品计费代码替换：下发成功的物品（ITEM）MT按 运营商/节点/省份 缓存，
 * 移动的免费MT可借用一条缓存消息的计费代码，每条缓存消息最多借用replaceNum次
 * （provSpecialNum按该消息的省份覆盖），超过节点的lifetime（秒）后不再借用。
 * 配置取自ItemReplaceManager；省份配置找不到时用"全国"。
 */
public class ItemReplaceService {

	private static final Logger logger = Logger.getLogger(ItemReplaceService.class);

	public static final String ALL_PROVINCES = "全国";

	/**
	 * Set only by init; there is no other assignment.
	 */
	private static ItemReplaceService self;

	private ItemReplaceManager itemReplaceManager;

	private MobileRegionManager mobileRegionManager;

	/** spid|nodeId|province-setting -> cached items, oldest first */
	private Map<String,LinkedList<CachedItem>> caches = new HashMap<String,LinkedList<CachedItem>>();

	/**
	 * province is the fee mobile's own province, which differs from the key's setting when the
	 * nationwide setting applied; used counts how often the fee code was lent.
	 */
	private static class CachedItem {
		String spid;
		String nodeId;
		String province;
		String feeCode;
		long time;
		int used;
	}

	public static ItemReplaceService getInstance() {
		return self;
	}

	public void init() {
		self = this;
	}

	/**
	 * Keeps a dispatched item message when its operator, node, province setting and fee code are
	 * enabled; the oldest is dropped past the province's cacheSize.
	 */
	public synchronized void cacheMessage(MTMessage message) {
		if(!itemReplaceManager.isEnabled()) return;
		ROperator ro = itemReplaceManager.getOperator(message.getSpid());
		if(ro == null || !ro.isEnabled()) return;
		// The node comes from the message here, while replace looks it up from the FeeCode's node
		// id.
		RNode rn = ro.getNode(message.getNode());
		if(rn == null || !rn.isEnabled()) return;
		String province = findProvince(message);
		RProvince rp = getProvinceSetting(rn, province);
		// A cacheSize of 0 or less turns caching off for that setting.
		if(rp == null || !rp.isEnabled() || rp.getCacheSize() <= 0) return;
		RFeeCode rf = rn.getFeeCode(message.getFeeCode());
		if(rf == null || !rf.isEnabled()) return;

		CachedItem item = new CachedItem();
		item.spid = message.getSpid();
		item.nodeId = rn.getNodeId();
		item.province = province;
		item.feeCode = message.getFeeCode();
		item.time = System.currentTimeMillis();
		// Keyed by the setting's province, so every province that falls back to 全国 shares one
		// list.
		String key = item.spid + "|" + item.nodeId + "|" + rp.getProvince();
		LinkedList<CachedItem> list = caches.get(key);
		if(list == null){
			list = new LinkedList<CachedItem>();
			caches.put(key, list);
		}
		list.addLast(item);
		// With cacheSize 2, a third item drops the oldest and leaves the two newest.
		while(list.size() > rp.getCacheSize()){
			list.removeFirst();
		}
		if(logger.isDebugEnabled()){
			logger.debug("[cache] [" + key + "] [" + item.feeCode + "] [size:" + list.size() + "]");
		}
	}

	/**
	 * Gives the free MT the fee code of a cached item message and returns true; false when the
	 * settings forbid it or no cached item is usable. Items of the MT's own node and province
	 * setting are tried first, others only as canOtherNode/canOtherProvince allow.
	 */
	public synchronized boolean replace(MTMessage message, FeeCode code) {
		if(!itemReplaceManager.isEnabled()) return false;
		ROperator ro = itemReplaceManager.getOperator(message.getSpid());
		if(ro == null || !ro.isEnabled()) return false;
		RNode rn = ro.getNode(code.getNodeId());
		if(rn == null || !rn.isEnabled()) return false;
		String province = findProvince(message);
		RProvince rp = getProvinceSetting(rn, province);
		if(rp == null || !rp.isEnabled()) return false;
		// A wappush MT needs canReplaceWappush on its province setting.
		if(message instanceof MTWapushMessage && !rp.isCanReplaceWappush()) return false;

		String ownKey = message.getSpid() + "|" + rn.getNodeId() + "|" + rp.getProvince();
		// The MT's own list is tried first; a missing list gives null.
		CachedItem item = take(caches.get(ownKey), ro, rn.getNodeId(), province, rp);
		if(item == null){
			// HashMap order is unspecified, so which other list supplies an item is not fixed;
			// lists of another spid give nothing because take stops at the first spid mismatch.
			for(Map.Entry<String,LinkedList<CachedItem>> e : caches.entrySet()){
				if(!e.getKey().equals(ownKey)){
					item = take(e.getValue(), ro, rn.getNodeId(), province, rp);
					if(item != null) break;
				}
			}
		}
		if(item == null) return false;
		// Only the fee code is changed; the item's use was already counted in take.
		message.setFeeCode(item.feeCode);
		if(logger.isDebugEnabled()){
			// The logged used count already includes this use.
			logger.debug("[replace] [" + item.spid + "|" + item.nodeId + "|" + item.province + "] [" + item.feeCode + "] [used:" + item.used + "] " + message);
		}
		return true;
	}

	/**
	 * The oldest usable item of the list, its use counted; expired and used-up items are removed.
	 */
	private CachedItem take(LinkedList<CachedItem> list, ROperator ro, String nodeId, String province, RProvince rp) {
		if(list == null) return null;
		long now = System.currentTimeMillis();
		Iterator<CachedItem> it = list.iterator();
		while(it.hasNext()){
			CachedItem item = it.next();
			// Each list holds a single spid, so a mismatch rejects the whole list.
			if(!item.spid.equals(ro.getSpid())) return null;
			RNode rn = ro.getNode(item.nodeId);
			// Lifetime is in seconds: at 60, an item is dropped once it is 60000 ms old; an item
			// whose node is gone from the config is dropped too.
			if(rn == null || now - item.time >= rn.getLifetime() * 1000L){
				it.remove();
				continue;
			}
			// Every item of a list shares one node, so a disabled node, or another node the
			// setting does not allow, rejects the whole list.
			if(!rn.isEnabled()) return null;
			if(!item.nodeId.equals(nodeId) && !rp.isCanOtherNode()) return null;
			// A province mismatch skips only this item, since a nationwide list mixes provinces.
			if(!Objects.equals(item.province, province) && !rp.isCanOtherProvince()) continue;
			RFeeCode rf = rn.getFeeCode(item.feeCode);
			if(rf == null || !rf.isEnabled()) continue;
			// Uses the item's own province, so provSpecialNum for that province applies.
			int max = rf.getReplaceNum(item.province);
			// With a max of 0, the item is removed without being lent.
			if(item.used >= max){
				it.remove();
				continue;
			}
			// With a max of 3, uses count 1, 2 and 3, and the third use removes the item after
			// lending it.
			item.used++;
			if(item.used >= max){
				it.remove();
			}
			return item;
		}
		return null;
	}

	private RProvince getProvinceSetting(RNode rn, String province) {
		// A null province (no fee mobile or unknown region) usually finds no entry, so it falls
		// back to 全国.
		RProvince rp = rn.getProvince(province);
		if(rp == null){
			rp = rn.getProvince(ALL_PROVINCES);
		}
		return rp;
	}

	/**
	 * The fee mobile's province (Chinese name), null when unknown.
	 */
	private String findProvince(MTMessage message) {
		if(message.getFeeMobile() == null) return null;
		// A region lookup miss leaves the province null.
		MobileRegionManager.RegionItem ri = mobileRegionManager.findRegion(message.getFeeMobile().getUserMobile());
		return ri == null ? null : ri.getProvince();
	}

	public void setItemReplaceManager(ItemReplaceManager itemReplaceManager) {
		this.itemReplaceManager = itemReplaceManager;
	}

	public void setMobileRegionManager(MobileRegionManager mobileRegionManager) {
		this.mobileRegionManager = mobileRegionManager;
	}
}
