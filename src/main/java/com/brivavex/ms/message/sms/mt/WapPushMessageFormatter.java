/*
 * Encodes a WAP push user data block from a url and a text. getUserData writes the WSP header with
 * a content-length placeholder, then the WBXML body, and then patches that length, widening the
 * header when the rest is 128 bytes or more. The static helpers return the body and the unpatched
 * header on their own, and getTransactionId hands out a rolling counter under a class lock.
 */
package com.brivavex.ms.message.sms.mt;

import java.io.ByteArrayOutputStream;

public class WapPushMessageFormatter extends AbstractWDPMessageFormatter{

	
	protected String url;
	protected String content;
	public WapPushMessageFormatter(String url,String content){
		super(0xB84,0x23F0);
		this.url = url;
		this.content = content;
	}

	protected byte[] getUserData() throws IllegalArgumentException{

		try{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			//transactionId，固定值
			bout.write(0x81);
			
			//pdu类型：push
			bout.write(0x06);
			//headers长度
			bout.write(0x08);
			//content type
			bout.write(0x03);
			bout.write( 0xAE);
			bout.write(0x81);
            bout.write(0xEA);
            //x-wap-application-id
            bout.write(0xB4);
            bout.write(0x84);
            //content-length，后面计算
            bout.write(0x8D);
            // This placeholder sits at index 10. 0x80 plus the length after it forms a one-byte
            // length, e.g. 60 bytes give 0xBC; 128 bytes or more use a long-integer instead.
            bout.write(0x80);
            
            //wbxml
            bout.write(0x02);
            bout.write(0x05);
            bout.write(0x6A);
            bout.write(0x00);
            bout.write(0x45);
            bout.write(0xC6);
            bout.write(0x08);
        	bout.write(0x0C);
            bout.write(0x03);
            
            // This strips the scheme from the field itself, so a later call sees the shortened
            // url.
            if(url.startsWith("http://")|| url.startsWith("HTTP://")){
            	url = url.substring(7);
            }
            bout.write(url.getBytes());
            bout.write( 0x00);
            bout.write(0x01);
            bout.write(0x03);
            bout.write(content.getBytes("UTF-8"));
            bout.write(0x00);
            bout.write(0x01);
            bout.write(0x01);
            
            byte[] bytes = bout.toByteArray();
            //计算content-length
            int len = bytes.length-10-1;
            if(len<128){
            	bytes[10] += len;
            	return bytes;
            }
            // n is how many bytes the length needs, e.g. 300 gives 2.
            int n = len>0xFFFF ? (len>0xFFFFFF ? 4 : 3) : (len>0xFF ? 2 : 1);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(bytes,0,2);
            // The header grows by n, since the single placeholder becomes a count byte plus n
            // length bytes.
            out.write(0x08+n);
            // Copies indexes 3 to 9, the content type through the content-length code, and skips
            // the old placeholder.
            out.write(bytes,3,7);
            out.write(n);
            for(int i=n-1;i>=0;i--){
            	// Writes len big-endian; write keeps only the low 8 bits, so 300 yields 0x01 then
            	// 0x2C.
            	out.write(len>>(8*i));
            }
            out.write(bytes,11,bytes.length-11);
            return out.toByteArray();
		}catch(Exception e){
			// Any exception, such as one from a null url or content, ends in a null return.
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Builds the same body bytes that getUserData writes after its header, but the url keeps any
	 * scheme prefix.
	 */
	protected static byte[] getWBXMLBytes(String url,String content){
		try{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			bout.write(0x02);
			bout.write(0x05);
			bout.write(0x6A);
            bout.write( 0x00);
            bout.write( 0x45);
            bout.write(0xC6);
            bout.write(0x08);
        	bout.write(0x0C);
        	bout.write(0x03);
			bout.write(url.getBytes());
			bout.write(0x00);
			bout.write(0x01);
			bout.write(0x03);
			bout.write(content.getBytes("UTF-8"));
			bout.write(0x00);
			bout.write(0x01);
			bout.write(0x01);
			return bout.toByteArray();
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the 11 header bytes that getUserData begins with, with the placeholder left at 0x80.
	 */
	protected static byte[] getWSPLayerHeader(String url,String content) {
		try{
        	ByteArrayOutputStream bout = new ByteArrayOutputStream();
			bout.write(0x81);
			bout.write(0x06);
			bout.write(0x08);
			bout.write(0x03);
			bout.write(0xAE);
			bout.write(0x81);
			bout.write(0xEA);
			bout.write(0xB4);
			bout.write(0x84);
			bout.write(0x8D);
			bout.write(0x80);
			return bout.toByteArray();
        }catch(Exception e){
        	e.printStackTrace();
        }
		return null;
	}
	
	protected static byte[] versionBytes = new byte[]{
		0x45,0x6E,0x63,0x6F,0x64,0x69,0x6E,0x67,0x2D,0x76,0x65,0x72,0x73,0x69,0x6F,0x6E,0x00,0x31,0x2E,0x32,0x00
	};
	
	protected static byte transactionId = (byte)(System.currentTimeMillis()%128);
	/**
	 * The counter is incremented and returned, then reset once it reaches 127 or goes negative:
	 * from 126 the call returns 127, and the next call returns 1.
	 */
	protected static synchronized byte getTransactionId(){
		WapPushMessageFormatter.transactionId++;
		byte id = WapPushMessageFormatter.transactionId;
		if(WapPushMessageFormatter.transactionId>=127 || WapPushMessageFormatter.transactionId <0){
			WapPushMessageFormatter.transactionId = 0;
		}
		return id;
	}
	
}
