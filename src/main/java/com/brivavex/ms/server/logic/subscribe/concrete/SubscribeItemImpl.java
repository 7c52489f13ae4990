/*
 * Holds one subscription record as plain fields plus a Properties map for extra keys. Most string
 * getters turn null into an empty string so callers can compare without null checks, while getSpid
 * and getSpcode return the stored value as is. getStatusDisplayName maps a status code to a
 * display label without needing an instance.
 */
package com.brivavex.ms.server.logic.subscribe.concrete;

import com.brivavex.ms.server.logic.subscribe.SubscribeItem;

import java.util.Date;
import java.util.Properties;

public class SubscribeItemImpl implements SubscribeItem {
	
	private static final long serialVersionUID = 6113420265441095216L;
	
	private int id;
	private String spid;
	private String product;
	private String mobile;
	private String channel;
	private int status;
	private int oldstatus;
	private Date laststatusmodify;
	private String remark;
	private String feecode;
	private int mobiletype; // 默认为0
	private String feecategory;
	private String spcode;
	private String province;
	/**
	 * Backs getProperty/setProperty and is serialized with the item; Properties is a Hashtable,
	 * which rejects null keys and values.
	 */
	private Properties props = new Properties();

	public String getChannel() {
		return channel == null ? "" : channel;
	}

	public String getFeecategory() {
		return feecategory == null ? "" : feecategory;
	}

	public String getFeecode() {
		return feecode == null ? "" : feecode;
	}

	public int getId() {
		return id;
	}

	/**
	 * When unset, a fresh current time is returned on each call and not stored, so two calls can
	 * differ and the field stays null.
	 */
	public Date getLaststatusmodify() {
		return laststatusmodify == null ? new Date() : laststatusmodify;
	}

	public String getMobile() {
		return mobile == null ? "" : mobile;
	}

	public int getOldstatus() {
		return oldstatus;
	}

	public String getProduct() {
		return product == null ? "" : product;
	}

	public String getProvince() {
		return province == null ? "" : province;
	}

	public String getRemark() {
		return remark == null ? "" : remark;
	}

	/**
	 * Unlike most getters, this and getSpid pass null through; the notify listener calls replace
	 * on the getSpid result.
	 */
	public String getSpcode() {
		return spcode;
	}

	public String getSpid() {
		return spid;
	}

	public int getStatus() {
		return status;
	}

	public int getMobiletype() {
		return mobiletype;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public void setFeecategory(String feecate) {
		this.feecategory = feecate;
	}

	public void setFeecode(String feecode) {
		this.feecode = feecode;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLaststatusmodify(Date date) {
		this.laststatusmodify = date;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setOldstatus(int oldstatus) {
		this.oldstatus = oldstatus;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setSpcode(String spcode) {
		this.spcode = spcode;
	}

	public void setSpid(String spid) {
		this.spid = spid;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setMobiletype(int type) {
		this.mobiletype = type;
	}

	@Override
	public String toString() {
		// Reads the fields directly, so unset strings print as null here rather than the empty
		// string the getters give.
		return "[" + mobile + "," + spid + "," + product + "," + channel + "," + spcode + "," + feecategory + "," + feecode + "," + oldstatus + "," + status + "," + province + "," + laststatusmodify + "]";

	}

	/**
	 * Not every constant has a label: STATUS_MO_SUB (12), the MO and reverse unsubscribe codes
	 * (92, 93) and the pre-sub and initial codes fall to the last branch, e.g. 12 gives 未知状态(12).
	 */
	public static String getStatusDisplayName(int status) {
		if (status == STATUS_PROVISION_SUB) {
			return "Provision定制(11)";
		} else if (status == STATUS_REPORT_SUB) {
			return "状态报告激活(10)";
		} else if (status == STATUS_MISCSYNC_UNSUB) {
			return "Misc同步退订(90)";
		} else if (status == STATUS_REPORT_UNSUB) {
			return "状态报告退订(91)";
		} else if (status == STATUS_PROVISION_UNSUB) {
			return "Provision退订(99)";
		} else if (status == STATUS_REPORT_SUB_PAUSE) {
			return "DB:xxxx暂停(60)";
		} else if (status == STATUS_REPORT_CODE_PAUSE) {
			return "代码不可用暂停(61)";
		} else if (status == STATUS_MISCSYNC_SUB_PAUSE) {
			return "Misc同步暂停(62)";
		} else if (status == STATUS_DB) {
			return "点播计费(22)";
		}  else {
			return "未知状态(" + status + ")";
		}

	}

	public String getProperty(String key, String defaultValue) {		
		return props.getProperty(key,defaultValue);
	}

	public void setProperty(String key, String value) {
		// Skipping nulls avoids the NullPointerException Properties would throw; a null value
		// therefore leaves any earlier value for that key in place.
		if(key!= null&& value!= null){
			this.props.setProperty(key, value);
		}
		
	}
}
