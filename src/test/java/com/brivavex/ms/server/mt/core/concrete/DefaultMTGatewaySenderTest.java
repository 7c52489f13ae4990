/*
 * Exercises DefaultMTGatewaySender with a local Transport in place of the operator gateway. The
 * sender keeps its queues in a fresh temporary directory with one file per priority, and its
 * capacity is given in K. The tests cover refusal when the queue is full, retries at falling
 * priority up to the resend limit, and clearing of the hourly send buckets.
 */
package com.brivavex.ms.server.mt.core.concrete;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.exception.GatewayQueueFullException;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.sms.mt.MTTextMessage;
import com.brivavex.ms.server.mt.MTMessageTransport;

import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DefaultMTGatewaySenderTest {

	/** records each MT it is given, then waits for release, then fails if told to */
	static class Transport implements MTMessageTransport {
		/**
		 * Each priority the transport is called with, in call order; tests poll it to see when and
		 * how often a send was attempted.
		 */
		final BlockingQueue<Integer> priorities = new LinkedBlockingQueue<Integer>();
		final CountDownLatch release;
		final boolean fail;

		Transport(CountDownLatch release, boolean fail) {
			this.release = release;
			this.fail = fail;
		}

		public void send(MTMessage m) throws Exception {
			priorities.add(m.getPriority());
			// Blocks until the latch opens; with a latch made with count 0 it returns at once.
			release.await();
			if (fail) throw new Exception("operator gateway down");
		}

		public boolean isOuterGatewayWarning() {
			return false;
		}

		public void clearOuterGatewayWarning() {
		}
	}

	/**
	 * Max resend is 3, and each priority queue has one file of capacityK K, with a pop timeout of
	 * 100. The sender is started before it is returned, so callers must stop it.
	 */
	static DefaultMTGatewaySender sender(Transport t, int capacityK) throws Exception {
		DefaultMTGatewaySender s = new DefaultMTGatewaySender();
		s.setName("test");
		s.setQueueDir(Files.createTempDirectory("sender").toString());
		s.setQueueMaxfileNumOfEachPriority(1);
		s.setQueueFileCapacityOfEachPriority(capacityK);
		s.setMaxReSendTimes(3);
		s.setMessagePopTimeout(100);
		s.setTransportList(Collections.<MTMessageTransport>singletonList(t));
		s.start();
		return s;
	}

	static MTMessage mt() {
		return new MTTextMessage("cmcc-2000", "", "news", "FREE", null, new MSISDN("13800000051"), new MSISDN("13800000051"), "hello");
	}

	@Test
	public void aFullQueueRefusesTheMT() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		Transport t = new Transport(release, false);
		DefaultMTGatewaySender s = sender(t, 4);
		try {
			s.send(mt());
			// Waits until the first MT sits blocked inside the transport, so that the MTs sent
			// next can only pile up in the queue.
			t.priorities.poll(5, TimeUnit.SECONDS);
			int queued = 0;
			try {
				for (; queued < 10; queued++) {
					s.send(mt());
				}
			} catch (GatewayQueueFullException e) {
				// the capacity is in K: a few ~1K MTs fit behind the one being sent
			}
			// The 4K queue must take at least two MTs but refuse one before ten.
			assertTrue("queued " + queued, queued >= 2 && queued < 10);
		} finally {
			release.countDown();
			s.stop();
		}
	}

	@Test
	public void aFailedSendIsRetriedAtLowerPriorityUpToMaxReSendTimes() throws Exception {
		// Every attempt throws at once. The MT goes out at priority 8 and each retry is one lower,
		// so it is tried at 8, 7 and 6 and then dropped after three attempts, the set max.
		Transport t = new Transport(new CountDownLatch(0), true);
		DefaultMTGatewaySender s = sender(t, 64);
		try {
			s.send(mt());
			for (int p : new int[] { 8, 7, 6 }) {
				assertEquals(Integer.valueOf(p), t.priorities.poll(5, TimeUnit.SECONDS));
			}
			// No fourth attempt may appear within 500 ms.
			assertEquals(null, t.priorities.poll(500, TimeUnit.MILLISECONDS));
			assertEquals(3, s.getTotalSendNum());
			assertEquals(0, s.getTotalSendSuccNum());
		} finally {
			s.stop();
		}
	}

	@Test
	public void aSendAfterMoreHoursThanBucketsClearsThemAll() throws Exception {
		DefaultMTGatewaySender s = new DefaultMTGatewaySender();
		// Six hourly buckets; the first stat call fills the current one, and lastSendTime is then
		// moved ten hours back.
		s.setHourSendNum(6);
		s.stat(true);
		s.lastSendTime -= 10 * 3600000L;
		s.stat(true);
		// Ten hours is more than the six buckets, so every bucket is cleared and only the new send
		// is left, counted in the first slot.
		assertArrayEquals(new int[] { 1, 0, 0, 0, 0, 0 }, s.getHourSendNums());
	}
}
