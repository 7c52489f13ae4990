/*
 * Round-trips one instance of each LAMP message type through encode and MessageFactory.newMessage.
 * It then checks that a frame one byte short, a frame with an unknown type byte, or a frame whose
 * body holds a class outside the allowed packages is refused with MessageFormatErrorException.
 * Each row of cases holds a message, the value expected from the decoded copy, and an extractor
 * that reads that value. The loop compares class, sequence number and re-encoded bytes for every
 * row, and the extracted value where an extractor is given.
 */
package com.brivavex.ms.lamp.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.message.sms.mt.MTTextMessage;
import com.brivavex.tools.transport.Message;
import com.brivavex.tools.transport.MessageFormatErrorException;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.function.Function;

import org.junit.Test;

public class MessageFactoryTest {

	MessageFactory mf = MessageFactory.getInstance();

	/**
	 * The buffer holds exactly getLength bytes. A writer that writes more would overflow it, and
	 * one that reports fewer bytes fails the assert. Either way, a length that disagrees with the
	 * body is caught here.
	 */
	byte[] encode(Message m) {
		ByteBuffer buffer = ByteBuffer.allocate(m.getLength());
		assertEquals(m.getLength(), m.writeTo(buffer));
		return buffer.array();
	}

	@Test
	public void everyMessageSurvivesEncodeAndDecode() throws Exception {
		MOMessage mo = new MOMessage("cmcc", "12", new MSISDN("13800000001"), "UNKNOWN_UNKNOWN_UNKNOWN", null, "link", false,
				MOMessage.CONTENT_TYPE_TEXT, "GBK", "你好".getBytes(), "node", "1000", "fee");
		MTTextMessage mt = new MTTextMessage("cmcc", "", "product", "FREE", "UNKNOWN_UNKNOWN_UNKNOWN",
				new MSISDN("13800000002"), new MSISDN("13800000002"), "内容");
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		map.put("queue-a", 3);
		Exception ex = new Exception("refused");
		// Exception does not compare by value, so rows carrying an exception compare its message
		// instead. null maps to null for rows with no exception.
		Function<Exception, String> text = e -> e == null ? null : e.getMessage();

		// Row layout is {message, expected value, extractor}. The two ACTIVE_TEST rows have no
		// extractor and are checked only by class, sequence number and bytes. Sequence numbers 1
		// to 16 are distinct, so a decoder that swaps them is caught.
		Object[][] cases = {
			{ new ACTIVE_TEST_REQ(1), null, null },
			{ new ACTIVE_TEST_RESP(2), null, null },
			{ new GET_MO_FROM_INNER_GATEWAY_REQ(3, "队列-1", 7000L), "队列-1/7000",
				(Function<GET_MO_FROM_INNER_GATEWAY_REQ, Object>) m -> m.getProductQueueId() + "/" + m.getTimeOut() },
			{ new GET_MO_FROM_INNER_GATEWAY_RESP(4, mo), mo, (Function<GET_MO_FROM_INNER_GATEWAY_RESP, Object>) m -> m.getMOMessage() },
			{ new QUERY_MO_FROM_INNER_GATEWAY_REQ(5, new String[] { "a", "b" }, 9L), "[a, b]/9",
				(Function<QUERY_MO_FROM_INNER_GATEWAY_REQ, Object>) m -> java.util.Arrays.toString(m.getProductQueueIds()) + "/" + m.getTimeOut() },
			{ new QUERY_MO_FROM_INNER_GATEWAY_RESP(6, map), map, (Function<QUERY_MO_FROM_INNER_GATEWAY_RESP, Object>) m -> m.getMap() },
			{ new SEND_MO_TO_INNER_GATEWAY_REQ(7, mo), mo, (Function<SEND_MO_TO_INNER_GATEWAY_REQ, Object>) m -> m.getMOMessage() },
			{ new SEND_MO_TO_INNER_GATEWAY_RESP(8, ex), "refused", (Function<SEND_MO_TO_INNER_GATEWAY_RESP, Object>) m -> text.apply(m.getException()) },
			{ new SEND_MT_TO_INNER_GATEWAY_REQ(9, mt), mt, (Function<SEND_MT_TO_INNER_GATEWAY_REQ, Object>) m -> m.getMTMessage() },
			{ new SEND_MT_TO_INNER_GATEWAY_RESP(10, null), null, (Function<SEND_MT_TO_INNER_GATEWAY_RESP, Object>) m -> m.getException() },
			{ new GET_MSG_FROM_GATEWAY_REQ(11, 123456789012L), 123456789012L, (Function<GET_MSG_FROM_GATEWAY_REQ, Object>) m -> m.getTimeOut() },
			{ new GET_MSG_FROM_GATEWAY_RESP(12, "stat"), "stat", (Function<GET_MSG_FROM_GATEWAY_RESP, Object>) m -> m.getMessage() },
			{ new GET_MO_FROM_OUT_GATEWAY_REQ(13, 10000L), 10000L, (Function<GET_MO_FROM_OUT_GATEWAY_REQ, Object>) m -> m.getTimeOut() },
			{ new GET_MO_FROM_OUT_GATEWAY_RESP(14, null), null, (Function<GET_MO_FROM_OUT_GATEWAY_RESP, Object>) m -> m.getMOMessage() },
			{ new SEND_MT_TO_OUT_GATEWAY_REQ(15, mt), mt, (Function<SEND_MT_TO_OUT_GATEWAY_REQ, Object>) m -> m.getMTMessage() },
			{ new SEND_MT_TO_OUT_GATEWAY_RESP(16, ex), "refused", (Function<SEND_MT_TO_OUT_GATEWAY_RESP, Object>) m -> text.apply(m.getException()) },
		};
		for (Object[] c : cases) {
			Message sent = (Message) c[0];
			byte[] frame = encode(sent);
			// The factory is given the whole frame and chooses the class from the frame's
			// contents.
			Message got = mf.newMessage(frame, 0, frame.length);
			assertEquals(sent.getClass(), got.getClass());
			assertEquals(sent.getSequnceNum(), got.getSequnceNum());
			// Re-encoding the decoded message must give the same bytes. The type description names
			// the failing row.
			assertArrayEquals(sent.getTypeDescription(), frame, encode(got));
			if (c[2] != null) {
				@SuppressWarnings("unchecked")
				Function<Message, Object> field = (Function<Message, Object>) c[2];
				// For the mo and mt rows, this relies on the decoded copy being equal to the
				// original by its equals.
				assertEquals(sent.getTypeDescription(), c[1], field.apply(got));
			}
		}
	}

	@Test
	public void badFramesAreRefused() throws Exception {
		byte[] frame = encode(new GET_MSG_FROM_GATEWAY_REQ(1, 5L));
		try {
			// One byte short of the length the frame was written with.
			mf.newMessage(frame, 0, frame.length - 1);
			fail("wrong length accepted");
		} catch (MessageFormatErrorException e) {
		}
		// Overwrites the byte at offset 7 with a value no message type uses, after restoring the
		// full length.
		frame[7] = 99;
		try {
			mf.newMessage(frame, 0, frame.length);
			fail("unknown type accepted");
		} catch (MessageFormatErrorException e) {
		}
		// a body may hold only java.* and com.brivavex.* classes
		frame = encode(new GET_MSG_FROM_GATEWAY_RESP(2, new org.springframework.util.LinkedMultiValueMap<String, String>()));
		// The body holds a Spring class, so decoding must be refused even though encoding
		// succeeded.
		try {
			mf.newMessage(frame, 0, frame.length);
			fail("body of another package accepted");
		} catch (MessageFormatErrorException e) {
		}
	}
}
