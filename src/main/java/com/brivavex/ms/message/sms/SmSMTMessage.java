/*
 * Abstract base for outbound SMS messages that forwards all twelve constructor arguments unchanged
 * to MTMessage; the binary and SMC subclasses add their own content type, format and splitting.
 */
package com.brivavex.ms.message.sms;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.message.MTMessage;

public abstract class SmSMTMessage extends MTMessage
{
	

	private static final long serialVersionUID = 9114720265446665216L;

	protected SmSMTMessage(
			String spid, String toicp, int priority,
			MSISDN toMobile, MSISDN feeMobile, String productName,
			String productFee, String contentEncoding, byte[] content,
			String innerId, String linkId, String channel) {
		
		super(spid, toicp, priority, toMobile, feeMobile, productName, productFee,
				contentEncoding, content, innerId, linkId, channel);
	}
}
