/*
 * Checks that the lamp_receiver_cmcc bean moves MOs from a LampGatewayDouble into the product
 * queues both ways. First an MO placed in the double's mos list is pulled by the receiver. Then an
 * MO is written as SEND_MO_TO_INNER_GATEWAY_REQ on the receiver's own connection to the double.
 * MOPathTest.queued finds each one in the game queue by mobile and content.
 */
package com.brivavex.ms.server.mo.outer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.brivavex.ms.ServerContext;
import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.lamp.message.MessageFactory;
import com.brivavex.ms.lamp.message.SEND_MO_TO_INNER_GATEWAY_REQ;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.message.sms.SmSMOMessage;
import com.brivavex.ms.server.mo.MOPathTest;
import com.brivavex.ms.server.mt.outer.LampGatewayDouble;
import com.brivavex.tools.transport.Connection;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * lamp_receiver_cmcc takes the operator gateway's MOs over LAMP, pulled and pushed, into the
 * product queues.
 */
public class LampAbstractReceiverTest {

	static MOMessage operatorMO(String mobile) throws Exception {
		// The content is "YX" encoded as GBK bytes, and each call builds a new MO for the given
		// mobile.
		return new SmSMOMessage("2000", "106620003", new MSISDN(mobile), "", "L1", 0, "YX".getBytes("GBK"));
	}

	@Test
	public void pulledAndPushedMOsReachTheirProductQueue() throws Exception {
		LampAbstractReceiver receiver = (LampAbstractReceiver) ServerContext.bean("lamp_receiver_cmcc");
		LampGatewayDouble gateway = new LampGatewayDouble();
		try {
			receiver.m_thread.interrupt(); // out of the back-off it took while no gateway listened
			gateway.mos.add(operatorMO("13800000051"));
			// The queued MO comes back with spid cmcc-2000 and toicp "3", values the raw operator
			// MO above did not carry.
			MOMessage mo = MOPathTest.queued("game", "13800000051", "YX");
			assertNotNull(mo);
			assertEquals("cmcc-2000", mo.getSpId());
			assertEquals("3", mo.getToicp());

			// Takes the receiver's connection from the double within five seconds and pushes the
			// second MO down it in the other direction.
			Connection conn = gateway.askers.poll(5, TimeUnit.SECONDS);
			conn.writeMessage(new SEND_MO_TO_INNER_GATEWAY_REQ(MessageFactory.nextSequnceNum(), operatorMO("13800000052")));
			assertEquals("game", MOPathTest.queued("game", "13800000052", "YX").getProduct());
		} finally {
			// destroy runs even when an assertion fails, so the double's port is freed for later
			// tests.
			gateway.destroy();
		}
	}
}
