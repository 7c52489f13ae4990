/*
 * Mutable record of one usage row for a mobile and spid pair. It holds day and month counts, day
 * and month money totals, and a date, lfdate. ChannelDbLimitFeeManager fills it from its table and
 * writes it back, matching updates by id. City is carried here, but that manager neither stores
 * nor loads it.
 */
package com.brivavex.ms.server.logic.limitfee;

import java.util.Date;

public class ChannelLimitFee {
	/**
	 * Stays 0 until it is set from a loaded row. addRecord ignores it and takes the id from the
	 * sequence, while updateRecord picks the row to change by this value.
	 */
	private int id = 0;
	private String mobile;
	private String spid;
	private String province;
	private String city;
	private String channel;
	private int daynum;
	private int monthnum;
	private int daymoney;
	private int monthmoney;
	private Date lfdate;
	
	
	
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
