/*
 * Builds a WAP push PDU as one uppercase hex string and converts it to bytes. The string holds a
 * fixed prefix, then a fixed header ending in the body length, then the body with the url bytes,
 * the two dates and the UTF-8 title. The byte-to-hex helpers feed the url and title into that
 * string.
 */
package com.brivavex.ms.message.sms.mt;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.tools.text.StringUtil;

import java.math.BigInteger;

public class UNICOMWapPushMessageFormatter {
    private static String[] HexCode = { "0", "1", "2",
	    "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E",
	    "F" };

	public static String byteToHexString(byte b) {
	    int n = b;
	    // Maps a negative byte to its unsigned value, e.g. -1 becomes 255 and prints as "FF".
	    if (n < 0)
	    	n = 256 + n;
	    int d1 = n / 16;
	    int d2 = n % 16;
	    return HexCode[d1] + HexCode[d2];
	}

	public static String byteArrayToHexString(byte[] b) {
	    String result = "";
	    for(int i = 0; i < b.length; i++ )
	    {
	    	result += byteToHexString( b[i]);
	    }
	    return result;
	}

	public static byte[] getSMSPush(String url, String content,
		String senddate, String timeoutdate) {
	    String result = "";
	    String body = "";
	    body = body + "02056A0045C6080C03";
	    body = body + byteArrayToHexString(url.getBytes());
	    body = body + "000AC307";
	    // The 14 date digits are inserted as hex digits directly, so each pair becomes one byte,
	    // seven per date.
	    body = body + senddate;
	    body = body + "10C307";
	    body = body + timeoutdate;
	    
	    body = body + "0103"; 
	    try
	    {
			// If encoding fails the title is left out and the rest is still built.
			body = body + byteArrayToHexString(content.getBytes("UTF-8"));
	    }catch(Exception e){}
	    body = body + "000101"; 
	    int bodyLength = body.length() / 2;
	    String lengthHeader = "";
	    lengthHeader = lengthHeader + "81060603AE81EA8D";
	    // This is the count of bytes in body, zero-padded to whole bytes.
	    String lengthHex = Integer.toHexString(bodyLength).toUpperCase();
	    if (lengthHex.length() % 2 != 0)
	    	lengthHex = "0" + lengthHex;
	    lengthHeader = lengthHeader + lengthHex;
		
	    String prefix = "";
	    prefix = prefix + "0605040B8423F0";
		
	    result = prefix + lengthHeader + body;
	    System.out.println(result);
	    // The string starts with 06, a nonzero byte with its high bit clear, so toByteArray
	    // returns exactly one byte per hex pair.
	    return new BigInteger(result, 16).toByteArray();
		
	}
	
	public static void main(String[] args){
	    byte[] pushBytes = getSMSPush("www.g.cn","","20100122161300", "20100131161300");
	    String text = new String(pushBytes);
	    System.out.println(text);
	    System.out.println(text.length());
	    System.out.println("-------------------------------------");
	    MTWapushMessage mt = new MTWapushMessage("","",new MSISDN("13900000000"),new MSISDN("13900000000"),
	    		"","","","www.g.cn","");
	    byte[][] segments = mt.splitContent();
	    System.out.println(StringUtil.toHex(segments[0]));
	    
	}
	
}
