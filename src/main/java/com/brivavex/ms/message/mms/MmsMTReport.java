/*
 * Delivery report for a multimedia message that also keeps a status text and a sender. A status
 * text of "1000", in any letter case, counts as delivered, and in that case it overrides the
 * inherited state string.
 */
package com.brivavex.ms.message.mms;

import com.brivavex.ms.message.MTReport;

public class MmsMTReport extends MTReport {
	private static final long serialVersionUID = -7221678682683927514L;
	private String statusText = null;
	private String sender = null;
	
	public void setSender(String s)
	{
		this.sender = s;
	}
	
	public String getSender()
	{
		return this.sender;
	}
	
	public String getStatusText() {
		return statusText;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}
	public String getStateStr(){
		if(isDelivered()){
			return "DELIVED";
		}else{
			return super.getStateStr();
		}
		
	}

	public MmsMTReport(String msgId, String mmsStatus, String mobile,
			String statusText) {
		super(msgId, mmsStatus, mobile);
		this.statusText = statusText;
	}
	
	public boolean isDelivered(){
		return statusText.equalsIgnoreCase("1000");
	}
	
	/**
	 * Two reports match when msgId, stateStr and mobile are all non-null and equal. A null in any
	 * of these fields makes the result false.
	 */
	public boolean equals(Object ob){
		if(ob instanceof MmsMTReport){
			MmsMTReport r = (MmsMTReport)ob;
			if(msgId!=null && msgId.equals(r.msgId) && 
					stateStr!=null && stateStr.equals(r.stateStr) &&
					mobile!=null && mobile.equals(r.mobile)){
				return true;
			}
		}
		return false;
	}
}
