/*
 * Mutable rule holding day and month count and money values for a scope made of spid, province,
 * city, product, fee code and vote flag, plus an id and a description. It parallels
 * ChannelLimitFeeRule, with product, feecode and isvote in place of channel, and equality likewise
 * looks only at the id.
 */
package com.brivavex.ms.server.logic.limitfee;

public class LimitFeeRule {
	private String id;
	private String desc;
	
	private String spid;
	private String province;
	private String city;
	private String product;
	private String feecode;
	private int isvote;

	private int daynum;
	private int monthnum;
	private int daymoney;
	private int monthmoney;
	
	public int getDaymoney() {
		return daymoney;
	}
	public void setDaymoney(int daymoney) {
		this.daymoney = daymoney;
	}
	public int getDaynum() {
		return daynum;
	}
	public void setDaynum(int daynum) {
		this.daynum = daynum;
	}
	public int getMonthmoney() {
		return monthmoney;
	}
	public void setMonthmoney(int monthmoney) {
		this.monthmoney = monthmoney;
	}
	public int getMonthnum() {
		return monthnum;
	}
	public void setMonthnum(int monthnum) {
		this.monthnum = monthnum;
	}
	
	public String getProvince() {
		return province;
	}
	public void setProvince(String province) {
		this.province = province;
	}
	public String getSpid() {
		return spid;
	}
	public void setSpid(String spid) {
		this.spid = spid;
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	
	/**
	 * Because of the instanceof test, a LimitFeeRule never equals a ChannelLimitFeeRule, even one
	 * with the same id. Between two LimitFeeRules only the id strings are compared, and this
	 * rule's id must be non-null.
	 */
	@Override
	public boolean equals(Object obj){
		if(!(obj instanceof LimitFeeRule))return false;
		LimitFeeRule lfr = (LimitFeeRule)obj;
		if(this.getId().equals(lfr.getId())) return true;
		return false;    
	}
	
	
	public String getProduct() {
		return product;
	}
	public void setProduct(String product) {
		this.product = product;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public int getIsvote() {
		return isvote;
	}
	public void setIsvote(int isvote) {
		this.isvote = isvote;
	}
	public String getFeecode() {
		return feecode;
	}
	public void setFeecode(String feecode) {
		this.feecode = feecode;
	}
}
