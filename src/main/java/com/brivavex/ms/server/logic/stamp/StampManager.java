/*
 * Lookup interface over a set of StampItem entries. It finds stamps by spid, by stamp id, by stamp
 * id with spid, or by a spid/channel/cmd/toicp combination. It also lists every stamp or spid,
 * checks existence and ranks two items by priority.
 */
package com.brivavex.ms.server.logic.stamp;

public interface StampManager {
	
	/**
	 * 比较两个stamp的优先级
	 */
	public int comparePrio(StampItem st1,StampItem st2);
	
	
	/**
	 * 判断stampitem是否存在
	 */
	public boolean isStampExists(String spid,String channelid,String cmd,String toicp);
	
	
	/**
	 * 获取系统中所有的stampitem
	 */
	public StampItem[] getStamps();
	
	
	/**
	 * 获取指定spid的stampitem列表
	 */
	public StampItem[] getStampBySpid(String spid);
	
	/**
	 * 获取指定spid和channelid的stampitem列表
	 */
	public StampItem[] getStampByStampid(String stampid,String spid);
	
	
	/**
	 * 获取指定channelid的stampitem列表
	 */
	public StampItem[] getStampByStampid(String stampid);
	
	
	/**
	 * 根据spid以及channelid查找stampitem
	 */
	public StampItem getStamp(String spid,String channelid,String stampType,String cmd,String toicp);
	
	
	public StampItem [] getConflictStamps(String stampId,String cmd,String toicp);
	
	/**
	 * 获取管理器中所有的spid
	 */
	public String [] getSpid();

}
