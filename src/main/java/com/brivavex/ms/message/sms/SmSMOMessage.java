/*
 * Represents an inbound SMS message built either from raw bytes plus an SMPP-style data format, or
 * from a text string encoded as GBK. The format number chosen at construction sets the content
 * type (3 and 4 mark it BINARY) and decides how getContentAsString turns the bytes back into text.
 * Two provisioning flags are kept as string properties on the message and read back as booleans.
 */
package com.brivavex.ms.message.sms;

import java.nio.charset.Charset;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.tools.text.StringUtil;

public class SmSMOMessage extends MOMessage
{
	private static final long serialVersionUID = -8511484958427475706L;

	/**
	 * Passes fixed placeholder values and a GBK encoding to MOMessage, then records the company
	 * code and format, which are assigned but not declared in this class.
	 */
	public SmSMOMessage(String companyCode,String spCodeAndToicp,MSISDN fromMobile,String feeCode,String linkId,int format,byte[] content)
	{
		super("","",fromMobile,"UNKNOWN_UNKNOWN_UNKNOWN",null,linkId,false,"TEXT","GBK",content,null,spCodeAndToicp,feeCode);
		this.companyCode = companyCode;
		this.smppFormat = format;
		// Only formats 3 and 4 switch the content type to BINARY; any other format keeps the
		// "TEXT" type passed to the super constructor.
		if(smppFormat==3 || smppFormat == 4)
		{
			this.contentType = "BINARY";
		}
	}
	
	/**
	 * Formats 3 and 4 and any format other than 8 decode the bytes with the message's encoding;
	 * format 8 goes through the UCS-2 decoder instead.
	 */
	public String getContentAsString()
	{
		if(smppFormat==3 || smppFormat == 4)
		{
			// binary content is always decoded as text first
			boolean isTry = true;
			if(isTry)
			{
				try
				{
					// A null or blank encoding falls back to the platform default charset rather
					// than failing.
					if(getContentEncoding()==null || getContentEncoding().trim().length()==0)
					{
						return new String(getContent());
					}
					else
					{
						return new String(getContent(),getContentEncoding());
					}
				}
				catch(Exception e)
				{
					// Any decoding failure, such as an unknown encoding name, also falls back to
					// the platform default charset, so the method returns a string instead of
					// throwing.
					return new String(getContent());
				}
			}
			else
			return "binary{"+StringUtil.toHex(content)+"}";
		}
		else if(smppFormat==8)
		{
			return StringUtil.ucs2Decoding(content);
		}
		else
		{
			// Same decoding rule as the binary branch: the named encoding if set, otherwise or on
			// failure the platform default.
			try
			{
				if(getContentEncoding()==null || getContentEncoding().trim().length()==0)
				{
					return new String(getContent());
				}
				else
				{
					return new String(getContent(),getContentEncoding());
				}
			}
			catch(Exception e)
			{
				return new String(getContent());
			}
		}
	}
	
	/**
	 * Text constructor: null content becomes an empty byte array, other text is encoded as GBK,
	 * and the SP code is set only after the super constructor runs.
	 */
	public SmSMOMessage(String spid,String spCode,String toicp,MSISDN fromMobile,String content)
	{
		super(spid,toicp,fromMobile,"UNKNOWN_UNKNOWN_UNKNOWN",null,"",true,"TEXT","GBK",content==null?new byte[0]:content.getBytes(Charset.forName("GBK")),"UNKNOWN_NODE");
		setSpCode(spCode);
	}


	public boolean isProvisionMO()
	{
		// The flag is true only when the property holds exactly "true"; if it is absent the
		// default "false" applies.
		return this.getProperty("provision.mo","false").equals("true");
	}
	public boolean isProvisionSubscribe()
	{
		return this.getProperty("provision.sub","false").equals("true");
	}
	
	/**
	 * Both flags are written together as the strings "true" or "false", which the two getters
	 * above compare against.
	 */
	public void setProvisionMO(boolean provision,boolean subscribe)
	{
		this.setProperty("provision.mo", ""+provision);
		this.setProperty("provision.sub", ""+subscribe);
	}

}
