/*
 * Holds the reply to a sync-order-relation request: message type, transaction ID, version and the
 * numeric result hRet, which the SOAP formatter fills and callers of the transport read.
 */
package com.brivavex.ms.server.logic.provision.cmcc.message;

public class SyncOrderRelationRespMessage {

	protected String msgType = null;
	protected String transactionID = null;
	protected String version = null;
	/**
	 * Result code; stays 0 until setHRet is called.
	 */
	protected int hRet;

	public int getHRet() {
		return hRet;
	}

	public String getMsgType() {
		return msgType;
	}

	public String getTransactionID() {
		return transactionID;
	}

	public String getVersion() {
		return version;
	}

	public void setHRet(int hRet) {
		this.hRet = hRet;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public void setTransactionID(String transactionID) {
		this.transactionID = transactionID;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public String toString(){
		// Null strings are appended as "null", and no space separates the msgType and
		// transactionID brackets.
		StringBuilder sb = new StringBuilder();
		sb.append("[version:").append(version).append("] [msgType:").append(msgType).append("]");
		sb.append("[transactionID:").append(transactionID).append("]");
		sb.append("[hRet:").append(hRet).append("]");
		return sb.toString();
	}
}
