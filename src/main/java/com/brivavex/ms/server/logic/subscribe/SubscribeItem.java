/*
 * Describes one subscription record: mobile, product, gateway id, channel, fee details and current
 * and previous status codes. The status constants group by value: 10–12 are active subscriptions,
 * 60–62 paused, 90–93 and 99 unsubscribed, with 22, 0, -1 and -100 as other states. Free-form
 * extras such as LINKID travel in a key/value property map.
 */
package com.brivavex.ms.server.logic.subscribe;

import java.io.Serializable;
import java.util.Date;

public interface SubscribeItem extends Serializable{
	
	int STATUS_INITIAL = -1;
	/** 预订阅订单 */
	int STATUS_PRE_SUB = -100;
	
	/** 状态报告激活 */
	int STATUS_REPORT_SUB = 10;
	/** Provision定制 */
	int STATUS_PROVISION_SUB = 11;
	/** 上行定制 */
	int STATUS_MO_SUB = 12;
	
	/** Provision退订 */
	int STATUS_PROVISION_UNSUB = 99;
	/** MISC同步退订 */
	int STATUS_MISCSYNC_UNSUB = 90;
	/** 状态报告退订 */
	int STATUS_REPORT_UNSUB = 91;
	/** Mo退订 */
	int STATUS_MO_UNSUB = 92;
	/** 反向退订 */
	int STATUS_REVERSE_UNSUB = 93;
	
	
	/** 状态报告暂停 */
	int STATUS_REPORT_SUB_PAUSE = 60;
	/** 代码不可用暂停 */
	int STATUS_REPORT_CODE_PAUSE = 61;
	/** MISC同步暂停 */
	int STATUS_MISCSYNC_SUB_PAUSE = 62;
	
	/** 未知状态 */
	int STATUS_UNKNOWN = 0;
	/** 点播计费 */
	int STATUS_DB = 22;
	
	String LINKID = "LINKID";
	
	
	/**
	 * Holds only the three active codes; 22 is not part of it, and the notify listener instead
	 * tests the 10–19 range.
	 */
	int[] SUB_STATUS_SET = new int[]{
			STATUS_REPORT_SUB,
			STATUS_PROVISION_SUB,
			STATUS_MO_SUB
	};
	
	int[] PAUSE_STATUS_SET = new int[]{
			STATUS_REPORT_SUB_PAUSE,
			STATUS_REPORT_CODE_PAUSE,
			STATUS_MISCSYNC_SUB_PAUSE
	};
	
	
	public int getId();
	public void setId(int id);
	
	public String getSpid();
	public void setSpid(String spid);
	
	public String getMobile();
	public void setMobile(String mobile);
	
	public String getProduct();
	public void setProduct(String product);
	
	public int getStatus();
	public void setStatus(int status);
	
	public int getOldstatus();
	public void setOldstatus(int oldstatus);
	
	public Date getLaststatusmodify();
	public void setLaststatusmodify(Date d);
	
	public String getChannel();
	public void setChannel(String channel);
	
	public String getRemark();
	public void setRemark(String remark);
	
	public void setFeecode(String feecode);
	public String getFeecode();
	
	public void setFeecategory(String feecategory);
	public String getFeecategory();
	
	public void setSpcode(String spcode);
	public String getSpcode();
	
	public String getProvince();
	public void setProvince(String province);
	
	public int getMobiletype();
	public void setMobiletype(int type);	
	
	/**
	 * 得到Property，如CMD、TOICP、LINKID；不存在时返回defaultValue
	 */	
	public String getProperty(String key, String defaultValue);


	/**
	 * Implementations may drop pairs with a null key or value, as SubscribeItemImpl does.
	 */
	public void setProperty(String key,String value);
}
