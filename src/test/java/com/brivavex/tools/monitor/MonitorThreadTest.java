/*
 * Each test runs a MonitorThread over one TestService, which reads a local HttpServer's /status
 * page. The page text comes from the volatile field page, which tests change while the thread
 * keeps polling every 20 ms. calculate takes the level from the page's "level" entry, or 16 when
 * the response code is not 200. alert, notify and the check-flag notice each append a string to
 * calls, and waitFor polls that list. With a minimum alert level of 5 and an alert interval of an
 * hour, level 6 alerts once, level 4 leads to neither call, and level 1, at or below the maximum
 * notify level, notifies.
 */
package com.brivavex.tools.monitor;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MonitorThreadTest {

	HttpServer server;
	/**
	 * volatile because the HttpServer's thread reads it while the test thread changes it.
	 */
	volatile String page = "level=0";
	MonitorThread thread = new MonitorThread();
	TestService service = new TestService();

	/** Takes the level from the page; records the calls. */
	class TestService implements MonitorService, CheckFlagSettingNotify {
		/**
		 * Synchronized because the monitor thread appends while the test thread reads and prints
		 * the list.
		 */
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		URL url;

		public String getName() { return "test"; }
		public URL getDataUrl() { return url; }
		public long getMonitorInterval() { return 20; }
		public long getAlertInterval() { return 3600000; }
		public int getMinAlertLevel() { return 5; }
		public int getMaxNotifyLevel() { return 1; }
		public Map<String,String> getChartSeriesPropertyName() { return null; }
		public String getChartRangName() { return ""; }
		public String getDescription() { return ""; }

		public int calculate(MonitorData last, int lastLevel, MonitorData current) {
			// A failed or non-200 fetch scores 16, above the alert level of 5, so an unreachable
			// page alerts.
			if(current.getResponseCode() != 200) return 16;
			return current.getDataAsInteger("level", 0);
		}
		public void alert(MonitorPoint p, long lastingTime) {
			// When the fetch failed the data has no "level" entry, so the string is "alert:null".
			calls.add("alert:" + p.getData().getData("level"));
		}
		public void notify(MonitorPoint p, long lastingTime) {
			calls.add("notify:" + p.getData().getData("level"));
		}
		public void notify(MonitorThread.CheckFlag cf) {
			calls.add("check:" + cf.administrator);
		}
	}

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; the URL below reads the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/status", ex -> {
			byte[] b = page.getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		service.url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/status");
		// Services are set before each test calls init, which starts the polling.
		thread.setServices(Collections.<MonitorService>singletonList(service));
	}

	@After
	public void tearDown() {
		thread.destroy();
		server.stop(0);
	}

	void waitFor(String call) throws Exception {
		// Waits up to 200 × 20 ms, about 4 seconds, then asserts with the list in the message.
		for(int i = 0; i < 200 && !service.calls.contains(call); i++) Thread.sleep(20);
		assertTrue(service.calls + " lacks " + call, service.calls.contains(call));
	}

	@Test
	public void alertsOnceAtTheAlertLevelThenNotifiesAfterRecovery() throws Exception {
		thread.init();
		page = "level=6";
		waitFor("alert:6");
		page = "level=4";
		// Level 4 is held for 200 ms: below 5 it cannot alert, above 1 it cannot notify, and the
		// full-list check below proves neither happened.
		Thread.sleep(200);
		page = "level=1";
		waitFor("notify:1");
		assertEquals("[alert:6, notify:1]", service.calls.toString());
	}

	@Test
	public void aCheckFlagMutesAlerts() throws Exception {
		MonitorThread.CheckFlag cf = new MonitorThread.CheckFlag();
		cf.administrator = "admin";
		cf.endTime = System.currentTimeMillis() + 600000;
		// The flag is set before init and ends ten minutes later, so level 9 never produces an
		// alert and only the check notice is recorded.
		thread.setCheckFlag(cf);
		page = "level=9";
		thread.init();
		Thread.sleep(300);
		assertEquals("[check:admin]", service.calls.toString());
	}

	@Test
	public void anUnreachablePageIsCalculatedWithoutData() throws Exception {
		// The server is stopped before init so every fetch fails from the first poll.
		server.stop(0);
		thread.init();
		waitFor("alert:null");
	}
}
