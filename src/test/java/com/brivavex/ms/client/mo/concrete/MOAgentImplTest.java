/*
 * Drives MOAgentImpl directly, without a server context. The map file, or an XML stream built by
 * map(), chooses which ProductService class serves each product. The test services keep their
 * results in static lists, so that state is shared by all tests in the JVM. Flaky fails only on
 * the first call it ever gets. Change detection depends on the file's modification time, which
 * write() forces forward, and asynchronous effects are polled with waitFor.
 */
package com.brivavex.ms.client.mo.concrete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.client.mo.MOSession;
import com.brivavex.ms.client.mo.MOSessionEnabled;
import com.brivavex.ms.client.mo.MOTransport;
import com.brivavex.ms.client.mo.ProductService;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.message.sms.SmSMOMessage;
import com.brivavex.tools.cache.LruMapCache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MOAgentImpl: the map file reloads on change and survives bad content; failed service calls are
 * held in the error queue and handed out again by handleError.
 */
public class MOAgentImplTest {

	/**
	 * A fresh directory for each test, holding map files and the error queue.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** fails on its first call, records the rest */
	public static class Flaky implements ProductService {
		/**
		 * Static because the test names only the class, so results are read through the class
		 * rather than through an instance.
		 */
		static final List<MOMessage> served = new CopyOnWriteArrayList<MOMessage>();
		/**
		 * Never reset, so only the first call in the whole JVM fails.
		 */
		static boolean failed;

		public void service(String product, MOMessage message) throws Exception {
			if (!failed) {
				failed = true;
				throw new Exception("first call fails");
			}
			served.add(message);
		}
	}

	/** records "mobile=session id" for each call; the call for 13800000071 waits for the latch */
	public static class SessionUser implements ProductService, MOSessionEnabled {
		static final CountDownLatch release = new CountDownLatch(1);
		static final List<String> seen = new CopyOnWriteArrayList<String>();
		MOSession session;

		public void setSession(MOSession session) {
			this.session = session;
		}

		public void service(String product, MOMessage message) throws Exception {
			String mobile = message.getFromMobile().getUserMobile();
			// Holding the first caller lets the second call run meanwhile, and each call must
			// still see its own sender's session. The wait is capped at five seconds.
			if (mobile.equals("13800000071")) release.await(5, TimeUnit.SECONDS);
			seen.add(mobile + "=" + session.getId());
		}
	}

	/** an MO gateway in memory, all products in one queue */
	static class QueueTransport implements MOTransport {
		/**
		 * One queue for all products; both receive methods ignore the product name.
		 */
		final BlockingQueue<MOMessage> mos = new LinkedBlockingQueue<MOMessage>();

		public void send(MOMessage m) {
			mos.add(m);
		}

		public MOMessage receive(String product) {
			return mos.poll();
		}

		public MOMessage receive(String product, long timeout) {
			return mos.poll();
		}

		public Map queryQueuesInfo(String[] products, long timeout) throws Exception {
			// Waits out the timeout on an empty queue, like a blocking query would, and reports
			// the whole queue size under the first product.
			if (mos.isEmpty()) Thread.sleep(timeout);
			Map m = new HashMap();
			m.put(products[0], mos.size());
			return m;
		}
	}

	static String map(String... productAndClass) {
		StringBuilder sb = new StringBuilder("<sms-mo-maps>");
		for (int i = 0; i < productAndClass.length; i += 2) {
			// Pairs are taken two at a time. Example: map("news", "a.B") gives <sms-mo-maps><map
			// product="news" delay="0"> a.B </map></sms-mo-maps>.
			sb.append("<map product=\"" + productAndClass[i] + "\" delay=\"0\"> " + productAndClass[i + 1] + " </map>");
		}
		return sb.append("</sms-mo-maps>").toString();
	}

	static void write(File f, String s) throws Exception {
		long before = f.lastModified();
		Files.write(f.toPath(), s.getBytes());
		// Pushes the modification time at least 2 s past the old value, so a rewrite within the
		// file system's timestamp resolution still reads as a change.
		f.setLastModified(Math.max(before + 2000, f.lastModified()));
	}

	static void waitFor(java.util.function.BooleanSupplier c) throws Exception {
		// Polls up to 250 times, 20 ms apart (about five seconds), then asserts once more so that
		// a timeout fails the test.
		for (int i = 0; i < 250 && !c.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		assertTrue(c.getAsBoolean());
	}

	@Test
	public void theMapReloadsOnChangeSkipsBadEntriesKeepsTheOldOneWhenTooBigAndSavesWhatLoadsBack() throws Exception {
		String flaky = Flaky.class.getName();
		File f = tmp.newFile("map.xml");
		write(f, map("news", flaky));
		MOAgentImpl agent = new MOAgentImpl();
		agent.setConfigFileName(f.getPath());
		agent.setMaxMapSize(2);
		agent.loadFromFile();
		assertEquals(1, agent.getLoadResultNum());

		// Five entries, of which only news and game are valid: an unknown class, an empty product
		// name and a class that is not a ProductService are skipped.
		write(f, map("news", flaky, "game", flaky, "nosuch", "no.such.Service", "", flaky, "str", "java.lang.String"));
		// The agent knows only the file name, so reaching 2 shows it reloaded by itself after the
		// change.
		waitFor(() -> agent.getLoadResultNum() == 2);

		// Three entries exceed the maximum of 2, so this load is refused and the two entries from
		// the file remain.
		agent.loadFrom(new ByteArrayInputStream(map("a", flaky, "b", flaky, "c", flaky).getBytes()));
		assertEquals(2, agent.getLoadResultNum());

		// Register and unregister are saved to the file: a fresh agent reading it loads game, then
		// third, without news.
		agent.register("third", Flaky.class);
		agent.unregister("news");
		MOAgentImpl again = new MOAgentImpl();
		again.setConfigFileName(f.getPath());
		again.loadFromFile();
		assertEquals(2, again.getLoadResultNum());
		assertEquals("game", ((MOAgentImpl.ConfigItem) again.configItemList.get(0)).product);
		assertEquals("third", ((MOAgentImpl.ConfigItem) again.configItemList.get(1)).product);
	}

	@Test
	public void eachCallOfASharedServiceIsServedWithItsSendersSession() throws Exception {
		LruMapCache cache = new LruMapCache(100, 60000L, true, "sessions");
		MOSessionManagerImpl sessions = new MOSessionManagerImpl();
		// The same in-memory cache is handed out for any cache name, so all sessions live in it.
		sessions.setCacheManager(name -> cache);
		sessions.setCacheName("sessions");
		MOAgentImpl agent = new MOAgentImpl();
		agent.setMOSessionManager(sessions);
		agent.loadFrom(new ByteArrayInputStream(map("s", SessionUser.class.getName()).getBytes()));
		MOAgentImpl.ConfigItem item = (MOAgentImpl.ConfigItem) agent.configItemList.get(0);
		// Both MOs go to the same ConfigItem, so one service entry serves both senders.
		agent.handle(item, new SmSMOMessage("cmcc-2000", "10662000", "", new MSISDN("13800000071"), "a"));
		agent.handle(item, new SmSMOMessage("cmcc-2000", "10662000", "", new MSISDN("13800000072"), "b"));
		// Released only after both calls were handed in, so the first call is still waiting while
		// the second one is served.
		SessionUser.release.countDown();
		waitFor(() -> SessionUser.seen.size() == 2);
		// Each record pairs a mobile with a session id equal to it, so every call saw its own
		// sender's session and not whichever one was set last.
		assertTrue(SessionUser.seen.toString(), SessionUser.seen.contains("13800000071=13800000071")
				&& SessionUser.seen.contains("13800000072=13800000072"));
	}

	@Test
	public void aFailedCallIsHeldUntilHandleErrorFindsItsProductsService() throws Exception {
		File f = tmp.newFile("map.xml");
		write(f, map("p1", Flaky.class.getName()));
		QueueTransport transport = new QueueTransport();
		MOAgentImpl agent = new MOAgentImpl();
		agent.setConfigFileName(f.getPath());
		agent.setMOTransport(transport);
		agent.setQueueDir(tmp.newFolder("errors"));
		agent.setSuperMode(true);
		agent.setCheckStep(10);
		agent.setCheckTableStep(10);
		agent.setQueryTimeout(10);
		agent.init();
		try {
			MOMessage mo = new SmSMOMessage("cmcc-2000", "10662000", "", new MSISDN("13800000061"), "hello");
			// Flaky has not failed yet in this JVM, so its first call fails and the agent holds
			// the MO in its error queue.
			transport.send(mo);
			waitFor(() -> agent.getQeuue().elementNum() == 1);

			// With p1 gone from the map, handleError cannot serve the held MO, which stays queued
			// with an error naming the product.
			agent.loadFrom(new ByteArrayInputStream(map("p2", Flaky.class.getName()).getBytes()));
			agent.handleError();
			MOAgentImpl.HandleError held = (MOAgentImpl.HandleError) agent.getQeuue().cloneObjects(1)[0];
			assertEquals("can't find service for product[p1]", held.ex.getMessage());
			assertEquals(0, Flaky.served.size());

			// Once p1 is mapped again, handleError passes the MO on, Flaky now records it, and the
			// queue empties.
			agent.loadFrom(new ByteArrayInputStream(map("p1", Flaky.class.getName()).getBytes()));
			agent.handleError();
			waitFor(() -> Flaky.served.size() == 1);
			assertEquals(mo.getInnerId(), Flaky.served.get(0).getInnerId());
			// The served MO carries its product name in the property product.name.
			assertEquals("p1", Flaky.served.get(0).getProperty("product.name", null));
			assertTrue(agent.getQeuue().isEmpty());
		} finally {
			// Leaves the running agent with an empty map and the larger check step after the test.
			agent.loadFrom(new ByteArrayInputStream("<sms-mo-maps/>".getBytes()));
			agent.setCheckStep(1000);
		}
	}
}
