/*
 * Checks the stampService bean of the running server context against the shipped rule files. Each
 * case builds an SMS MO through the stamp helper, which asserts that stamping reports success. It
 * then reads the product and channel the service wrote onto the message. Matching MOs are paired
 * with MOs that fall back to the unknown values.
 */
package com.brivavex.ms.server.logic.stamp.concrete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivavex.ms.ServerContext;
import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.message.sms.SmSMOMessage;
import com.brivavex.ms.server.mo.core.StampService;

import org.junit.Test;

/**
 * Stamping an MO with the shipped product and channel stamps (WEB-INF/conf), through the context's
 * stampService.
 */
public class DefaultStampServiceImplTest {

	private static MOMessage stamp(String spid, String toicp, String mobile, String content) throws Exception {
		// The second constructor argument is an empty string. The mobile is wrapped in MSISDN and
		// the content is passed as given.
		MOMessage mo = new SmSMOMessage(spid, "", toicp, new MSISDN(mobile), content);
		// The service returns true even for MOs that match no rule, as the second test shows. So a
		// false here is a failure of the service itself, not an unmatched MO.
		assertTrue(((StampService) ServerContext.bean("stampService")).stamp(mo));
		return mo;
	}

	@Test
	public void stampsProductAndChannelFromTheShippedRules() throws Exception {
		// The padded, lower-case content is expected to match the shipped news rule all the same.
		MOMessage mo = stamp("cmcc-2000", "1066200001", "13800001234", " xw news ");
		assertEquals("news", mo.getProduct());
		assertEquals("SP_WEB_001", mo.getChannel());

		mo = stamp("cmcc-2000", "10662000", "13900001234", "yx1");
		assertEquals("game", mo.getProduct());

		// The upper-case XW under another spid also maps to news, but with that spid's own
		// channel.
		mo = stamp("unicom-9000", "10659000", "13000001234", "XW");
		assertEquals("news", mo.getProduct());
		assertEquals("SP_WEB_002", mo.getChannel());
	}

	@Test
	public void anUnmatchedMOGetsTheUnknownValues() throws Exception {
		// no product rule matches; the channel rule (any content) still stamps
		MOMessage mo = stamp("cmcc-2000", "10669999", "13800001234", "hello");
		assertEquals("UNKNOWN_PRODUCT", mo.getProduct());
		assertEquals("SP_WEB_001", mo.getChannel());

		// a spid with no rules at all
		mo = stamp("nobody-1", "10662000", "13800001234", "XW");
		assertEquals("UNKNOWN_PRODUCT", mo.getProduct());
		// With no rules for the spid, the channel falls back to the joined UNKNOWN value, which
		// differs from the product placeholder.
		assertEquals("UNKNOWN_UNKNOWN_UNKNOWN", mo.getChannel());
	}
}
