/*
 * Outbound SMS whose content, once longer than 140 bytes, is split into plain 140-byte pieces with
 * no added header. It reports a fixed SMPP format of 15 and content type "-". The isRealSmc flag
 * defaults to true and is only stored and returned here.
 */
package com.brivavex.ms.message.sms.mt;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.message.sms.SmSMTMessage;

public class MTSMCMessage extends SmSMTMessage
{
	private static final long serialVersionUID = 7585967122973930110L;
	

	protected boolean isRealSmc = true;
	
	public MTSMCMessage(String spid, String toicp, int priority,
			MSISDN toMobile, MSISDN feeMobile, String productName,
			String productFee, String contentEncoding, byte[] content,
			String innerId, String linkId, String channel) {
		super(spid, toicp, priority, toMobile, feeMobile, productName,
				productFee, contentEncoding, content, innerId, linkId, channel);
	}
	public boolean isRealSmc() {
		return isRealSmc;
	}
	public void setRealSmc(boolean isRealSmc) {
		this.isRealSmc = isRealSmc;
	}
	
	public String getContentType()
	{
		return "-";
	}
	public String getContentAsString()
	{
		// Decodes with the platform default charset, not the message's content encoding.
		return new String(getContent());
	}
	public int getSmppFormat() {
		return 15;
	}
	public boolean isNeedSplit()
	{
		// Null content counts as not needing a split.
		if(content!=null && content.length>140)
		{
			return true;
		}
		return false;
	}
	public byte[][] splitContent()
	{
		// Same rounding as the binary message: 300 bytes gives 3 pieces of 140, 140 and 20, and
		// empty content gives no pieces.
		int len = content.length;
		int n = len/140;
		if(len%140!=0)
			n++;
		byte[][] bytes = new byte[n][];
		for(int i=0;i<n;i++)
		{
			if(len - i*140 >=140)
			{
				bytes[i] = new byte[140];
			}
			else 
			{
				bytes[i] = new byte[len - i*140];
			}
			System.arraycopy(content, i*140, bytes[i], 0, bytes[i].length);
		}
		return bytes;
	}
	
}
