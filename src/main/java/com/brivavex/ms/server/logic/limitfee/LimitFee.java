/*
 * Mutable usage record shaped like ChannelLimitFee, carrying product, feecode and isvote in place
 * of channel. It holds per-day and per-month counts and money for a mobile and spid, together with
 * the date lfdate. It has no behaviour beyond getters and setters, and nothing here checks ranges
 * or relations between fields.
 */
package com.brivavex.ms.server.logic.limitfee;

import java.util.Date;

public class LimitFee {
	/**
	 * Starts at 0, the same default ChannelLimitFee uses before a row id is known.
	 */
	private int id = 0;
	private String mobile;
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
	private Date lfdate;
	
	/**
	 * Named values 1, 0 and -1 for isvote. The setter accepts any int, so nothing here forces
	 * isvote to be one of them.
	 */
	public static final int VOTE_YES = 1;
	public static final int VOTE_NO = 0;
	public static final int VOTE_ALL = -1;
	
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
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public Date getLfdate() {
		return lfdate;
	}
	public void setLfdate(Date lfdate) {
		this.lfdate = lfdate;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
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
