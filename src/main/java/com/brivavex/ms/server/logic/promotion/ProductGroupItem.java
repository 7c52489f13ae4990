/*
 * Holds the id, name, attribute and value text of one product group as plain bean properties.
 */
package com.brivavex.ms.server.logic.promotion;

/**
 * 产品组（productgroup）：pgvalue是以"||"分隔的产品列表。
 */
public class ProductGroupItem {

	/**
	 * Every field starts as "", so getters give null only when a setter was passed null.
	 */
	private String pgid = "";

	private String pgname = "";

	private String pattr = "";

	private String pgvalue = "";

	public String getPgid() {
		return pgid;
	}

	public void setPgid(String pgid) {
		this.pgid = pgid;
	}

	public String getPgname() {
		return pgname;
	}

	public void setPgname(String pgname) {
		this.pgname = pgname;
	}

	public String getPattr() {
		return pattr;
	}

	public void setPattr(String pattr) {
		this.pattr = pattr;
	}

	public String getPgvalue() {
		return pgvalue;
	}

	public void setPgvalue(String pgvalue) {
		this.pgvalue = pgvalue;
	}
}
