/*
 * Contract for a group of channel items inside a category; addChannelItem takes the item's own id
 * part plus its share type, rate, status and hide flag.
 */
package com.brivavex.ms.server.logic.channel;

public interface ChannelGroup {
	
	public String getChannelGroupId();
	
	public String getDesc();
	
	public String[] getChannelItemIds();
	public com.brivavex.ms.server.logic.channel.ChannelItem getChannelItem(String channelid);
	public com.brivavex.ms.server.logic.channel.ChannelItem[] getChannelItems();
	
	public com.brivavex.ms.server.logic.channel.ChannelItem addChannelItem
	(String channelid,String desc,String fenchengtype,int fenchengrate,String status,boolean hide);
	
	public boolean removeChannelItem(String channelid);

	public void setDesc(String desc);

}
