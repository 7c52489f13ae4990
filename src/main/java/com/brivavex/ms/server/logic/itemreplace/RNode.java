/*
 * Holds one node's settings: enabled flag, item lifetime, and its province settings and fee codes,
 * each kept in a LinkedHashMap keyed by name.
 */
package com.brivavex.ms.server.logic.itemreplace;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 运营商下的一个节点：缓存的物品消息的存活时间（秒），各省份的缓存配置和可被借用的计费代码。
 */
public class RNode {

	private String nodeId;

	private boolean enabled;

	/** seconds a cached item message may be used */
	private int lifetime;

	private Map<String,RProvince> provinceMap = new LinkedHashMap<String,RProvince>();

	private Map<String,RFeeCode> feeCodeMap = new LinkedHashMap<String,RFeeCode>();

	public RNode(String nodeId){
		this.nodeId = nodeId;
	}

	/**
	 * A duplicate name returns the existing setting unchanged, so repeated config entries edit one
	 * object.
	 */
	public RProvince addProvince(String province){
		RProvince p = provinceMap.get(province);
		if(p == null){
			p = new RProvince(province);
			provinceMap.put(province, p);
		}
		return p;
	}

	/**
	 * Null when the province is not configured.
	 */
	public RProvince getProvince(String province){
		return provinceMap.get(province);
	}

	public RProvince[] getProvinces(){
		// The array follows insertion order and is a new array, so changing it leaves the map
		// untouched.
		return provinceMap.values().toArray(new RProvince[0]);
	}

	public RFeeCode addFeeCode(String feeCode){
		// As with provinces, a duplicate code returns the existing entry.
		RFeeCode f = feeCodeMap.get(feeCode);
		if(f == null){
			f = new RFeeCode(feeCode);
			feeCodeMap.put(feeCode, f);
		}
		return f;
	}

	public RFeeCode getFeeCode(String feeCode){
		// Null when the code is not configured; callers then treat it as unusable.
		return feeCodeMap.get(feeCode);
	}

	public RFeeCode[] getFeeCodes(){
		// The array follows insertion order and is a new array.
		return feeCodeMap.values().toArray(new RFeeCode[0]);
	}

	public String getNodeId() {
		return nodeId;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getLifetime() {
		return lifetime;
	}

	public void setLifetime(int lifetime) {
		this.lifetime = lifetime;
	}
}
