/*
 * Outbound SMS carrying raw bytes: it fixes priority 8 and GBK encoding at construction, reports
 * its content as a hex string with content type "bin", and cuts content longer than 140 bytes into
 * 140-byte pieces. The SMPP format defaults to 4 and callers can change it.
 */
package com.brivavex.ms.message.sms.mt;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.message.sms.SmSMTMessage;
import com.brivavex.tools.text.StringUtil;

public class MTBinaryMessage extends SmSMTMessage
{
	private static final long serialVersionUID = 7586009997160873396L;

	private int smppFormat = 4;
	
	public MTBinaryMessage(String spid,String toicp,String product,String feeCategory,String channel, 
			MSISDN toMobile,MSISDN feeMobile,byte[] content)
	{
		super(spid,toicp,8,toMobile,feeMobile,product,feeCategory,"GBK",content,null,null,channel);
		// The inner ID passed to the super constructor is null, so it is set here from the
		// inherited message ID.
		innerId = getMessageId();
	}
	
	public String getContentAsString()
	{
		return StringUtil.toHex(getContent());
	}
	public String getContentType()
	{
		return "bin";
	}

	public int getSmppFormat() {
		return smppFormat;
	}

	public void setSmppFormat(int smppFormat) {
		this.smppFormat = smppFormat;
	}
	
	public boolean isNeedSplit()
	{
		byte[] data = getContent();
		// Exactly 140 bytes still fits one message; only longer content is split.
		if(data.length>140)
		{
			return true;
		}
		return false;
	}
	
	public byte[][] splitContent()
	{
		byte[] data = getContent();
		
		// Piece count rounds up, and the last piece takes the rest; for example 300 bytes gives 2
		// + 1 = 3 pieces of 140, 140 and 20 bytes, with no header added.
		int len = data.length/140 + (data.length %140==0?0:1);
		byte[][] bc = new byte[len][];
		int i=0,off=0;;
		while(i<len)
		{
			if(i==len -1)
			{
				bc[i] = new byte[data.length - off];
				
			}
			else
			{
				bc[i] = new byte[140];
			}
			System.arraycopy(data, off, bc[i], 0, bc[i].length);
			i++;
			off+=140;
		}
		return bc;
	}
}
