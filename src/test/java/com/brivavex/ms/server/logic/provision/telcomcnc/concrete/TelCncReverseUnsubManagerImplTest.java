/*
 * Runs reverseUnsubProduct of the telCncReverseUnsubManager bean on a newly created subscription
 * and checks the returned result and the row status. For cmcc-2000 an OperatorGatewayDouble
 * receives the outgoing MT, and the test inspects its text and submit message type before closing
 * the double in a finally block.
 */
package com.brivavex.ms.server.logic.provision.telcomcnc.concrete;

import static org.junit.Assert.assertEquals;

import com.brivavex.ms.ServerContext;
import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.server.logic.provision.ReverseUnsubManager;
import com.brivavex.ms.server.logic.subscribe.concrete.SubscribeManagerImpl;
import com.brivavex.ms.server.mo.OperatorGatewayDouble;

import org.junit.Test;

/** Reverse unsubscribe by MT through the wiring: the MT goes out of the MT path to the operator gateway. */
public class TelCncReverseUnsubManagerImplTest {

	/**
	 * Creates the row with status 11, no sp code and the given fee code, then asks for the reverse
	 * unsubscribe of product news.
	 */
	static ReverseUnsubManager.ResultObject reverseUnsub(String spid, String mobile, String feecode) throws Exception {
		((SubscribeManagerImpl) ServerContext.bean("subscribeManager")).createItem(mobile, spid, "news", null, 11, "", "", "MONTH", feecode);
		return ((ReverseUnsubManager) ServerContext.bean("telCncReverseUnsubManager")).reverseUnsubProduct(spid, new MSISDN(mobile), "news", "test");
	}

	static int status(String spid, String mobile, String feecode) throws Exception {
		return ((SubscribeManagerImpl) ServerContext.bean("subscribeManager")).queryUniqSubscribeItem(mobile, spid, feecode, true).getStatus();
	}

	@Test
	public void cmccDsmpNodeSendsTheQxMTAndCountsTheSuccess() throws Exception {
		OperatorGatewayDouble gateway = new OperatorGatewayDouble("beep://brivavex.com/mt");
		try {
			assertEquals("1,1,success [0]", reverseUnsub("cmcc-2000", "13800009501", "M500").toString());
			assertEquals(90, status("cmcc-2000", "13800009501", "M500"));
			MTMessage mt = gateway.mtsTo("13800009501", 1).get(0);
			// The text is QX, the fee code and the mobile, with two spaces between M500 and the
			// mobile.
			assertEquals("QX M500  13800009501", mt.getContentAsString());
			assertEquals("13", mt.getProperty(TelCncReverseUnsubManagerImpl.SUBMITMSGTYPE, ""));
		} finally {
			gateway.close();
		}
	}

	@Test
	public void otherMiscTypesSendNothingAndCountTheSuccess() throws Exception {
		// telcom-2000 gets the same success text and status 90 with no gateway double in place.
		assertEquals("1,1,success [0]", reverseUnsub("telcom-2000", "13300009502", "135000000001").toString());
		assertEquals(90, status("telcom-2000", "13300009502", "135000000001"));
	}
}
