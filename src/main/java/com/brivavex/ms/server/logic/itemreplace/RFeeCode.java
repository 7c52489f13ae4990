/*
 * Holds one fee code's enabled flag and lend limit for a node, with optional per-province
 * overrides of that limit.
 */
package com.brivavex.ms.server.logic.itemreplace;

import java.util.Map;

/**
 * 节点下一个物品计费代码：一条缓存的该代码的消息最多可被借用replaceNum次，
 * provSpecialNum按省份覆盖该次数。
 */
public class RFeeCode {

	private String feeCode;

	private boolean enabled;

	private int replaceNum;

	private Map<String,Integer> provSpecialNum;

	public RFeeCode(String feeCode){
		this.feeCode = feeCode;
	}

	/**
	 * The times an item cached for this province may be used: its provSpecialNum entry, else
	 * replaceNum.
	 */
	public int getReplaceNum(String province){
		// For example, with replaceNum 2 and provSpecialNum {广东=5}, 广东 gives 5 while any other
		// province, or null, gives 2.
		if(provSpecialNum != null && province != null){
			Integer n = provSpecialNum.get(province);
			if(n != null){
				// The Integer is unboxed; a mapped null counts as absent.
				return n;
			}
		}
		return replaceNum;
	}

	public String getFeeCode() {
		return feeCode;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getReplaceNum() {
		// Returns the base limit only, without the province overrides.
		return replaceNum;
	}

	public void setReplaceNum(int replaceNum) {
		this.replaceNum = replaceNum;
	}

	public Map<String, Integer> getProvSpecialNum() {
		return provSpecialNum;
	}

	public void setProvSpecialNum(Map<String, Integer> provSpecialNum) {
		this.provSpecialNum = provSpecialNum;
	}
}
