/*
 * Contract for a category that owns channel groups by id, letting callers look up, list, add and
 * remove groups and change the category's description.
 */
package com.brivavex.ms.server.logic.channel;

public interface ChannelCategory {

	public String getChannelCategoryId();
	public String getDesc();
	
	public String[] getChannelGroupsIds();
	public com.brivavex.ms.server.logic.channel.ChannelGroup getChannelGroup(String channelgroupid);
	public com.brivavex.ms.server.logic.channel.ChannelGroup[] getChannelGroups();
	
	public com.brivavex.ms.server.logic.channel.ChannelGroup addChannelGroup(String channelgroupid,String desc);
	public boolean removeChannelGroup(String channelgroupid);

	public void setDesc(String desc);
}
