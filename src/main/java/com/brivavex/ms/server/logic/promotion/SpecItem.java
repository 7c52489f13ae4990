/*
 * Adds an id and a name to the fields inherited from PromotionItem.
 */
package com.brivavex.ms.server.logic.promotion;

/**
 * 特殊选项（specrule），按产品、spid、渠道等匹配。
 */
public class SpecItem extends PromotionItem {

	private String siid = "";

	private String siname = "";

	public String getSiid() {
		return siid;
	}

	public void setSiid(String siid) {
		this.siid = siid;
	}

	public String getSiname() {
		return siname;
	}

	public void setSiname(String siname) {
		this.siname = siname;
	}
}
