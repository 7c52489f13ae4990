/*
 * Encodes and decodes a fixed-size request that carries a queue id and a timeout.
 * MessageFactory.newMessage parses the header and passes the body to the byte-array constructor.
 * writeTo emits the length prefix, type 1, the sequence number, a 36-byte zero-padded id and an
 * 8-byte timeout.
 */
package com.brivavex.ms.lamp.message;

import com.brivavex.tools.transport.RequestMessage;

import java.nio.ByteBuffer;

public class GET_MO_FROM_INNER_GATEWAY_REQ implements RequestMessage {

	static MessageFactory mf = MessageFactory.getInstance();
	long seqNum;
	
	String productQueueId;
	long timeOut;

	
	public GET_MO_FROM_INNER_GATEWAY_REQ(long seqNum , String productQueueId , long timeOut) {
		this.seqNum = seqNum;
		this.productQueueId = productQueueId;
		this.timeOut = timeOut;
	}
	
	public GET_MO_FROM_INNER_GATEWAY_REQ(long seqNum , byte[] content,int offset ,int size) throws Exception {
		
		this.seqNum = seqNum;
		
		// Reads exactly 36 bytes from offset. trim also removes the zero padding that writeTo
		// adds, because it strips every char at or below U+0020.
		productQueueId = new String(content , offset , 36).trim();//商品队列编码
		offset += 36;
		
		timeOut = mf.byteArrayToNumber(content, offset, 8);
		offset += 8;
		
	}

	public int getType() {
		return 1;
	}
	
	public String getTypeDescription(){
		return "GET_MO_FROM_INNER_GATEWAY_REQ";
	}

	public String getSequenceNumAsString() {
		
		return String.valueOf(seqNum);
	}

	public long getSequnceNum() {

		return seqNum;
	}
	private int packet_length = 0;

	/**
	 * The id field is always 36 bytes, so the size never varies and is cached after the first
	 * call. With a 4-byte length prefix the total is 4+4+4+36+8 = 56.
	 */
	public int getLength() {
		if(packet_length > 0) return packet_length;
		int len = mf.getNumOfByteForMessageLength() + 4 + 4;
		len += 36;
		len += 8;
		packet_length = len;
		
		return len;
	}

	public int writeTo(ByteBuffer buffer) {
		int messageLength = getLength();

		// Returns 0 and writes nothing when the buffer cannot hold the whole message.
		if (buffer.remaining() < messageLength)
			return 0;

		buffer.put(mf.numberToByteArray(messageLength, mf
				.getNumOfByteForMessageLength()));
		buffer.putInt(getType());
		// nextSequnceNum keeps sequence numbers below Integer.MAX_VALUE, so they fit this cast.
		buffer.putInt((int)seqNum);
		
		byte[] tmpBytes = null;
		tmpBytes = productQueueId.getBytes();
		
		// Ids longer than 36 bytes are cut to 36, and shorter ones are zero-padded, so the field
		// width stays fixed.
		if (tmpBytes.length >= 36) {
			buffer.put(tmpBytes,0,36);
		} else {
			buffer.put(tmpBytes);
			buffer.put(new byte[36 - tmpBytes.length]);
		}
		
		buffer.putLong(timeOut);
		
		return messageLength;
	}



	public String getProductQueueId() {
		return productQueueId;
	}

	public void setProductQueueId(String productQueueId) {
		this.productQueueId = productQueueId;
	}

	public long getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(long timeOut) {
		this.timeOut = timeOut;
	}



}
