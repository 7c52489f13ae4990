/*
 * Connects a LampMOTransport to the server's mo.lamp.port through a DefaultConnectionSelector and
 * sends one SMS MO over it. It then checks that the queue info for product game counts at least
 * one MO. Finally it receives from game until the MO of its own mobile appears, and checks that it
 * is marked simulated and keeps toicp "4".
 */
package com.brivavex.ms.server.mo.inner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivavex.ms.ServerContext;
import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.client.mo.concrete.LampMOTransport;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.message.sms.SmSMOMessage;
import com.brivavex.tools.transport.DefaultConnectionSelector;

import org.junit.Test;

/**
 * A service program's LampMOTransport on the server's MO LAMP port: send_mo is queued, the query
 * counts it and get_mo hands it out.
 */
public class LampMOGatewayTest {

	@Test
	public void anMOSentOverLampIsCountedAndHandedOut() throws Exception {
		LampMOTransport client = new LampMOTransport();
		DefaultConnectionSelector selector = new DefaultConnectionSelector("127.0.0.1", ServerContext.port("mo.lamp.port"), 1, 1);
		// The transport serves as the selector's connection-created handler as well as being given
		// the selector, so both links are set before the first send.
		selector.setConnectionCreatedHandler(client);
		client.setConnectionSelector(selector);
		try {
			client.send(new SmSMOMessage("cmcc-2000", "10662000", "4", new MSISDN("13800000081"), "YX"));
			// At least one rather than exactly one, because MOs of other tests can share the game
			// queue.
			assertTrue((Integer) client.queryQueuesInfo(new String[] { "game" }, 100).get("game") >= 1);
			MOMessage mo;
			// Each receive waits up to 2000 ms, and MOs of other mobiles left in the queue are
			// skipped until this test's mobile appears.
			do {
				mo = client.receive("game", 2000);
			} while (!mo.getFromMobile().getUserMobile().equals("13800000081"));
			assertTrue(mo.isSimulate());
			assertEquals("4", mo.getToicp());
		} finally {
			client.close();
		}
	}
}
