/*
 * Keeps one category's groups in a HashMap keyed by the upper-cased group id, so lookups, adds and
 * removes ignore case. addChannelGroup returns an existing group instead of replacing it, while
 * addChannelGroupNoCheck, used by ChannelManagerImpl.loadFrom, overwrites. The category id is only
 * trimmed here.
 */
package com.brivavex.ms.server.logic.channel.concrete;

import com.brivavex.ms.server.logic.channel.ChannelCategory;
import com.brivavex.ms.server.logic.channel.ChannelGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ChannelCategoryImpl implements ChannelCategory {

	private HashMap<String, ChannelGroupImpl> channelGroups = new HashMap<String, ChannelGroupImpl>();
	private String channelCateId;
	private String desc;

	protected ChannelCategoryImpl(String channelCateId,String desc) {
		this.channelCateId = channelCateId.trim();
		this.desc = desc;
	}


	public String getChannelCategoryId() {
		return channelCateId;
	}

	/**
	 * Throws NullPointerException for a null id, since the id is upper-cased before the lookup.
	 */
	public ChannelGroup getChannelGroup(String channelGroupId) {
		return channelGroups.get(channelGroupId.toUpperCase());
	}

	public ChannelGroup addChannelGroup(String groupId,String desc) {
		ChannelGroupImpl c = (ChannelGroupImpl)getChannelGroup(groupId);
		if(c != null) {
			return c;
		}
		c = new ChannelGroupImpl(channelCateId,groupId.toUpperCase(),desc);
		channelGroups.put(groupId.toUpperCase(), c);
		return c;
	}

	
	/**
	 * Stores the group under the upper-cased key but keeps groupId's own case as the group's id,
	 * replacing any group already under that key.
	 */
	protected ChannelGroup addChannelGroupNoCheck(String groupId, String desc) {
		ChannelGroupImpl c = new ChannelGroupImpl(channelCateId,groupId,desc);
		channelGroups.put(groupId.toUpperCase(), c);
		return c;
	}

	public boolean removeChannelGroup(String groupId) {
		String id = groupId.toUpperCase();
		if(channelGroups.get(id) == null) {
			return false;
		}
		channelGroups.remove(id);
		return true;
	}	

	public ChannelGroup[] getChannelGroups() {
		return (ChannelGroup[])channelGroups.values().toArray(new ChannelGroup[0]);
	}

	/**
	 * Ids come from the group objects, not the map keys, so groups added through
	 * addChannelGroupNoCheck keep their original case; order follows the HashMap.
	 */
	public String[] getChannelGroupsIds() {
		ArrayList<String> al = new ArrayList<String>();
		for(Iterator iterator = channelGroups.values().iterator();iterator.hasNext();) {
			ChannelGroup cg = (ChannelGroupImpl)iterator.next();
			al.add(cg.getChannelGroupId());
		}
		return al.toArray(new String[0]);
	}


	public String getDesc() {
		return desc;
	}


	public void setDesc(String d) {
		desc = d;
	}

}
