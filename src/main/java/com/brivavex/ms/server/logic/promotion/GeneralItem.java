/*
 * A promotion rule record that adds a giid, a product group name and id, and a feecategory to the
 * fields it inherits from PromotionItem; these four setters store values as given, without
 * splitting.
 */
package com.brivavex.ms.server.logic.promotion;

/**
 * 通用选项，该表中的选项作为最终的决策选项
 * 
 *
 */
public class GeneralItem extends PromotionItem {

	/**
	 * All four fields start as empty strings, so getters return "" rather than null until set.
	 */
	private String giid = "";
	private String productgroupname = "";
	private String productgroupid = "";
	private String feecategory = "";

	public String getGiid() {
		return giid;
	}

	public void setGiid(String giid) {
		this.giid = giid;
	}

	public String getProductgroupname() {
		return productgroupname;
	}

	public void setProductgroupname(String productgroupname) {
		this.productgroupname = productgroupname;
	}

	public String getProductgroupid() {
		return productgroupid;
	}

	public void setProductgroupid(String productgroupid) {
		this.productgroupid = productgroupid;
	}

	public String getFeecategory() {
		return feecategory;
	}

	public void setFeecategory(String feecategory) {
		this.feecategory = feecategory;
	}

}
