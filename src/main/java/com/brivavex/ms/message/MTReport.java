/*
 * Holds one MT delivery report, made of the message id, the state text and the mobile, plus
 * free-form properties, and formats itself through MessageLogFormatter for logging.
 */
package com.brivavex.ms.message;

import java.io.Serializable;
import java.util.Properties;

/**
 * A delivery report of one MT.
 */
public class MTReport implements Serializable {

	private static final long serialVersionUID = 6010734413580925120L;
	protected String msgId;
	protected String stateStr;
	protected String mobile;
	/**
	 * Each report starts with its own empty Properties.
	 */
	protected Properties props = new Properties();

	public MTReport(String msgId, String state, String mobile) {
		this.msgId = msgId;
		this.stateStr = state;
		this.mobile = mobile;
	}

	public String getMsgId() {
		return msgId;
	}

	/** Delivered when the state is "DELIVRD". */
	public boolean isDelivered() {
		// The match is case-sensitive, and a null state gives false.
		return "DELIVRD".equals(stateStr);
	}

	public String getStateStr() {
		return stateStr;
	}

	public void setProperty(String key, String value) {
		// Properties is a Hashtable, so a null key or value throws NullPointerException.
		props.setProperty(key, value);
	}

	public String toString() {
		return MessageLogFormatter.format(this);
	}
}
