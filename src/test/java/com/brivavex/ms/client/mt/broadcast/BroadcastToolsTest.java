/*
 * Sends one two-number broadcast through the BEEP tool and one through the LAMP tool. For each
 * tool it checks that two MTs arrive and that one progress line is printed per number, with a
 * running count. A third test feeds a CSV file to the SMC tool and checks the fields of the single
 * MT it sends. setUp starts a BEEP operator gateway double and a LAMP gateway on a free loopback
 * port, which appends each arrived MT to received. It also points both tools' static loggers at
 * one in-memory stream. tearDown clears the loggers and stops both gateways.
 */
package com.brivavex.ms.client.mt.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivavex.ms.ServerContext;
import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.server.mo.OperatorGatewayDouble;
import com.brivavex.ms.server.mt.inner.LampMTGateway;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The broadcast tools against an MT gateway (BEEP: the tests' operator gateway double, LAMP) on
 * loopback: what reaches the gateway and the progress the tools print.
 */
public class BroadcastToolsTest {

	private static final String URI = "beep://test/mt";

	/**
	 * The LAMP gateway's listener appends to this list while the test reads it, so the list is
	 * synchronized.
	 */
	private final List<MTMessage> received = Collections.synchronizedList(new ArrayList<MTMessage>());
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private OperatorGatewayDouble beep;
	private LampMTGateway lamp;
	private int lampPort;

	@Before
	public void setUp() throws Exception {
		beep = new OperatorGatewayDouble(URI);
		// Port 0 makes the OS pick a free port. The socket is closed at once so the LAMP gateway
		// can bind the same port. The port is only known to be free at that moment.
		try (ServerSocket s = new ServerSocket(0)) {
			lampPort = s.getLocalPort();
		}
		lamp = new LampMTGateway();
		lamp.setMessageArrivedListener(received::add);
		lamp.setAddress("127.0.0.1");
		lamp.setPort(lampPort);
		// Called after every setter, in the order a Spring container uses for an InitializingBean.
		lamp.afterPropertiesSet();
		// Autoflush is on, so each printed line is in out before assertProgress reads it.
		BroadcastSmsMTMessage.logger = new PrintStream(out, true);
		LampBroadcastSmsMTMessage.logger = BroadcastSmsMTMessage.logger;
	}

	@After
	public void tearDown() throws Exception {
		// The loggers are static. Clearing them keeps later tests from writing into this
		// instance's stream.
		BroadcastSmsMTMessage.logger = null;
		LampBroadcastSmsMTMessage.logger = null;
		beep.close();
		lamp.destroy();
	}

	private static final MSISDN[] MOBILES = { new MSISDN("13800000001"), new MSISDN("13800000002") };

	private void assertProgress(List<MTMessage> received) {
		String log = out.toString();
		assertEquals(2, received.size());
		// For MOBILES in order, the first number must be reported with count 1 and 1/2 and the
		// second with 2 and 2/2. So each number is counted once and the total is the array length.
		assertTrue(log, log.contains("[13800000001] [13800000001] [1] - - [1/2]"));
		assertTrue(log, log.contains("[13800000002] [13800000002] [2] - - [2/2]"));
	}

	@Test
	public void beepBroadcastCountsEachNumberOnce() throws Exception {
		new BroadcastSmsMTMessage("127.0.0.1", ServerContext.port("gateway.beep.port"), URI, 1).broadcast("cmcc-2000", "10662000", "", "news", "FREE",
				"UNKNOWN_UNKNOWN_UNKNOWN", MOBILES, "hi", null, null, -1, 8);
		assertProgress(beep.mts);
	}

	@Test
	public void lampBroadcastCountsEachNumberOnce() throws Exception {
		new LampBroadcastSmsMTMessage("127.0.0.1", lampPort, 1).broadcast("cmcc-2000", "10662000", "", "news", "FREE",
				"UNKNOWN_UNKNOWN_UNKNOWN", MOBILES, "hi", null, null, -1, 8);
		assertProgress(received);
	}

	@Test
	public void smcBroadcastSendsTheLinkIdAsLinkId() throws Exception {
		File csv = File.createTempFile("smc", ".csv");
		csv.deleteOnExit();
		// One valid row (mobile, fee code, product, link id, then one more field) and one line
		// with no commas. Only one MT is expected, so the comma-less line does not produce an MT.
		Files.write(csv.toPath(), "13800000001,M500,news,L123,bill\nbad line\n".getBytes());
		BroadcastSmcMessage.main(new String[] { "-spid", "cmcc-2000", "-host", "127.0.0.1", "-port", String.valueOf(ServerContext.port("gateway.beep.port")),
				"-uri", URI, "-file", csv.getPath() });
		assertEquals(1, beep.mts.size());
		MTMessage mt = beep.mts.get(0);
		assertEquals("L123", mt.getLinkId());
		// The CSV has no channel field, yet the MT arrives with this channel value.
		assertEquals("UNKNOWN_UNKNOWN_UNKNOWN", mt.getChannel());
		assertEquals("news", mt.getProduct());
		assertEquals("M500", mt.getFeeCode());
	}
}
