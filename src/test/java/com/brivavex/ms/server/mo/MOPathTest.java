package com.brivavex.ms.server.mo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivavex.ms.ServerContext;
import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.client.mo.concrete.BeepMOTransport;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.message.sms.SmSMOMessage;
import com.brivavex.ms.server.mo.core.concrete.DefaultReceiverManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * MOs pulled from the operator gateway by receiver_cmcc come out of the server's MO BEEP port
 * stamped; a send_mo to that port is queued too.
 */
public class MOPathTest {

	static MOMessage operatorMO(String spCode, String mobile, String content) throws Exception {
		return new SmSMOMessage("2000", spCode, new MSISDN(mobile), "", "L1", 0, content.getBytes("GBK"));
	}

	static BeepMOTransport client() throws Exception {
		BeepMOTransport t = new BeepMOTransport();
		t.setHost("127.0.0.1");
		t.setPort(ServerContext.port("mo.beep.port"));
		t.setProfileUri("beep://mo-gateway.example/mo");
		return t;
	}

	/** the next n MOs of a mobile in a queue (others' MOs are skipped), fewer when the queue stays empty for timeout ms */
	static List<MOMessage> take(BeepMOTransport client, String queue, String mobile, int n, long timeout) throws Exception {
		List<MOMessage> mos = new ArrayList<MOMessage>();
		for (MOMessage m; mos.size() < n && (m = client.receive(queue, timeout)) != null;) {
			if (m.getFromMobile().getUserMobile().equals(mobile)) mos.add(m);
		}
		return mos;
	}

	/** The MO of this mobile and content in the server's product queue (other MOs are dropped), or null. */
	public static MOMessage queued(String product, String mobile, String content) throws Exception {
		MessageArrivedListener server = (MessageArrivedListener) ServerContext.bean("server_mo_core_gateway_server");
		for (MOMessage m; (m = server.getMOMessage(product, 5000, "127.0.0.1")) != null;) {
			if (m.getFromMobile().getUserMobile().equals(mobile) && m.getContentAsString().equals(content)) return m;
		}
		return null;
	}

	static int count(DefaultReceiverManager rm, int outcome) {
		int[] counts = rm.getStatTable().get("cmcc");
		return counts == null ? 0 : counts[outcome];
	}

	@Test
	public void operatorMOsArriveStampedInTheirQueues() throws Exception {
		DefaultReceiverManager rm = (DefaultReceiverManager) ServerContext.bean("receiverManager");
		OperatorGatewayDouble gateway = new OperatorGatewayDouble("beep://test/mt");
		BeepMOTransport client = client();
		int dropped = count(rm, 1);
		try {
			gateway.mos.add(operatorMO("12345", "13800000011", "XW"));
			gateway.mos.add(operatorMO("106620001", "13800000011", "XW"));

			MOMessage mo = take(client, "news", "13800000011", 1, 8000).get(0);
			assertEquals("cmcc-2000", mo.getSpId());
			assertEquals("10662000", mo.getSpCode());
			assertEquals("1", mo.getToicp());
			assertEquals("SP_WEB_001", mo.getChannel());
			assertEquals("I200", mo.getFeeCode());
			assertEquals(dropped + 1, count(rm, 1));

			client.send(new SmSMOMessage("cmcc-2000", "10662000", "2", new MSISDN("13800000011"), "YX"));
			mo = take(client, "game", "13800000011", 1, 2000).get(0);
			assertEquals("game", mo.getProduct());
			assertTrue(mo.isSimulate());
		} finally {
			client.close();
			gateway.close();
		}
	}
}
