package com.brivavex.ms.client.truncation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivavex.ms.ServerContext;
import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.client.mt.concrete.BeepMTTransport;
import com.brivavex.ms.exception.TruncationException;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.sms.mt.MTTextMessage;
import com.brivavex.ms.server.logic.truncation.TruncationRule;
import com.brivavex.ms.server.mo.OperatorGatewayDouble;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A truncation rule added through the server's truncation port makes the matching MTs of its MT
 * port arrive at the rule's client: a copy (the operator gateway gets it too) or withheld (only
 * the client), and nothing once the rule is removed.
 */
public class BeepTruncationTransportTest {

	static OperatorGatewayDouble gateway;

	@BeforeClass
	public static void startGateway() throws Exception {
		gateway = new OperatorGatewayDouble("beep://brivavex.com/mt");
	}

	@AfterClass
	public static void stopGateway() throws Exception {
		gateway.close();
	}

	private static void send(String mobile) throws Exception {
		BeepMTTransport t = new BeepMTTransport();
		t.setHost("127.0.0.1");
		t.setPort(ServerContext.port("mt.beep.port"));
		try {
			t.send(new MTTextMessage("cmcc-2000", "", "news", "FREE", null, new MSISDN(mobile), new MSISDN(mobile), "TRUNC " + mobile));
		} finally {
			t.close();
		}
	}

	/** whether the operator gateway got an MT for this mobile within waits * 20 ms */
	private static boolean delivered(String mobile, int waits) throws Exception {
		for (int i = 0; i <= waits; i++) {
			synchronized (gateway.mts) {
				for (MTMessage m : gateway.mts) {
					if (m.getToMobile().getUserMobile().equals(mobile)) return true;
				}
			}
			Thread.sleep(20);
		}
		return false;
	}

	@Test
	public void cloneCopiesCompleteWithholdsAndRemoveStops() throws Exception {
		BeepTruncationTransport t = new BeepTruncationTransport();
		t.setHost("127.0.0.1");
		t.setPort(ServerContext.port("truncation.beep.port"));
		t.setProfileUri("beep://brivavex.com/truncation");
		try {
			t.addTruncationRule(TruncationRule.parseRule("id:r,model:false,truc.contentAsString:TRUNC.*"));
			send("13800000051");
			MTMessage m = t.receiveMTMessage(5000);
			assertEquals("TRUNC 13800000051", m.getContentAsString());
			assertEquals("false", m.getProperty("truncation"));
			assertTrue(delivered("13800000051", 250));

			t.addTruncationRule(TruncationRule.parseRule("id:r,model:true,truc.contentAsString:TRUNC.*"));
			try {
				send("13800000052");
				fail();
			} catch (TruncationException e) {
				// withheld: the sender learns it from the server
			}
			m = t.receiveMTMessage(5000);
			assertEquals("TRUNC 13800000052", m.getContentAsString());
			assertEquals("true", m.getProperty("truncation"));

			t.removeTruncationRule("r");
			assertEquals(0, t.getAllRules().length);
			send("13800000053");
			assertTrue(delivered("13800000053", 250));
			assertNull(t.receiveMTMessage(200));
			assertFalse(delivered("13800000052", 0));
		} finally {
			t.close();
		}
	}
}
