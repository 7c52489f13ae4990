/*
 * Holds the fields of a sync-order-relation request: message type, transaction ID, version, sender
 * and receiver device type and ID, fee-paying and destination user as MSISDN or pseudo code, link
 * ID, action and reason codes, company and service codes, access mode and a feature string. It is
 * a plain bean filled through setters. The SOAP transport reads the transaction ID for the
 * envelope header and passes the whole object to the formatter for the body. Two static helpers
 * turn the action and reason codes into Chinese labels, which toString uses.
 */
package com.brivavex.ms.server.logic.provision.cmcc.message;

import com.brivavex.ms.authorize.MSISDN;

public class SyncOrderRelationReqMessage {
	/**
	 * Version string constant; callers may pass it to setVersion, but nothing in this class sets
	 * it automatically.
	 */
	public final static String VERSION_150 = "1.5.0";
	
	protected String msgType = null;
	protected String transactionID = null;
	protected String version = null;
	
	protected int sendAddressDeviceType;
	
	protected String sendAddressDeviceID = null;
	protected int destAddressDeviceType;
	protected String destAddressDeviceID = null;

	protected MSISDN feeUserIDMSISDN = null;
	protected String feeUserIDPseudoCode = null;
	protected MSISDN destUserIDMSISDN = null;
	protected String destUserIDPseudoCode = null;
	protected String linkID = null;
	
	/**
	 * Action and reason codes; both stay 0 until set, and 0 maps to the "other" label in both
	 * helpers.
	 */
	protected int actionID;
	protected int actionReasonID;
	
	/**
	 * Maps action codes 1 to 4 to labels for opening, stopping, activating and pausing service;
	 * any other code, including 0 and negatives, gives the "other" label.
	 */
	public static String getActionString(int id) {
        if(id == 1){
            return "开通服务";
        } else if(id == 2){
            return "停止服务";
        } else if(id == 3){
            return "激活服务";
        } else if(id == 4){
            return "暂停服务";
        }
        return "其他";
    }

    /**
     * Maps reason codes 1 to 8 to labels: user-initiated, admin-initiated, BOSS suspension, BOSS
     * resumption, BOSS transfer, BOSS account closure, BOSS number change, and cancellation after
     * failed charging. Any other code gives "other"; for example 8 gives the failed-charging label
     * and 9 gives "other".
     */
    public static String getActionReason(int id) {
        if(id == 1) {
            return "用户发起行为";
        } else if(id == 2) {
            return "Admin&1860发起行为";
        } else if(id == 3) {
            return "Boss停机";
        } else if(id == 4) {
            return "Boss开机";
        } else if(id == 5) {
            return "Boss过户";
        } else if(id == 6) {
            return "Boss销户";
        } else if(id == 7) {
            return "Boss改号";
        }  else if(id == 8) {
            return "扣费失败导致的服务取消";
        } else
            return "其他";
    }
	
	protected String companyCode = null;
	protected String SPServiceID = null;
	/**
	 * Set to 0 explicitly; the other int fields also start at 0 through the Java default.
	 */
	protected int accessMode = 0;
	protected String featureStr = null;
	public int getAccessMode() {
		return accessMode;
	}

	public int getActionID() {
		return actionID;
	}

	public int getActionReasonID() {
		return actionReasonID;
	}

	public String getDestAddressDeviceID() {
		return destAddressDeviceID;
	}

	public MSISDN getDestUserIDMSISDN() {
		return destUserIDMSISDN;
	}

	public MSISDN getFeeUserIDMSISDN() {
		return feeUserIDMSISDN;
	}

	public String getLinkID() {
		return linkID;
	}

	public String getMsgType() {
		return msgType;
	}

	public String getSendAddressDeviceID() {
		return sendAddressDeviceID;
	}

	public int getSendAddressDeviceType() {
		return sendAddressDeviceType;
	}

	public String getCompanyCode() {
		return companyCode;
	}

	public String getSPServiceID() {
		return SPServiceID;
	}

	public String getTransactionID() {
		return transactionID;
	}

	public void setAccessMode(int accessMode) {
		this.accessMode = accessMode;
	}

	public void setActionID(int actionID) {
		this.actionID = actionID;
	}

	public void setActionReasonID(int actionReasonID) {
		this.actionReasonID = actionReasonID;
	}

	public void setDestAddressDeviceID(String destAddressDeviceID) {
		this.destAddressDeviceID = destAddressDeviceID;
	}

	public void setDestUserIDMSISDN(MSISDN destUserIDMSISDN) {
		this.destUserIDMSISDN = destUserIDMSISDN;
	}

	public void setFeeUserIDMSISDN(MSISDN feeUserIDMSISDN) {
		this.feeUserIDMSISDN = feeUserIDMSISDN;
	}

	public void setLinkID(String linkID) {
		this.linkID = linkID;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public void setSendAddressDeviceID(String sendAddressDeviceID) {
		this.sendAddressDeviceID = sendAddressDeviceID;
	}

	public void setSendAddressDeviceType(int sendAddressDeviceType) {
		this.sendAddressDeviceType = sendAddressDeviceType;
	}

	/**
	 * Stores its argument in companyCode despite the parameter name, so getCompanyCode returns
	 * whatever is passed here.
	 */
	public void setCompanyCode(String SPID) {
		this.companyCode = SPID;
	}

	public void setSPServiceID(String SPServiceID) {
		this.SPServiceID = SPServiceID;
	}

	public void setTransactionID(String transactionID) {
		this.transactionID = transactionID;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getDestAddressDeviceType() {
		return destAddressDeviceType;
	}

	public void setDestAddressDeviceType(int destAddressDeviceType) {
		this.destAddressDeviceType = destAddressDeviceType;
	}
	
	public String getFeeUserIDPseudoCode() {
		return feeUserIDPseudoCode;
	}

	public void setFeeUserIDPseudoCode(String feeUserIDPseudoCode) {
		this.feeUserIDPseudoCode = feeUserIDPseudoCode;
	}

	public String getDestUserIDPseudoCode() {
		return destUserIDPseudoCode;
	}

	public void setDestUserIDPseudoCode(String destUserIDPseudoCode) {
		this.destUserIDPseudoCode = destUserIDPseudoCode;
	}

	public String getFeatureStr() {
		return featureStr;
	}

	public void setFeatureStr(String featureStr) {
		this.featureStr = featureStr;
	}

	@Override
	public String toString(){
		// Builds a single-line log form that shows the raw action and reason codes next to their
		// labels. It leaves out the pseudo codes, the device types and accessMode, and null fields
		// print as "null".
		return "[version:"+version+"] [msgType:"+msgType+"] "
		+"[transactionID:"+transactionID+"] [companyCode:"+companyCode+"] [serviceId:"+SPServiceID+"] "
		+"[sendAddressDeviceID:"+sendAddressDeviceID+"] [destAddressDeviceID:"+destAddressDeviceID+"] "
		+"[feeUserIDMSISDN:"+feeUserIDMSISDN+"] [destUserIDMSISDN:"+destUserIDMSISDN+"] [linkID:"+linkID+"] "
		+"[action:"+actionID+","+getActionString(actionID)+"] [actionReason:"+actionReasonID+","+getActionReason(actionReasonID)+"] " +
				"[featureStr:"+featureStr+"]";
	}
	
}
