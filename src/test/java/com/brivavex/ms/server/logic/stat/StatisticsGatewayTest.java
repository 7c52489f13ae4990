/*
 * Exercises the statistics BEEP feed of the running server. It uses a BeepStatTransport whose
 * connect step binds the client socket to a chosen local address, so the server sees that address
 * as the remote host. The first test queues an MO through the MO gateway server, then reads stat
 * messages until it finds the one with its unique link id. The second test connects from another
 * loopback address and expects the first read to be refused.
 */
package com.brivavex.ms.server.logic.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.brivavex.ms.ServerContext;
import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.client.stat.concrete.BeepStatTransport;
import com.brivavex.ms.exception.InvalidRemoteHostException;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.server.mo.core.MOGatewayServer;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.beepcore.beep.core.ProfileRegistry;
import org.beepcore.beep.transport.tcp.TCPSession;
import org.junit.Test;

/**
 * The statistics feed of the running server: an MO queued by the MO server is handed to a
 * BeepStatTransport on this host, and a host outside ipAllows gets nothing.
 */
public class StatisticsGatewayTest {

	private static BeepStatTransport transport(final String localAddress) throws Exception {
		BeepStatTransport t = new BeepStatTransport() {
			// Overrides connect so the socket is bound to localAddress on an ephemeral port before
			// connecting. The socket, session, channel, host, port, profileUri and reply fields
			// come from BeepStatTransport.
			protected void connect(long readtimeout) throws Exception {
				socket = new Socket();
				socket.bind(new InetSocketAddress(localAddress, 0));
				socket.connect(new InetSocketAddress(host, port));
				session = TCPSession.createInitiator(socket, new ProfileRegistry());
				channel = session.startChannel(profileUri);
				session.addSessionListener(reply);
			}
		};
		t.setHost("127.0.0.1");
		t.setPort(ServerContext.port("stat.beep.port"));
		t.setProfileUri("beep://brivavex.com/stat");
		return t;
	}

	@Test
	public void anMOJustQueuedReachesTheStatClient() throws Exception {
		MOGatewayServer server = (MOGatewayServer) ServerContext.bean("server_mo_core_gateway_server");
		// A link id built from nanoTime tells this MO apart from any others already flowing
		// through the feed.
		String linkId = "stat" + System.nanoTime();
		server.putMOMessage("statprod", new MOMessage("cmcc", "12", new MSISDN("13800000001"), "C_G_I", null, linkId,
				false, MOMessage.CONTENT_TYPE_TEXT, "GBK", "hi".getBytes(), "beijing", "1000", "fee"));

		BeepStatTransport t = transport("127.0.0.1");
		try {
			Object o;
			// Each read waits up to one second, and anything that is not this MO is skipped. A
			// null read ends the loop and then fails the assertNotNull.
			do {
				o = t.getMessage(1000);
			} while (o != null && !(o instanceof MOMessage && linkId.equals(((MOMessage) o).getLinkId())));
			assertNotNull(o);
			assertEquals("false", ((MOMessage) o).getProperty("OUTER_GATEWAG_FLAG", null));
		} finally {
			t.close();
		}
	}

	@Test
	public void aHostOutsideIpAllowsIsRefused() throws Exception {
		BeepStatTransport t = transport("127.0.0.2");
		try {
			t.getMessage(100);
			// Reaching fail means the read returned instead of throwing.
			fail();
		} catch (InvalidRemoteHostException e) {
			// refused before anything is taken from the queue
		} finally {
			t.close();
		}
	}
}
