/*
 * Builds one-line log records for outgoing messages, incoming messages and delivery reports. Each
 * format method appends a fixed sequence of "[label:value] " fields and prints "-" in every field
 * when the message is null. The id label depends on the runtime type, with MMS types getting their
 * own prefix. Carriage returns and line feeds in content are escaped as \r and \n so a record
 * stays on one log line.
 */
package com.brivavex.ms.message;

import com.brivavex.ms.message.mms.MmsMOMessage;
import com.brivavex.ms.message.mms.MmsMTMessage;
import com.brivavex.ms.message.mms.MmsMTReport;
import com.brivavex.ms.message.sms.mt.MTSMCMessage;
import com.brivavex.tools.text.DateUtil;
import com.brivavex.tools.text.StringUtil;

public class MessageLogFormatter {

	/**
	 * Puts an externally supplied id in front of the standard record, for example "[MSGID:abc]
	 * [MT_ID:...] ...".
	 */
	public static String format(MTMessage message, String msgId) {
		return "[MSGID:" + msgId + "] " + format(message);
	}

	public static String format(MTMessage message) {
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		// instanceof is false for null, so a null message takes the else branch and prints
		// "MT_ID:-".
		if (message instanceof MmsMTMessage) {
			sb.append("MMSMT_ID:" + (message == null ? "-" : message.getMessageId()));
		} else {
			sb.append("MT_ID:" + (message == null ? "-" : message.getMessageId()));
		}		
		sb.append("] ");

		sb.append("[");
		sb.append("spid:" + (message == null ? "-" : message.getSpid()));
		sb.append("] ");

		sb.append("[");
		sb.append("spcode:" + (message == null ? "-" : message.getSpCode()));
		sb.append("] ");

		sb.append("[");
		sb.append("toicp:" + (message == null ? "-" : message.getToicp()));
		sb.append("] ");

		sb.append("[");
		sb.append("node:" + (message == null ? "-" : message.getNode()));
		sb.append("] ");
		sb.append("[");
		sb.append("feecode:"
				+ (message == null ? "-" : message.getFeeCode()));
		sb.append("] ");
		sb.append("[");
		// feeprice is an int field, so an unset price prints as 0 rather than "-".
		sb.append("feeprice:" + (message == null ? "-" : message.getFeePrice()));
		sb.append("] ");

		sb.append("[");
		sb.append("feetype:"
				+ (message == null ? "-" : message.getFeeType()));
		sb.append("] ");

		sb.append("[");
		sb.append("product:" + (message == null ? "-" : message.getProduct()));
		sb.append("] ");

		sb.append("[");
		sb.append("feecategory:" + (message == null ? "-" : message.getFeeCategory()));
		sb.append("] ");

		sb.append("[");
		sb.append("channel:" + (message == null ? "-" : message.getChannel()));
		sb.append("] ");

		sb.append("[");
		sb.append("tomobile:" + (message == null ? "-" : message.getToMobile()));
		sb.append("] ");
		sb.append("[");
		sb.append("feemobile:"
				+ (message == null ? "-" : message.getFeeMobile()));
		sb.append("] ");

		sb.append("[");
		sb.append("priority:" + (message == null ? "-" : message.getPriority()));
		sb.append("] ");

		sb.append("[");
		sb.append("linkId:" + (message == null ? "-" : message.getLinkId()));
		sb.append("] ");
		
		sb.append("[");
		// Prints true or false depending only on whether the message is an MTSMCMessage.
		sb.append("smc:" + (message == null ? "-" : message instanceof MTSMCMessage));
		sb.append("] ");
		
		sb.append("[");
		// Joins type and item with "_"; with neither property set this prints
		// "UNKNOWN_ACTION_UNKNOWN_ACTION".
		sb.append("action:" + (message == null ? "-" : message.getActionType() + "_" + message.getActionItem()));
		sb.append("] ");
		
		sb.append("[");
		// Either a null message or a null sent time prints "-".
		sb.append("sendtime:" + (message == null || message.getSentTime() == null ? "-" : DateUtil.formatDate(message
				.getSentTime(), "yyyyMMddHHmmss")));
		sb.append("] ");

		sb.append("[");
		String s = "-";
		if (message != null) {
			// Escaping makes a two-line text "a\nb" print as the literal characters a\nb.
			s = ((MTMessage) message).getContentAsString();
			s = StringUtil.replace(s, "\r", "\\r");
			s = StringUtil.replace(s, "\n", "\\n");
		}
		sb.append(s);
		sb.append("] ");
		
		sb.append("[");
		// Only MMS messages fill this field; every other type leaves an empty "[] " at the end.
		if (message instanceof MmsMTMessage) {
			sb.append("url_source:" + (message == null ? "-" : message.getProperty("URL_SOURCE")));
		}
		sb.append("] ");
		return sb.toString();
	}

	/**
	 * Same layout as the outgoing-message record, but uses the incoming-message accessors and adds
	 * company code, simulate and format fields.
	 */
	public static String format(MOMessage message) {
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		if (message instanceof MmsMOMessage) {
			sb.append("MMSMO_ID:" + (message == null ? "-" : message.getInnerId()));
		} else {
			sb.append("MO_ID:" + (message == null ? "-" : message.getInnerId()));
		}
		sb.append("] ");

		sb.append("[");
		sb.append("companycode:"
				+ (message == null ? "-" : message.getCompanyCode()));
		sb.append("] ");

		sb.append("[");
		sb.append("spid:" + (message == null ? "-" : message.getSpId()));
		sb.append("] ");

		sb.append("[");
		sb.append("spcode:" + (message == null ? "-" : message.getSpCode()));
		sb.append("] ");

		sb.append("[");
		sb.append("toicp:" + (message == null ? "-" : message.getToicp()));
		sb.append("] ");

		sb.append("[");
		sb.append("node:" + (message == null ? "-" : message.getNode()));
		sb.append("] ");
		
		sb.append("[");
		sb.append("feecode:"
				+ (message == null ? "-" : message.getFeeCode()));
		sb.append("] ");
		sb.append("[");
		sb.append("feeprice:" + (message == null ? "-" : message.getFeePrice()));
		sb.append("] ");

		sb.append("[");
		sb.append("feetype:"
				+ (message == null ? "-" : message.getFeeType()));
		sb.append("] ");
		
		sb.append("[");
		sb.append("product:" + (message == null ? "-" : message.getProduct()));
		sb.append("] ");

		sb.append("[");
		sb.append("feecategory:" + (message == null ? "-" : message.getFeeCategory()));
		sb.append("] ");

		sb.append("[");
		sb.append("channel:" + (message == null ? "-" : message.getChannel()));
		sb.append("] ");

		sb.append("[");
		sb.append("mobile:" + (message == null ? "-" : message.getFromMobile()));
		sb.append("] ");


		sb.append("[");
		sb.append("linkId:" + (message == null ? "-" : message.getLinkId()));
		sb.append("] ");

		sb.append("[");
		sb
				.append("simulate:" + (message == null ? "-" : message.isSimulate()));
		sb.append("] ");

		sb.append("[");
		sb.append("format:"
				+ (message == null ? "-" : "" + message.getSmppFormat()));
		sb.append("] ");

		sb.append("[");
		String s = "-";
		if (message != null) {
			if (message instanceof MmsMOMessage){
				s = ((MmsMOMessage) message).getContentAsString();
			}else{
				s = message.getContentAsString();	
			}
			// Same escaping as in the outgoing-message record.
			s = StringUtil.replace(s, "\r", "\\r");
			s = StringUtil.replace(s, "\n", "\\n");
		}
		sb.append(s);
		sb.append("] ");

		return sb.toString();
	}

	/**
	 * Reads the mobile and stateStr fields directly instead of through getters. MMS reports add a
	 * status text field.
	 */
	public static String format(MTReport message) {
		if (message != null){
			if (message instanceof MmsMTReport){
				return "[MMSMR_ID:" + message.getMsgId() + "] [mobile:"
						+ message.mobile + "] [delivrd:" +  message.isDelivered() + "] [status:"
						+ message.stateStr + "] [text:"
						+ ((MmsMTReport)message).getStatusText() + "]";
			}else {
				return "[MR_ID:" + message.getMsgId() + "] [mobile:"
						+ message.mobile + "] [delivrd:" +  message.isDelivered() + "] [status:"
						+ message.stateStr + "]";
			}
		} else{
			// A null report prints dashes for the four common fields, without the MMS-only text
			// field.
			return "[MR_ID:-] [mobile:-] [delivrd:-] [status:-]";		
		}
	}
}
