/*
 * Holds a group's channel items in a HashMap keyed by the upper-cased, trimmed full id
 * category_group_channel. Callers pass only the last part; addChannelItemNoCheck prefixes the
 * category and group ids this group was built with, returns any item already under that key, and
 * clamps the rate. Lookups and removals upper-case their argument, so ids match regardless of
 * case.
 */
package com.brivavex.ms.server.logic.channel.concrete;

import com.brivavex.ms.server.logic.channel.ChannelGroup;
import com.brivavex.ms.server.logic.channel.ChannelItem;

import java.util.ArrayList;
import java.util.HashMap;

public class ChannelGroupImpl implements ChannelGroup {
	
	HashMap<String,ChannelItem> channelItems = new HashMap<String,ChannelItem>();
	private String channelGroupId;
	private String channelCateId;
	private String desc;
	

	protected ChannelGroupImpl(String cateid,String groupid,String desc){
		this.channelCateId = cateid.trim();
		this.channelGroupId = groupid.trim();
		this.desc = desc;
	}

	
	public String getChannelGroupId() {
		return channelGroupId;
	}

	
	public ChannelItem getChannelItem(String channelid) {
		return (ChannelItem)channelItems.get(channelid.toUpperCase().trim());
	}

	
	public ChannelItem addChannelItem(String channel, String desc,
			String fenchengtype, int fenchengrate, String status, boolean hide) {
		return addChannelItemNoCheck(channel.toUpperCase().trim(),desc,fenchengtype,fenchengrate,status,hide);
	}

	
	protected ChannelItem addChannelItemNoCheck(String channel, String desc,
			String fenchengtype, int fenchengrate, String status, boolean hide) {
		// Example: category SP, group G1, channel X gives SP_G1_X; the item keeps this case while
		// its map key is upper-cased.
		String channelid = this.channelCateId + "_" + channelGroupId + "_" + channel;
		ChannelItem item = getChannelItem(channelid);
		if(item != null) {
			return item;
		}
		// A rate above 100 or below 0, such as 150 or -5, is stored as 0; 0 and 100 are kept.
		if(fenchengrate > 100 || fenchengrate < 0) {
			fenchengrate = 0;
		}
		item = new ChannelItemImpl(channelid.trim(),desc,fenchengtype,fenchengrate,status,hide);
		channelItems.put(channelid.toUpperCase().trim(),item);
		return item;
	}
	
	public boolean removeChannelItem(String channelid) {
		if(getChannelItem(channelid.toUpperCase()) == null) {
			return false;
		}
		 channelItems.remove(channelid.toUpperCase().trim());
		 return true;
	}
	
	public String[] getChannelItemIds() {
		ArrayList<String> al = new ArrayList<String>();
		for(ChannelItem ci:channelItems.values()) {
			al.add(ci.getChannelId().trim());
		}
		return al.toArray(new String[0]);
	}

	public ChannelItem[] getChannelItems() {
		return channelItems.values().toArray(new ChannelItem[0]);
	}


	

	public String getDesc() {
		return desc;
	}


	public void setDesc(String d) {
		desc = d;
	}

}
