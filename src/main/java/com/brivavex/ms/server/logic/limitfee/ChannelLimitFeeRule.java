/*
 * Mutable rule holding day and month count and money values for a scope made of spid, province,
 * city and channel, plus an id and a text description. Only the id takes part in equality, so two
 * rules with the same id are equal even when their scope or values differ.
 */
package com.brivavex.ms.server.logic.limitfee;

public class ChannelLimitFeeRule {
	private String id;
	private String desc;
	
	private String spid;
	private String province;
	private String city;
	private String channel;
	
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
	 * Returns false for null or any object that is not a ChannelLimitFeeRule. Otherwise it
	 * compares the id strings, so this rule's id must be set before equals is called.
	 */
	@Override
	public boolean equals(Object obj){
		if(!(obj instanceof ChannelLimitFeeRule))return false;
		ChannelLimitFeeRule lfr = (ChannelLimitFeeRule)obj;
		if(this.getId().equals(lfr.getId())) return true;
		return false;    
	}
	public String getChannel() {
		return channel;
	}
	public void setChannel(String channel) {
		this.channel = channel;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
}
