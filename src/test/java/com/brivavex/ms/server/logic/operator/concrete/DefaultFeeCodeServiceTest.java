/*
 * Builds SMS MOs for a node, service number and content, with or without their own fee code. Each
 * MO is stamped through the server context's feeCodeService, and the test checks the return value
 * and the fee code, price and fee type left on the MO. The cases cover a trigger match, no match,
 * the MO's own code winning over a match, and an unknown node.
 */
package com.brivavex.ms.server.logic.operator.concrete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivavex.ms.ServerContext;
import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.message.sms.SmSMOMessage;
import com.brivavex.ms.server.mo.core.FeeCodeService;

import org.junit.Test;

/**
 * Fee-code stamping with the shipped operator-node.xml (cmcc_all: F0, I200 (XW*, YX*), M500 (DY,
 * unsub TD)), through the context's feeCodeService.
 */
public class DefaultFeeCodeServiceTest {

	/**
	 * Mobile and spid are fixed; only node, service number, content and own fee code vary.
	 */
	private static MOMessage mo(String node, String toicp, String content, String feecode) {
		MOMessage mo = new SmSMOMessage("cmcc-2000", "", toicp, new MSISDN("13800001234"), content);
		mo.setNode(node);
		mo.setFeeCode(feecode);
		return mo;
	}

	private static boolean stamp(MOMessage mo) throws Exception {
		// Looks the bean up on every call, so all tests stamp through the same context service.
		return ((FeeCodeService) ServerContext.bean("feeCodeService")).stampFeeCode(mo);
	}

	@Test
	public void aTriggerStampsItsFeeCode() throws Exception {
		// sub and unsub triggers both count
		for (String cmd : new String[] { "dy", "TD" }) {
			// The lowercase "dy" also matches DY, so matching ignores case.
			MOMessage mo = mo("cmcc_all", "10662000", cmd, null);
			assertTrue(stamp(mo));
			assertEquals("M500", mo.getFeeCode());
			assertEquals(500, mo.getFeePrice());
			assertEquals("MONTH", mo.getFeeType());
		}
	}

	@Test
	public void noMatchingTrigger() throws Exception {
		MOMessage mo = mo("cmcc_all", "10662000", "hello", null);
		// No trigger matches, yet stamping reports success and sets UNKNOWN_FEECODE at price 0 as
		// FREE.
		assertTrue(stamp(mo));
		assertEquals("UNKNOWN_FEECODE", mo.getFeeCode());
		assertEquals(0, mo.getFeePrice());
		assertEquals("FREE", mo.getFeeType());

		// the message's own code is kept and priced from the node
		mo = mo("cmcc_all", "10662000", "hello", "I200");
		assertTrue(stamp(mo));
		assertEquals("I200", mo.getFeeCode());
		assertEquals(200, mo.getFeePrice());
		assertEquals("ITEM", mo.getFeeType());
	}

	@Test
	public void aDifferentOwnCodeWinsOverTheMatchedOne() throws Exception {
		// DY matches M500, but the MO's own I200 is kept and priced from the node: 200, ITEM.
		MOMessage mo = mo("cmcc_all", "10662000", "DY", "I200");
		assertTrue(stamp(mo));
		assertEquals("I200", mo.getFeeCode());
		assertEquals(200, mo.getFeePrice());
		assertEquals("ITEM", mo.getFeeType());

		// not configured on the node: priced as the matched code
		mo = mo("cmcc_all", "10662000", "DY", "X9");
		// X9 is kept as the code but has no price on the node, so it takes M500's price and type:
		// 500, MONTH.
		assertTrue(stamp(mo));
		assertEquals("X9", mo.getFeeCode());
		assertEquals(500, mo.getFeePrice());
		assertEquals("MONTH", mo.getFeeType());
	}

	@Test
	public void anUnknownNodeIsNotStamped() throws Exception {
		MOMessage mo = mo("cmcc_xx", "10662000", "DY", null);
		// An unknown node returns false and leaves the fee code null.
		assertFalse(stamp(mo));
		assertEquals(null, mo.getFeeCode());
	}
}
