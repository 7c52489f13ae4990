package com.brivavex.ms.server.logic.itemreplace;

/**
 * 节点下一个省份（或"全国"）的缓存配置。
 */
public class RProvince {

	private String province;

	private boolean enabled;

	/** cached item messages kept at most for this province */
	private int cacheSize;

	private boolean canReplaceWappush;

	/** a free MT of this province may take an item cached for another province */
	private boolean canOtherProvince;

	/** a free MT of this province may take an item cached on another node */
	private boolean canOtherNode;

	public RProvince(String province){
		this.province = province;
	}

	public String getProvince() {
		return province;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getCacheSize() {
		return cacheSize;
	}

	public void setCacheSize(int cacheSize) {
		this.cacheSize = cacheSize;
	}

	public boolean isCanReplaceWappush() {
		return canReplaceWappush;
	}

	public void setCanReplaceWappush(boolean canReplaceWappush) {
		this.canReplaceWappush = canReplaceWappush;
	}

	public boolean isCanOtherProvince() {
		return canOtherProvince;
	}

	public void setCanOtherProvince(boolean canOtherProvince) {
		this.canOtherProvince = canOtherProvince;
	}

	public boolean isCanOtherNode() {
		return canOtherNode;
	}

	public void setCanOtherNode(boolean canOtherNode) {
		this.canOtherNode = canOtherNode;
	}
}
