/*
 * Two end-to-end checks against the running server's MT LAMP port, both built from the shared
 * helpers mt() and client(). The first starts a LampGatewayDouble and waits on its mts queue for
 * the sent message, checking the recipient, node and fee code it arrives with. The second sends to
 * a product that does not exist and expects the send itself to throw. It then reads the exception
 * statistics feed until the record for that mobile appears and checks the exception name stored on
 * it.
 */
package com.brivavex.ms.server.mt.inner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brivavex.ms.ServerContext;
import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.client.mt.concrete.LampMTTransport;
import com.brivavex.ms.client.stat.concrete.LampStatTransport;
import com.brivavex.ms.exception.ProductNotExistsException;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.sms.mt.MTTextMessage;
import com.brivavex.ms.server.mt.core.concrete.DefaultMTGatewayServer;
import com.brivavex.ms.server.mt.outer.LampGatewayDouble;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * MTs sent with LampMTTransport to the server's MT LAMP port: routed to node cmcc_lamp they reach
 * the operator gateway through sender_lamp; refused ones come back as their exception, and the
 * exception statistics serve them over LAMP.
 */
public class LampMTGatewayTest {

	/**
	 * Both MSISDN arguments get the same mobile, so getToMobile in the assertions returns it
	 * whichever position the constructor treats as the recipient.
	 */
	static MTTextMessage mt(String product, String mobile) {
		MTTextMessage m = new MTTextMessage("cmcc-2000", "", product, "FREE", null, new MSISDN(mobile), new MSISDN(mobile), "lamp");
		m.setNode("cmcc_lamp");
		return m;
	}

	static LampMTTransport client() throws Exception {
		LampMTTransport t = new LampMTTransport("127.0.0.1", ServerContext.port("mt.lamp.port"), 1, 1);
		t.setTimeout(5000);
		return t;
	}

	@Test
	public void anMTSentOverLampReachesTheOperatorGatewayThroughTheLampSender() throws Exception {
		// The double is created before the send so that a listener is already on gateway.lamp.port
		// when the server's LAMP sender delivers.
		LampGatewayDouble gateway = new LampGatewayDouble();
		LampMTTransport client = client();
		try {
			client.send(mt("game", "13800000061"));
			// poll returns null after 5 seconds without a delivery, and the next line then fails
			// with a NullPointerException instead of hanging.
			MTMessage m = gateway.mts.poll(5, TimeUnit.SECONDS);
			assertEquals("13800000061", m.getToMobile().getUserMobile());
			assertEquals("cmcc_lamp", m.getNode());
			// The message was built with the fee argument "FREE"; "F0" is the value it carries by
			// the time it reaches the gateway.
			assertEquals("F0", m.getFeeCode());
		} finally {
			// Closing the client and destroying the double in finally releases the ports for the
			// tests that follow, even when an assertion fails.
			client.close();
			gateway.destroy();
		}
	}

	@Test
	public void aRefusedMTComesBackAsItsExceptionAndItsStatisticsAreServedOverLamp() throws Exception {
		LampMTTransport client = client();
		try {
			// fail() is reached only if the send returns normally; a ProductNotExistsException
			// skips it and is swallowed by the empty catch.
			client.send(mt("nosuch", "13800000062"));
			fail();
		} catch (ProductNotExistsException e) {
		} finally {
			client.close();
		}
		// The statistics transport is configured by setters rather than a constructor; the name
		// "exstat" and the exstat.lamp.port pick the exception statistics feed.
		LampStatTransport stat = new LampStatTransport();
		stat.setName("exstat");
		stat.setHost("127.0.0.1");
		stat.setPort(ServerContext.port("exstat.lamp.port"));
		try {
			MTMessage m;
			// The feed can carry records left by other tests, so records are read and dropped
			// until the one for 13800000062 arrives.
			do {
				m = (MTMessage) stat.getMessage(2000);
			} while (!m.getToMobile().getUserMobile().equals("13800000062"));
			assertEquals("ProductNotExistsException", m.getProperty(DefaultMTGatewayServer.EXCEPTION_NAME));
		} finally {
			stat.close();
		}
	}
}
