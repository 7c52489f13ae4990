package com.brivavex.ms.server.mo.outer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.brivavex.ms.ServerContext;
import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.lamp.message.MessageFactory;
import com.brivavex.ms.lamp.message.SEND_MO_TO_INNER_GATEWAY_REQ;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.message.sms.SmSMOMessage;
import com.brivavex.ms.server.mo.MessageArrivedListener;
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
		return new SmSMOMessage("2000", "106620003", new MSISDN(mobile), "", "L1", 0, "YX".getBytes("GBK"));
	}

	/** the MO of this mobile from the product queue, skipping others */
	static MOMessage queued(String product, String mobile) throws Exception {
		MessageArrivedListener server = (MessageArrivedListener) ServerContext.bean("server_mo_core_gateway_server");
		for (MOMessage mo; (mo = server.getMOMessage(product, 5000, "127.0.0.1")) != null;) {
			if (mo.getFromMobile().getUserMobile().equals(mobile)) return mo;
		}
		return null;
	}

	@Test
	public void pulledAndPushedMOsReachTheirProductQueue() throws Exception {
		LampAbstractReceiver receiver = (LampAbstractReceiver) ServerContext.bean("lamp_receiver_cmcc");
		LampGatewayDouble gateway = new LampGatewayDouble();
		try {
			receiver.m_thread.interrupt(); // out of the back-off it took while no gateway listened
			gateway.mos.add(operatorMO("13800000051"));
			MOMessage mo = queued("game", "13800000051");
			assertNotNull(mo);
			assertEquals("cmcc-2000", mo.getSpId());
			assertEquals("3", mo.getToicp());

			Connection conn = gateway.askers.poll(5, TimeUnit.SECONDS);
			conn.writeMessage(new SEND_MO_TO_INNER_GATEWAY_REQ(MessageFactory.nextSequnceNum(), operatorMO("13800000052")));
			assertEquals("game", queued("game", "13800000052").getProduct());
		} finally {
			gateway.destroy();
		}
	}
}
