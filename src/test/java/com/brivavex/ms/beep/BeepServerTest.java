/*
 * Each test starts a BeepServer on a free loopback port with one MT gateway profile. That
 * profile's listener records arriving MTs or, while refuse is set, throws. A client transport
 * aimed at that port does the sending. The tests check four things: delivery, that the listener's
 * exception reaches the sender as the same type, that an unknown profile URI is refused, and that
 * many clients that connect and close at once leave the server working.
 */
package com.brivavex.ms.beep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.client.mt.concrete.BeepMTTransport;
import com.brivavex.ms.exception.ProductNotExistsException;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.sms.mt.MTTextMessage;
import com.brivavex.ms.server.mt.inner.BeepMTGateway;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.beepcore.beep.core.BEEPError;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * An MT sent by the client transport over loopback reaches the MT gateway of a running BeepServer.
 */
public class BeepServerTest {

	private static final String URI = "beep://test/mt";

	/**
	 * Synchronized because the listener runs on server threads while the test thread reads the
	 * list.
	 */
	private final List<MTMessage> received = Collections.synchronizedList(new ArrayList<MTMessage>());
	/**
	 * Volatile because the test thread sets it while server threads read it.
	 */
	private volatile boolean refuse = false;
	private BeepServer server;
	private int port;
	private BeepMTTransport transport;

	@Before
	public void setUp() throws Exception {
		// The socket only finds a free port; it is closed at once so the server can bind that
		// port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		BeepMTGateway gateway = new BeepMTGateway();
		gateway.setUri(URI);
		gateway.setMessageArrivedListener(message -> {
			if (refuse) {
				throw new ProductNotExistsException("no product " + message.getProduct());
			}
			received.add(message);
		});
		server = new BeepServer();
		server.setAddress("127.0.0.1");
		server.setPort(port);
		server.setProfileList(Collections.<BeepMsProfile>singletonList(gateway));
		server.init();
		// Without this wait the transport could connect before the server listens.
		waitListening(port);

		transport = new BeepMTTransport();
		transport.setHost("127.0.0.1");
		transport.setPort(port);
		transport.setProfileUri(URI);
	}

	@After
	public void tearDown() {
		transport.close();
		server.destroy();
	}

	/** init() returns before the server thread binds the port. */
	private static void waitListening(int port) throws Exception {
		// Tries up to 101 times, 20 ms apart (about two seconds), then rethrows the last
		// ConnectException.
		for (int i = 0; ; i++) {
			try (Socket probe = new Socket("127.0.0.1", port)) {
				return;
			} catch (ConnectException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(20);
			}
		}
	}

	/** Clients that connect and close at once leave the accept loop sound. */
	@Test
	public void shortSessionsKeepTheServerSound() throws Exception {
		for (int i = 0; i < 200; i++) {
			// Each socket closes before any BEEP exchange takes place.
			new Socket("127.0.0.1", port).close();
		}
		transport.send(mt());
		// The count is read as soon as send returns, so this relies on send waiting until the
		// gateway has run the listener.
		assertEquals(1, received.size());
		assertFalse(server.isBeepServerWarning());
	}

	private MTTextMessage mt() {
		MSISDN mobile = new MSISDN("13800138000");
		return new MTTextMessage("cmcc", "", "news", "free", "web", mobile, mobile, "你好 BEEP");
	}

	@Test
	public void sentMTArrivesAtGateway() throws Exception {
		MTTextMessage message = mt();
		transport.send(message);

		assertEquals(1, received.size());
		assertEquals(message, received.get(0));
		assertEquals("你好 BEEP", received.get(0).getContentAsString());
	}

	@Test
	public void listenerErrorComesBackAsSameException() throws Exception {
		refuse = true;
		try {
			transport.send(mt());
			fail("the gateway refused the MT");
		} catch (ProductNotExistsException e) {
			// The message is the one the listener built from the product "news".
			assertEquals("no product news", e.getMessage());
		}
		refuse = false;
		transport.send(mt());
		// The refused MT was never recorded, so only the second send counts.
		assertEquals(1, received.size());
	}

	@Test
	public void aProfileTheServerLacksIsRefused() throws Exception {
		transport.setProfileUri("beep://test/none");
		try {
			transport.send(mt());
			fail("no profile beep://test/none on the server");
		} catch (BEEPError e) {
			assertEquals(550, e.getCode());
		}
		assertEquals(0, received.size());
	}
}
