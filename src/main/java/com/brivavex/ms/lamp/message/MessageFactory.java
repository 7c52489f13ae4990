/*
 * Acts as the single shared codec for this message family. newMessage checks a frame's length
 * prefix, reads its 4-byte type and 4-byte sequence number, and dispatches the remaining bytes to
 * the matching message constructor. Construction errors are rethrown as
 * MessageFormatErrorException. Static state holds the singleton and a wrapping sequence counter
 * shared by every caller. objectToByteArray and byteArrayToObject convert objects to and from Java
 * serialization bytes, and reading restricts which classes may be deserialized.
 */
package com.brivavex.ms.lamp.message;

import com.brivavex.tools.transport.AbstractMessageFactory;
import com.brivavex.tools.transport.ConnectionException;
import com.brivavex.tools.transport.Message;
import com.brivavex.tools.transport.MessageFormatErrorException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MessageFactory extends AbstractMessageFactory {

	/**
	 * Shared across all threads. It is only read or changed inside the class-locked
	 * nextSequnceNum.
	 */
	private static long sequnceNum = 0;
	
	/**
	 * Increments, then wraps to 1 on reaching Integer.MAX_VALUE, so results run from 1 to
	 * 2147483646 and never 0. For example, after 2147483646 the counter hits 2147483647 and
	 * returns 1 instead.
	 */
	public synchronized static long nextSequnceNum(){
		sequnceNum++;
		if(sequnceNum >= Integer.MAX_VALUE){
			sequnceNum = 1;
		}
		return sequnceNum;
	}
	
	/**
	 * volatile lets the unlocked first check in getInstance see a fully constructed instance
	 * published by another thread.
	 */
	protected static volatile MessageFactory self;
	
	public static MessageFactory getInstance(){
		if(self!=null) return self;
		synchronized(MessageFactory.class){
			// Second check under the lock, so two threads racing past the first check still create
			// only one instance.
			if(self!=null)return self;
			else{
				self = new MessageFactory();
				return self;
			}		
		}
	}
	/**
	 * size must be the whole frame, including the length prefix, and it must equal the length
	 * encoded in that prefix, or the frame is rejected before any body parsing.
	 */
	public Message newMessage(byte[] messageContent, int offset, int size) throws MessageFormatErrorException,ConnectionException{
		int len = (int)byteArrayToNumber(messageContent,offset,getNumOfByteForMessageLength());
		if(len != size)
			throw new MessageFormatErrorException("message length not match");
		// end is fixed before offset moves past the header. end - offset therefore becomes the
		// body size, which is size minus prefix, type and sequence bytes.
		int end = offset + size;
		offset += getNumOfByteForMessageLength();
		
		long type = byteArrayToNumber(messageContent,offset,4);
		offset += 4;

		long sn  = byteArrayToNumber(messageContent,offset,4);
		offset += 4;
		
		try{
		// Each pair of branches tests one request type and the response type it is paired with.
		// Any exception raised by a constructor is wrapped with the message class name, the
		// exception class and its text.
		if (type == 1L) {
			try {
				return new GET_MO_FROM_INNER_GATEWAY_REQ(sn,messageContent,offset, end - offset);
			} catch (Exception e) {
				throw new MessageFormatErrorException(
						"construct GET_MO_FROM_INNER_GATEWAY_REQ error:"+ e.getClass() + ":" + e.getMessage());
			}
		} else if (type == 2147483649L) {
			try {
				return new GET_MO_FROM_INNER_GATEWAY_RESP(sn,messageContent,offset, end-offset);
			} catch (Exception e) {
				throw new MessageFormatErrorException(
						"construct GET_MO_FROM_INNER_GATEWAY_RESP error:"+ e.getClass() + ":" + e.getMessage());
			}
		}
		if (type == 2L) {
			try {
				return new QUERY_MO_FROM_INNER_GATEWAY_REQ(sn,messageContent,offset, end - offset);
			} catch (Exception e) {
				throw new MessageFormatErrorException(
						"construct QUERY_MO_FROM_INNER_GATEWAY_REQ error:"+ e.getClass() + ":" + e.getMessage());
			}
		} else if (type == 2147483650L) {
			try {
				return new QUERY_MO_FROM_INNER_GATEWAY_RESP(sn,messageContent,offset, end-offset);
			} catch (Exception e) {
				throw new MessageFormatErrorException(
						"construct QUERY_MO_FROM_INNER_GATEWAY_RESP error:"+ e.getClass() + ":" + e.getMessage());
			}
		}
		if (type == 3L) {
			try {
				return new SEND_MO_TO_INNER_GATEWAY_REQ(sn,messageContent,offset, end - offset);
			} catch (Exception e) {
				throw new MessageFormatErrorException(
						"construct SEND_MO_TO_INNER_GATEWAY_REQ error:"+ e.getClass() + ":" + e.getMessage());
			}
		} else if (type == 2147483651L) {
			try {
				return new SEND_MO_TO_INNER_GATEWAY_RESP(sn,messageContent,offset, end-offset);
			} catch (Exception e) {
				throw new MessageFormatErrorException(
						"construct SEND_MO_TO_INNER_GATEWAY_RESP error:"+ e.getClass() + ":" + e.getMessage());
			}
		}
		if (type == 4L) {
			try {
				return new SEND_MT_TO_INNER_GATEWAY_REQ(sn,messageContent,offset, end - offset);
			} catch (Exception e) {
				throw new MessageFormatErrorException(
						"construct SEND_MT_TO_INNER_GATEWAY_REQ error:"+ e.getClass() + ":" + e.getMessage());
			}
		} else if (type == 2147483652L) {
			try {
				return new SEND_MT_TO_INNER_GATEWAY_RESP(sn,messageContent,offset, end-offset);
			} catch (Exception e) {
				throw new MessageFormatErrorException(
						"construct SEND_MT_TO_INNER_GATEWAY_RESP error:"+ e.getClass() + ":" + e.getMessage());
			}
		}
		if (type == 5L) {
			try {
				return new GET_MSG_FROM_GATEWAY_REQ(sn,messageContent,offset, end - offset);
			} catch (Exception e) {
				throw new MessageFormatErrorException(
						"construct GET_MSG_FROM_GATEWAY_REQ error:"+ e.getClass() + ":" + e.getMessage());
			}
		} else if (type == 2147483653L) {
			try {
				return new GET_MSG_FROM_GATEWAY_RESP(sn,messageContent,offset, end-offset);
			} catch (Exception e) {
				throw new MessageFormatErrorException(
						"construct GET_MSG_FROM_GATEWAY_RESP error:"+ e.getClass() + ":" + e.getMessage());
			}
		}
		
		if(type == 6L){
			try{
				return new GET_MO_FROM_OUT_GATEWAY_REQ(sn, messageContent, offset, end - offset);
			} catch (Exception e) {
				throw new MessageFormatErrorException("construct GET_MO_FROM_OUT_GATEWAY_REQ error:" + e.getClass() + ":" + e.getMessage());
			}
		}else if(type == 2147483654L){
			try{
				return new GET_MO_FROM_OUT_GATEWAY_RESP(sn, messageContent, offset, end - offset);
			} catch (Exception e){
				throw new MessageFormatErrorException("construct GET_MO_FROM_OUT_GATEWAY_RESP error:" + e.getClass() + ":" + e.getMessage());
			}
		}
		
		if(type == 7L){
			try{
				return new SEND_MT_TO_OUT_GATEWAY_REQ(sn, messageContent, offset, end - offset);
			} catch (Exception e) {
				throw new MessageFormatErrorException("construct SEND_MT_TO_OUT_GATEWAY_REQ error:" + e.getClass() + ":" + e.getMessage());
			}
		}else if(type == 2147483655L){
			try{
				return new SEND_MT_TO_OUT_GATEWAY_RESP(sn, messageContent, offset, end - offset);
			}catch (Exception e) {
				throw new MessageFormatErrorException("construct SEND_MT_TO_OUT_GATEWAY_RESP error:" + e.getClass() + ":" + e.getMessage());
			}
		}
		
		if (type == 32L) {
			try {
				return new ACTIVE_TEST_REQ(sn,messageContent, offset, end - offset);
			} catch (Exception e) {
				throw new MessageFormatErrorException(
						"construct ACTIVE_TEST_REQ error:"+ e.getClass() + ":" + e.getMessage());
			}
		} else if (type == 2147483680L) {
			try {
				return new ACTIVE_TEST_RESP(sn,messageContent, offset, end - offset);
			} catch (Exception e) {
				throw new MessageFormatErrorException(
						"construct ACTIVE_TEST_RESP error:"+ e.getClass() + ":" + e.getMessage());
			}
		}else {
			// Any type not matched by the branches above is rejected here.
			throw new MessageFormatErrorException("unknown message type ["+ type + "]");
		}
		}catch(IndexOutOfBoundsException e){
			throw new ConnectionException("parse message error",e);
		}
	}
	
	/**
	 * A null object becomes an empty array. byteArrayToObject maps a zero length back to null, so
	 * null round-trips.
	 */
	public byte[] objectToByteArray(Object obj) throws Exception{
		if(obj == null){
			return new byte[0];
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(out);
		oos.writeObject(obj);
		// Closing flushes the stream's buffered data into out. Without it, toByteArray could
		// return a truncated stream.
		oos.close();
		return out.toByteArray();
	}
	
	public Object byteArrayToObject(byte[] content,int offset,int len) throws Exception{
		// A zero length yields null, matching objectToByteArray's encoding of null.
		if(len == 0){
			return null;
		}
		ByteArrayInputStream input = new ByteArrayInputStream(content,offset,len);
		ObjectInputStream o = new ObjectInputStream(input);
		// The filter accepts only classes in java packages or com.brivavex packages, including
		// their subpackages, and rejects all others. It must be set before readObject, which is
		// where it is applied.
		o.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.**;com.brivavex.**;!*"));
		Object obj =  o.readObject();
		o.close();
		return obj;
	}
}
