/*
 * Starts a LampStatGateway on a free local port, and its listener hands out whatever is waiting in
 * a queue. One test pulls through LampStatTransport and gets the queued item and then null. The
 * other writes ACTIVE_TEST_REQ through a LampClientAdapter subclass and checks that the answer is
 * ACTIVE_TEST_RESP with the same sequence number.
 */
package com.brivavex.ms.server.mt.core.exstat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brivavex.ms.client.stat.concrete.LampStatTransport;
import com.brivavex.ms.lamp.LampClientAdapter;
import com.brivavex.ms.lamp.message.ACTIVE_TEST_REQ;
import com.brivavex.ms.lamp.message.ACTIVE_TEST_RESP;
import com.brivavex.tools.transport.Connection;
import com.brivavex.tools.transport.RequestMessage;
import com.brivavex.tools.transport.ResponseMessage;
import com.brivavex.tools.transport.SelectorPolicy;

import java.net.ServerSocket;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LampStatGatewayTest {

	/**
	 * Items the listener hands out, one per request, oldest first.
	 */
	Queue<Object> waiting = new ConcurrentLinkedQueue<Object>();
	LampStatGateway gateway = new LampStatGateway();
	int port;

	@Before
	public void setUp() throws Exception {
		// Binding port 0 picks a free port. The socket is closed before the gateway binds that
		// port in afterPropertiesSet and init.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Ignores the timeout and remote host; poll returns null when the queue is empty, which is
		// what the transport then receives.
		gateway.setStatMessageArrivedListener((timeout, remoteHost) -> waiting.poll());
		gateway.setAddress("127.0.0.1");
		gateway.setPort(port);
		gateway.afterPropertiesSet();
		gateway.init();
	}

	@After
	public void tearDown() throws Exception {
		gateway.destroy();
	}

	@Test
	public void transportGetsWhatTheListenerHandsOutAndNullWhenNone() throws Exception {
		LampStatTransport transport = new LampStatTransport();
		transport.setName("stat");
		transport.setHost("127.0.0.1");
		transport.setPort(port);
		waiting.add("exception-stat-1");
		assertEquals("exception-stat-1", transport.getMessage(100));
		// The only item was taken by the previous call, so the listener now returns null.
		assertNull(transport.getMessage(100));
		transport.close();
	}

	/** Writes a request on its own connection and waits for the answer. */
	class Client extends LampClientAdapter {
		/**
		 * Takes or creates a connection under the identity policy "test" for the gateway's port,
		 * waiting up to 1000 ms. It writes the request while holding the request's monitor, then
		 * waits on it for at most 5000 ms. It returns the response that messageMap holds for the
		 * request, or null if there is none.
		 */
		ResponseMessage ask(RequestMessage req) throws Exception {
			Connection conn = selector.takeoutConnection(new SelectorPolicy.IdentitySelectorAndCreatePolicy("test", "127.0.0.1", port), 1000);
			synchronized (req) {
				conn.writeMessage(req);
				req.wait(5000);
			}
			return messageMap.remove(req);
		}
	}

	@Test
	public void activeTestIsAnsweredWithItsSequenceNumber() throws Exception {
		Client client = new Client();
		ResponseMessage resp = client.ask(new ACTIVE_TEST_REQ(4242));
		assertEquals(ACTIVE_TEST_RESP.class, resp.getClass());
		// The response carries the request's sequence number, 4242.
		assertEquals(4242, resp.getSequnceNum());
		client.close();
	}
}
