/*
 * Stands in for the operator by running its own BeepServer on the server's gateway port with two
 * profiles. The MO profile is backed by this object and serves MOs from the mos queue to any
 * reader. The MT profile's listener appends each delivered MT to mts. Tests fill mos and wait with
 * mtsTo for MTs addressed to a mobile. They must call close so the port is free for the next
 * instance.
 */
package com.brivavex.ms.server.mo;

import com.brivavex.ms.ServerContext;
import com.brivavex.ms.beep.BeepMsProfile;
import com.brivavex.ms.beep.BeepServer;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.server.mo.inner.BeepMOGateway;
import com.brivavex.ms.server.mt.inner.BeepMTGateway;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.beepcore.beep.transport.tcp.TCPSession;

/**
 * The operator gateway of the tests, on the server's gateway.beep.port: hands the MOs put in to
 * the server's receivers and records the MTs the server's senders deliver.
 */
public class OperatorGatewayDouble implements MessageArrivedListener {

	/**
	 * Filled by tests and by sendMOMessage, and drained by getMOMessage whatever product is asked
	 * for.
	 */
	public final BlockingQueue<MOMessage> mos = new LinkedBlockingQueue<MOMessage>();
	/**
	 * Written from the BEEP listener thread and read by tests. Iteration must hold the list's
	 * lock, as mtsTo does.
	 */
	public final List<MTMessage> mts = Collections.synchronizedList(new ArrayList<MTMessage>());
	private final BeepServer server = new BeepServer();
	private final int port;

	public OperatorGatewayDouble(String mtUri) throws Exception {
		port = ServerContext.port("gateway.beep.port");
		BeepMOGateway mo = new BeepMOGateway();
		mo.setUri("beep://mo-gateway.example/mo");
		mo.setMessageArrivedListener(this);
		BeepMTGateway mt = new BeepMTGateway();
		mt.setUri(mtUri);
		mt.setMessageArrivedListener(m -> mts.add(m));
		server.setAddress("127.0.0.1");
		server.setPort(port);
		server.setProfileList(Arrays.<BeepMsProfile>asList(mo, mt));
		// init may return before the listener is bound, so the constructor spins while this side
		// can still bind the port, that is, until the server holds it.
		server.init();
		while (free()) {
			Thread.sleep(20);
		}
	}

	private boolean free() {
		// Binding a throwaway socket tests whether anything listens on the port. Success means the
		// port is free, and try-with-resources closes the socket at once.
		try (ServerSocket s = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Stops listening and drops the server's sessions, so the next double gets the port. */
	public void close() throws Exception {
		server.destroy();
		for (List<TCPSession> sessions : server.getSessionMap().values()) {
			// Each session list is copied to an array before terminating, since terminating a
			// session may change the list being walked.
			for (TCPSession s : sessions.toArray(new TCPSession[0])) {
				s.terminate("closed");
			}
		}
		// Waits up to two seconds (100 tries of 20 ms) for the port to become bindable again.
		for (int i = 0; i < 100 && !free(); i++) {
			Thread.sleep(20);
		}
	}

	/** The MTs delivered to a mobile so far, once there are n of them or after 10 s. */
	public List<MTMessage> mtsTo(String mobile, int n) throws InterruptedException {
		List<MTMessage> found = new ArrayList<MTMessage>();
		// Rebuilds the match list from the whole record each round, for up to 500 rounds of 20 ms.
		// With n of 0 it returns at once with whatever is there.
		for (int i = 0; i < 500; i++) {
			found.clear();
			synchronized (mts) {
				for (MTMessage m : mts) {
					if (m.getToMobile().getUserMobile().equals(mobile)) found.add(m);
				}
			}
			if (found.size() >= n) break;
			Thread.sleep(20);
		}
		return found;
	}

	public void sendMOMessage(MOMessage m, String remoteHost) {
		// MOs sent to this gateway are queued for the server's receivers, just like the ones tests
		// add.
		mos.add(m);
	}

	public Map queryQueuesInfo(String[] products, long waitTime, String remoteHost) {
		// No queue statistics are kept, so this is always an empty map.
		return new HashMap();
	}

	public MOMessage getMOMessage(String product, long timeout, String remoteHost) {
		try {
			// Product and remote host are ignored. An interrupted wait returns null, the same as a
			// timeout.
			return mos.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return null;
		}
	}
}
