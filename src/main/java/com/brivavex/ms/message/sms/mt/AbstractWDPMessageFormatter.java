/*
 * Wraps payload bytes from a subclass in SMS user data headers that carry 16-bit destination and
 * source port numbers, and splits payloads that do not fit one message into concatenated parts.
 * Subclasses supply the payload through getUserData and the ports through the constructor, and
 * getSegments combines them. A static, synchronized counter shared by all instances gives each
 * multi-part payload one reference number, which is written into every one of its parts.
 */
package com.brivavex.ms.message.sms.mt;

import java.io.ByteArrayOutputStream;

public abstract class AbstractWDPMessageFormatter {
	
	protected int m_destPort;
	protected int m_srcPort;
	protected AbstractWDPMessageFormatter(int destPort,int srcPort) {
		m_destPort = destPort;
		m_srcPort = srcPort;
	}
	
	protected abstract byte[] getUserData() throws IllegalArgumentException;
	
	/**
	 * Seeded from the low 8 bits of the clock, so the first reference differs between runs.
	 */
	protected static byte referenceNumber = (byte)(System.currentTimeMillis() % 256);
	/**
	 * Returns the incremented counter; whenever it is negative after incrementing (past 127 it
	 * wraps to -128), it is reset to 0, so the call after one returning -128 returns 1.
	 */
	protected static synchronized byte getReferenceNumber(){
		referenceNumber ++;
		byte id  = referenceNumber;
		if(referenceNumber >= 256 || referenceNumber < 0){
			referenceNumber = 0;
		}
		return id;
	}
	
	public byte[][] getSegments(){
		// UDH: header length, IEI 0x05 (16-bit port addressing), IE length 4,
		// dest port = 2byte, src port = 2byte
		byte[] bytes = getUserData();
		try{
			// A single message holds a 7-byte header plus data, so data up to 133 bytes stays in
			// one part.
			if(bytes.length + 6 < 140){
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				bout.write(6);
				bout.write(5);
				bout.write(4);
				bout.write(m_destPort >> 8);
				bout.write(m_destPort);
				bout.write(m_srcPort >> 8);
				bout.write(m_srcPort);
				bout.write(bytes);
				byte[][] ret = new byte[1][];
				ret[0] = bout.toByteArray();
				return ret;
			}else{
				// Parts carry 128 data bytes each; for example 300 bytes gives 300/128 = 2 plus 1
				// for the remainder, so 3 parts of 128, 128 and 44 bytes.
				int total = bytes.length / 128;
				if(bytes.length % 128 != 0) total ++;
				byte[][] ret = new byte[total][];
				int k = 0;
				int c = 0;
				byte ref = getReferenceNumber();
				while(c < bytes.length){
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					// Header length 11 covers the 6-byte port element plus the 5-byte
					// concatenation element that follows, so a full part is 12 + 128 = 140 bytes.
					bout.write(0x0B);
					bout.write(0x05);
					bout.write(0x04);
					bout.write(m_destPort >> 8);
					bout.write(m_destPort);
					bout.write(m_srcPort >> 8);
					bout.write(m_srcPort);
					// Concatenation element: identifier 0, length 3, then the shared reference,
					// the part count and the 1-based part number.
					bout.write(0);
					bout.write(3);
					bout.write(ref);
					bout.write(total);
					bout.write(k + 1);
					bout.write(bytes,k * 128,128 < bytes.length - k*128 ? 128 : bytes.length - k*128);
					ret[k] = bout.toByteArray();
					c += (128 < bytes.length - k * 128) ? 128 : (bytes.length - k * 128) ;
					k++;
				}
				return ret;
			}
		}catch(Exception e){
			// A write failure is printed and yields null, so callers must check for null; an
			// exception from getUserData is thrown before the try and propagates.
			e.printStackTrace();
			return null;
		}
	}

}
