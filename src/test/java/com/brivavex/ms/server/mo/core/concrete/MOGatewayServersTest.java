/*
 * Builds a DefaultMOGatewayServer and an AdvanceMOGatewayServer by hand over temp queue folders,
 * and checks who may read which queue. Both take an ipAllows pattern covering 10.0.0.x. On top of
 * that, the default server maps a host to a product-name pattern from a properties file. The
 * advance server reads named queues, each with an allowed host, from XML and puts unmapped
 * products in a default queue. The refused helper asserts the exact MSException subclass thrown by
 * a get.
 */
package com.brivavex.ms.server.mo.core.concrete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.brivavex.ms.ServerContext;
import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.exception.InvalidRemoteHostException;
import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.exception.ProductNotExistsException;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.message.sms.SmSMOMessage;
import com.brivavex.ms.server.logic.product.ProductManager;
import com.brivavex.ms.server.mo.MessageArrivedListener;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Queue and host rules of DefaultMOGatewayServer and AdvanceMOGatewayServer. */
public class MOGatewayServersTest {

	/**
	 * IN is allowed and mapped, while OUT passes ipAllows but is given no product or queue of its
	 * own.
	 */
	private static final String IN = "10.0.0.1";
	private static final String OUT = "10.0.0.2";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static MOMessage mo() {
		return new SmSMOMessage("cmcc-2000", "10662000", "1", new MSISDN("13800000001"), "XW");
	}

	private static void refused(MessageArrivedListener server, String product, String host,
			Class<? extends MSException> expected) {
		try {
			server.getMOMessage(product, 0, host);
			// The get used a timeout of 0, so reaching fail means it returned instead of throwing.
			fail(product + " for " + host);
		} catch (MSException e) {
			assertEquals(expected, e.getClass());
		}
	}

	@Test
	public void defaultServerQueuesPerProductForAllowedHostsAndMappedProducts() throws Exception {
		File map = tmp.newFile("ip.properties");
		// IN may read products matching gam.*, which covers game but not news.
		Files.write(map.toPath(), (IN + "=gam.*\n").getBytes());
		DefaultMOGatewayServer server = new DefaultMOGatewayServer();
		server.setQueueRootDir(tmp.newFolder("q").getPath());
		server.setProductManager((ProductManager) ServerContext.bean("productManager"));
		server.setIpAllows("10\\.0\\.0\\..*");
		server.setProductIpMapFile(map.getPath());
		server.init();

		MOMessage m = mo();
		server.putMOMessage("game", m);
		// The star asks for every product: game holds the one MO and news is empty.
		Map info = server.queryQueuesInfo(new String[] { "*" }, 0, IN);
		assertEquals(1, info.get("game"));
		assertEquals(0, info.get("news"));
		assertEquals(m, server.getMOMessage("game", 0, IN));
		// The first get emptied the queue.
		assertNull(server.getMOMessage("game", 0, IN));

		// The unknown product is reported as such, even for a host that passes ipAllows.
		refused(server, "nosuch", IN, ProductNotExistsException.class);
		refused(server, "game", "192.168.0.1", InvalidRemoteHostException.class);
		refused(server, "news", IN, InvalidRemoteHostException.class);
		refused(server, "game", OUT, InvalidRemoteHostException.class);
	}

	@Test
	public void advanceServerUsesNamedQueuesAndSkipsStatusOnly() throws Exception {
		File map = tmp.newFile("queues.xml");
		// Queue q1 holds product news and is readable from IN. Any other product goes to the
		// default queue.
		Files.write(map.toPath(), ("<queues><queue name='q1' allowip='" + IN + "'><product>news</product></queue></queues>").getBytes());
		AdvanceProductQueueManager queues = new AdvanceProductQueueManager();
		queues.setQueueRootDir(tmp.newFolder("q").getPath());
		queues.setQueueProductMapFile(map.getPath());
		// init makes it the instance the monitor pages read: the running server's is put back
		Field self = AdvanceProductQueueManager.class.getDeclaredField("self");
		self.setAccessible(true);
		Object running = self.get(null);
		queues.init();
		self.set(null, running);
		AdvanceMOGatewayServer server = new AdvanceMOGatewayServer();
		server.setProductQueueManager(queues);
		server.setIpAllows("10\\.0\\.0\\..*");
		List<MOMessage> seen = new ArrayList<MOMessage>();
		// Every put reaches the listeners, the status-only MO included, so seen ends with three.
		server.setListeners(Collections.singletonList((p, mo) -> seen.add(mo)));
		server.init();

		MOMessage news = mo(), other = mo(), statusOnly = mo();
		statusOnly.setProperty(AdvanceMOGatewayServer.STATUS_ONLY, "true");
		server.putMOMessage("news", news);
		server.putMOMessage("game", other);
		server.putMOMessage("news", statusOnly);
		assertEquals(3, seen.size());

		// Sizes can be queried from OUT. q1 holds 1, because the status-only MO was not queued.
		Map info = server.queryQueuesInfo(new String[] { "q1", AdvanceProductQueueManager.DEFAULT_QUEUE_NAME }, 0, OUT);
		assertEquals(1, info.get("q1"));
		assertEquals(1, info.get(AdvanceProductQueueManager.DEFAULT_QUEUE_NAME));
		assertEquals(news, server.getMOMessage("q1", 0, IN));
		assertNull(server.getMOMessage("q1", 0, IN));
		// The default queue is taken from OUT, which q1 refuses below.
		assertEquals(other, server.getMOMessage(AdvanceProductQueueManager.DEFAULT_QUEUE_NAME, 0, OUT));

		// In this server a product name is not a queue name, so news is unknown.
		refused(server, "news", IN, ProductNotExistsException.class);
		// OUT passes ipAllows but is not q1's allowip.
		refused(server, "q1", OUT, InvalidRemoteHostException.class);
		refused(server, "q1", "192.168.0.1", InvalidRemoteHostException.class);
	}
}
