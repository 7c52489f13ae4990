package com.brivavex.ms.server.logic.channel;

/**
 * Channelid规则定义
 * 
 * Channelid 由三部分 构成：categoryid_groupid_channelid
 */
public interface ChannelManager {
	
	
	/**
	 * Number of underscore-separated parts in a channel item id, e.g. "A_B_C" has 3.
	 */
	public static final int CHANNELID_PARTS = 3;
	
	public String[] getChannelCategoryIds();
	
	public ChannelCategory[] getChannelCategories();
	
	public ChannelCategory getChannelCategory(String categoryid);
	
	/**
	 * ChannelItem id 格式 categoryid_groupid_channelid
	 * 
	 * @param categoryid
	 * @param groupid
	 */
	public ChannelGroup getChannelGroup(String categoryid,String groupid);
	/**
	 * ChannelItem id 格式 categoryid_groupid_channelid
	 * 
	 * @param channelitemid
	 */
	public ChannelItem getChannelItem(String channelitemid);
	
	/**
	 * True only when the item exists and its status equals USING.
	 */
	public boolean isValid(String channelitemid);

}
