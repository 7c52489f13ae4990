/*
 * page() builds a MonitorData from the running MO core server's status text as a successful fetch
 * would produce it, and queue() puts n MOs on the "news" channel of that same server. The test
 * takes snapshots between queueing steps and feeds consecutive pairs, together with the previous
 * level, to calculate.
 */
package com.brivavex.ms.util.monitor;

import static org.junit.Assert.assertEquals;

import com.brivavex.ms.ServerContext;
import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.server.mo.core.MOGatewayServer;
import com.brivavex.tools.monitor.MonitorData;

import java.io.StringReader;
import java.util.Properties;

import org.junit.Test;

/**
 * The MO queue monitor's level, read from the running server's mo_queue_moniter.jsp lines.
 */
public class MOQueueMonitorServiceTest {

	/** What MonitorThread makes of a fetched page. */
	private static MonitorData page() throws Exception {
		Properties props = new Properties();
		// The status text is key=value lines, so Properties parses it; each key then becomes a
		// data entry on the snapshot.
		props.load(new StringReader(StatusPage.moQueue(ServerContext.bean("server_mo_core_gateway_server"))));
		// The 200 is the response code of a successful fetch; a MonitorData made this way is what
		// the service sees after a good poll.
		MonitorData data = new MonitorData(200);
		for (String k : props.stringPropertyNames()) {
			data.setData(k, props.getProperty(k));
		}
		return data;
	}

	private static void queue(int n) throws Exception {
		MOGatewayServer server = (MOGatewayServer) ServerContext.bean("server_mo_core_gateway_server");
		for (int i = 0; i < n; i++) {
			// Each MO gets its own value "l0", "l1", … in that position; the other fields are
			// fixed.
			server.putMOMessage("news", new MOMessage("cmcc", "12", new MSISDN("13800000001"), "C_G_I", null, "l" + i,
					false, MOMessage.CONTENT_TYPE_TEXT, "GBK", "hi".getBytes(), "beijing", "1000", "fee"));
		}
	}

	@Test
	public void aGrowingQueueOfTwentyOrMoreRaisesTheLevelOnePollAtATime() throws Exception {
		MOQueueMonitorService service = new MOQueueMonitorService();
		MonitorData first = page();
		// With no previous snapshot and a previous level of 0, the level is 0 whatever the queue
		// holds.
		assertEquals(0, service.calculate(null, 0, first));

		// The queue may already hold MOs from earlier tests, so growth is measured from this
		// starting count.
		int before = first.getDataAsInteger("news.left", 0);
		queue(25);
		MonitorData second = page();
		assertEquals(before + 25, second.getDataAsInteger("news.left", 0));
		// A growth of 25 from level 0 raises the level by one, to 1, not straight to a higher
		// value.
		assertEquals(1, service.calculate(first, 0, second));

		queue(1);
		MonitorData third = page();
		// One more MO, with the previous level 1, gives 2: a single step per poll.
		assertEquals(2, service.calculate(second, 1, third));
		// no growth: one step down
		assertEquals(1, service.calculate(third, 2, page()));
	}
}
