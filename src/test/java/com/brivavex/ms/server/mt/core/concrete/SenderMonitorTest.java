/*
 * Checks the alert the gateway server sends to admins when a sender is reported down. It starts an
 * OperatorGatewayDouble and builds a status map where sender_cmcc's last status is a new
 * MTSenderStatus. It reports sender_unicom with status 16 and expects an alert MT to 13800000000
 * under product wangmeng whose content names sender_unicom.
 */
package com.brivavex.ms.server.mt.core.concrete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivavex.ms.ServerContext;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.server.mo.OperatorGatewayDouble;
import com.brivavex.ms.server.mt.core.concrete.DefaultMTGatewayServer.MTSenderStatus;

import java.util.HashMap;
import java.util.LinkedList;

import org.junit.Test;

/**
 * The sender monitor's alert goes to the admin mobiles through the MT path, by a sender whose
 * last status is sound.
 */
public class SenderMonitorTest {

	@Test
	public void anAlertReachesTheAdminThroughASoundSender() throws Exception {
		OperatorGatewayDouble gateway = new OperatorGatewayDouble("beep://brivavex.com/mt");
		try {
			DefaultMTGatewayServer server = (DefaultMTGatewayServer) ServerContext.bean("server_mt_core_gateway_server");
			HashMap<String, LinkedList<MTSenderStatus>> statuses = new HashMap<String, LinkedList<MTSenderStatus>>();
			statuses.put("sender_cmcc", new LinkedList<MTSenderStatus>());
			// A new MTSenderStatus is the sound last status of sender_cmcc, so the alert can go
			// out through that sender.
			statuses.get("sender_cmcc").add(new MTSenderStatus());
			MTSenderStatus down = new MTSenderStatus();
			down.status = 16;
			server.sendNotifyToAdmin("sender_unicom", down, statuses);
			MTMessage alert = gateway.mtsTo("13800000000", 1).get(0);
			assertEquals("wangmeng", alert.getProduct());
			assertTrue(alert.getContentAsString(), alert.getContentAsString().contains("sender_unicom"));
		} finally {
			// The double is closed even when an assertion fails.
			gateway.close();
		}
	}
}
