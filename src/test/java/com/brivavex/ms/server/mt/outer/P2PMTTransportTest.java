/*
 * Starts a JDK HttpServer on gateway.http.port that records the URI of each request to
 * /queue/sendmsg.jsp and answers 200 with no body. The test then hands a text MT for node cmcc_p2p
 * straight to the core gateway server's messageArrived, bypassing any client transport. It checks
 * the query string the sender produced. It then checks that the statistics gateway's MT push count
 * rose by exactly one from the value read before the send.
 */
package com.brivavex.ms.server.mt.outer;

import static org.junit.Assert.assertEquals;

import com.brivavex.ms.ServerContext;
import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.message.sms.mt.MTTextMessage;
import com.brivavex.ms.server.logic.stat.StatisticsGateway;
import com.brivavex.ms.server.mt.core.concrete.DefaultMTGatewayServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * An MT routed to node cmcc_p2p goes out through sender_p2p as the P2P GET on the operator
 * gateway's HTTP port and is counted by the statistics gateway.
 */
public class P2PMTTransportTest {

	@Test
	public void anMTRoutedToTheP2PSenderIsSentAsAGetAndCounted() throws Exception {
		BlockingQueue<URI> gets = new LinkedBlockingQueue<URI>();
		HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", ServerContext.port("gateway.http.port")), 0);
		gateway.createContext("/queue/sendmsg.jsp", ex -> {
			gets.add(ex.getRequestURI());
			// A length of -1 tells the HttpServer that the response has no body.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		gateway.start();
		StatisticsGateway stat = (StatisticsGateway) ServerContext.bean("statisticsGateway");
		// The count is read before sending because earlier tests may already have pushed MTs; only
		// the increase is asserted.
		int counted = stat.getMtPushNum();
		try {
			MTTextMessage m = new MTTextMessage("cmcc-2000", "", "game", "FREE", null, new MSISDN("13800000071"), new MSISDN("13800000071"), "点对点p2p");
			m.setNode("cmcc_p2p");
			((DefaultMTGatewayServer) ServerContext.bean("server_mt_core_gateway_server")).messageArrived(m);
			URI get = gets.poll(5, TimeUnit.SECONDS);
			// URI.getQuery returns the decoded query, so the Chinese text compares directly with
			// the text the message was built with.
			assertEquals("t=-1&p=13800000071&m=点对点p2p", get.getQuery());
			// The count can change after the GET has been answered, so it is polled up to 100
			// times at 20 ms, about 2 seconds, before the exact check.
			for (int i = 0; i < 100 && stat.getMtPushNum() == counted; i++) Thread.sleep(20);
			assertEquals(counted + 1, stat.getMtPushNum());
		} finally {
			// stop(0) closes the listener at once so later tests can bind gateway.http.port.
			gateway.stop(0);
		}
	}
}
