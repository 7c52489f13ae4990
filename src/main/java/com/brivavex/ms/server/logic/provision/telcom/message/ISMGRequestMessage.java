/*
 * Holds the fields of one order-relation notify request, filled through setters and printed on one
 * line by toString.
 */
package com.brivavex.ms.server.logic.provision.telcom.message;

import com.brivavex.ms.authorize.MSISDN;

/**
 * 
 * 	ISMG订购关系同步请求（orderRelationUpdateNotifyReq）
 * 
 */
public class ISMGRequestMessage {

	/**
	 * An int, so it reads 0 until setOpType is called.
	 */
	private int opType;
	private String productID;
	private String userID;
	/**
	 * The fee user's MSISDN, kept apart from the plain userID string.
	 */
	private MSISDN feeUserIDMSISDN;
	private String packageID;
	private String streamingNo;
	private String userIDType;
	/**
	 * No setter is shown, so only code inside this class could assign it.
	 */
	private String companyCode;

	public int getOpType() {
		return opType;
	}
	public void setOpType(int opType) {
		this.opType = opType;
	}
	public String getProductID() {
		return productID;
	}
	public void setProductID(String productID) {
		this.productID = productID;
	}
	public String getUserID() {
		return userID;
	}
	public void setUserID(String userID) {
		this.userID = userID;
	}
	public MSISDN getFeeUserIDMSISDN() {
		return feeUserIDMSISDN;
	}
	public void setFeeUserIDMSISDN(MSISDN feeUserIDMSISDN) {
		this.feeUserIDMSISDN = feeUserIDMSISDN;
	}
	public String getPackageID() {
		return packageID;
	}
	public void setPackageID(String packageID) {
		this.packageID = packageID;
	}
	public String getStreamingNo() {
		return streamingNo;
	}
	public void setStreamingNo(String streamingNo) {
		this.streamingNo = streamingNo;
	}
	public String getUserIDType() {
		return userIDType;
	}
	public void setUserIDType(String userIDType) {
		this.userIDType = userIDType;
	}
	/**
	 * The notify request carries no company code, so this stays null.
	 */
	public String getCompanyCode() {
		return companyCode;
	}

	public String toString() {
		// feeUserIDMSISDN is left out of the text; fields that were never set print as "null".
		return "[opType:" + opType + "] [productID:" + productID + "] [userID:" + userID + "] [userIDType:" + userIDType
				+ "] [packageID:" + packageID + "] [streamingNo:" + streamingNo + "] [companyCode:" + companyCode + "]";
	}
}
