/*
 * Holds one operation record as plain fields with getters and setters and no other logic. It does
 * not extend PromotionItem, so its product and toicp setters keep the text whole instead of
 * splitting it on "||". A record is looked up through PromotionManager by its oiid.
 */
package com.brivavex.ms.server.logic.promotion;

/**
 * 发送短信选项表
 * 
 *
 */
public class OperationItem {

	private String oiid = "";
	private String oiname = "";
	private String oitype = "";
	private String mtcontent = "";
	private String product = "";
	private String spid = "";
	private String toicp = "";
	private String feetype = "";
	private String actiontype = "";
	private String actionitem = "";
	/**
	 * Starts at -1 rather than 0, while every string field starts as an empty string.
	 */
	private int oidelay = -1;

	/**
	 * Five action keywords; despite the name, the list holds more than an APPEND entry.
	 * getPACTION_TYPE_APPEND returns this same array instance, not a copy.
	 */
	public static final String[] PACTION_TYPE_APPEND = { "APPEND", "ADD", "DEL", "REPLACE", "INSERT" };

	/**
	 * Two target markers, "MT" and "ADD". Neither is read anywhere in this class, and EDITTO_ADD
	 * has the same text as the "ADD" entry above.
	 */
	public static final String EDITTO_MT = "MT";
	public static final String EDITTO_ADD = "ADD";

	public OperationItem() {
	}

	public String getOiid() {
		return oiid;
	}

	public void setOiid(String oiid) {
		this.oiid = oiid;
	}

	public String getOitype() {
		return oitype;
	}

	public void setOitype(String oitype) {
		this.oitype = oitype;
	}

	public String getMtcontent() {
		return mtcontent;
	}

	public void setMtcontent(String mtcontent) {
		this.mtcontent = mtcontent;
	}

	public String getToicp() {
		return toicp;
	}

	public void setToicp(String toicp) {
		this.toicp = toicp;
	}

	public String getFeetype() {
		return feetype;
	}

	public void setFeetype(String feetype) {
		this.feetype = feetype;
	}

	public String getActiontype() {
		return actiontype;
	}

	public void setActiontype(String actiontype) {
		this.actiontype = actiontype;
	}

	public String getActionitem() {
		return actionitem;
	}

	public void setActionitem(String actionitem) {
		this.actionitem = actionitem;
	}

	public int getOidelay() {
		return oidelay;
	}

	public void setOidelay(int oidelay) {
		this.oidelay = oidelay;
	}

	public static String[] getPACTION_TYPE_APPEND() {
		return PACTION_TYPE_APPEND;
	}

	public String getOiname() {
		return oiname;
	}

	public void setOiname(String oiname) {
		this.oiname = oiname;
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getSpid() {
		return spid;
	}

	public void setSpid(String spid) {
		this.spid = spid;
	}

}
