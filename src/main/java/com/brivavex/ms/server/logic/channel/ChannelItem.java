/*
 * Contract for one channel entry holding its full id, description, share type and rate, status and
 * hidden flag, with string constants for the allowed share types and statuses.
 */
package com.brivavex.ms.server.logic.channel;

public interface ChannelItem {
	
	public static final String TYPE_SHARE = "SHARE";
	public static final String TYPE_BUY = "BUY";
	
	/**
	 * Only STATUS_USING lets ChannelManagerImpl.isValid and ChannelServiceImpl accept a channel.
	 */
	public static final String STATUS_USING = "USING";
	public static final String STATUS_APPLYING = "APPLYING";
	public static final String STATUS_PAUSE = "PAUSE";
	public static final String STATUS_TERMINATE = "TERMINATE";
	/**
	 * channelid 规则 
	 * channelcategoryid_channelgroupid_channelid
	 */
	
	public String getChannelId();
	
	public String getDesc();
	
	public String getFenchengType();
	
	public int getFenchengRate();
	
	public String getStatus();
	
	public boolean isHide();
	
	public void setDesc(String desc);
	
	public void setFenchengRate(int rate);
	
	public void setFengchengType(String type);
	
	public void setStatus(String status);
	
	public void setHide(boolean hide);

}
