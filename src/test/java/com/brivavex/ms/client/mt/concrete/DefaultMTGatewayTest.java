/*
 * Builds a DefaultMTGateway whose transport records the send.times property of each attempt. The
 * transport throws the given exception while the attempt count is at most failures. The gateway
 * has a persist file in a temp folder, a resend limit of 2 and a 20 ms wait, and init is called
 * before it is returned. Each test sends one MT, waits for the expected number of attempts and
 * checks the recorded send.times values.
 */
package com.brivavex.ms.client.mt.concrete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.exception.ServerNotAvailableException;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.sms.mt.MTTextMessage;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DefaultMTGateway resends an MT the server refuses as not available, resendWaitTime apart and at
 * most maxResendTimes times; other failures are not resent.
 */
public class DefaultMTGatewayTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A CopyOnWriteArrayList, so the test thread can read and print it while the transport
	 * appends.
	 */
	final List<String> attempts = new CopyOnWriteArrayList<String>();

	DefaultMTGateway gateway(int failures, Exception failure) throws Exception {
		DefaultMTGateway g = new DefaultMTGateway();
		g.setTransport(m -> {
			// "-" marks an attempt whose MT has no send.times property yet.
			attempts.add(m.getProperty("send.times", "-"));
			// With failures at 10 and a resend limit of 2, every attempt in these tests throws.
			if (attempts.size() <= failures) throw failure;
		});
		g.setPersistFile(new File(tmp.getRoot(), "mt.persist").getPath());
		g.setMaxResendTimes(2);
		g.setResendWaitTime(20);
		g.init();
		return g;
	}

	static MTMessage mt() {
		return new MTTextMessage("cmcc-2000", "", "news", "FREE", null, new MSISDN("13800000071"), new MSISDN("13800000071"), "hi");
	}

	void waitForAttempts(int n) throws Exception {
		for (int i = 0; i < 100 && attempts.size() < n; i++) {
			Thread.sleep(20);
		}
		// After the count reaches n, this extra wait lets a surplus attempt show up and fail the
		// equality below.
		Thread.sleep(200);
		assertEquals(n, attempts.size());
	}

	@Test
	public void aServerNotAvailableMTIsResentAtMostMaxResendTimes() throws Exception {
		DefaultMTGateway g = gateway(10, new ServerNotAvailableException("busy"));
		g.send(mt());
		waitForAttempts(3);
		// 1 first try + maxResendTimes 2 = 3 attempts. The first has no send.times; the resends
		// carry 2 and 3.
		assertEquals("[-, 2, 3]", attempts.toString());
		g.stop();
	}

	@Test
	public void otherFailuresAreNotResent() throws Exception {
		DefaultMTGateway g = gateway(10, new Exception("refused"));
		g.send(mt());
		waitForAttempts(1);
		assertTrue(attempts.get(0).equals("-"));
		g.stop();
	}
}
