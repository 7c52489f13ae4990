/*
 * Mutable holder for one channel item; ChannelGroupImpl calls the protected constructor with the
 * full id and a rate already clamped to 0..100.
 */
package com.brivavex.ms.server.logic.channel.concrete;

import com.brivavex.ms.server.logic.channel.ChannelItem;

public class ChannelItemImpl implements ChannelItem {
	
	private String channelId;
	private String desc;
	private int fenchengRate;
	private String fenchengType;
	private String status;
	
	private boolean hide = false;
	

	/**
	 * A null description becomes an empty string and a null status becomes STATUS_APPLYING; the
	 * share type is kept as given, even null.
	 */
	protected ChannelItemImpl(String channelid,String desc,String fenchengtype,int fenchengrate,String status,boolean hide) {
		this.channelId = channelid;
		this.desc = desc==null?"":desc;
		this.fenchengType = fenchengtype;
		this.fenchengRate = fenchengrate;
		this.status = status==null?ChannelItem.STATUS_APPLYING:status;
		this.hide = hide;
	}

	
	public String getChannelId() {
		return channelId;
	}

	
	public String getDesc() {
		return desc;
	}

	
	public int getFenchengRate() {
		return fenchengRate;
	}

	
	public String getFenchengType() {
		return fenchengType;
	}

	
	public String getStatus() {
		return status;
	}

	
	public boolean isHide() {
		return hide;
	}

	
	public void setDesc(String desc) {
		this.desc = desc;
	}

	
	/**
	 * Unlike item creation, this setter does not clamp the rate to 0..100.
	 */
	public void setFenchengRate(int rate) {
		fenchengRate = rate;
	}

	
	public void setFengchengType(String type) {
		fenchengType = type;
	}

	
	public void setStatus(String status) {
		this.status = status;
	}

	
	public void setHide(boolean h) {
		hide = h;
	}
	
	

}
