/*
 * Drives reverseUnsubProduct of the provisionServer bean on a seeded subscription row and checks
 * the row's status afterwards. For cmcc-2000 the node's reverse-unsubscribe URL is pointed at an
 * HttpServer on a free local port, which records the request and answers with an
 * UnSubscribeServiceResp carrying hRet 0. The URL is restored and the server stopped in a finally
 * block. For telcom-2000 no HTTP exchange is set up, and only the result and the status are
 * checked.
 */
package com.brivavex.ms.server.logic.provision.cmcc.concrete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivavex.ms.ServerContext;
import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.server.logic.operator.Node;
import com.brivavex.ms.server.logic.operator.OperatorNodeManager;
import com.brivavex.ms.server.logic.provision.ReverseUnsubManager;
import com.brivavex.ms.server.logic.provision.ReverseUnsubManager.ResultObject;
import com.brivavex.ms.server.logic.subscribe.concrete.SubscribeManagerImpl;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** CMCC reverse unsubscribe through the wiring; the MISC side is this test's own HTTP listener. */
public class ProvisionServerImplTest {

	@Test
	public void reverseUnsubPostsUnSubscribeServiceReqAndMarksTheRow90() throws Exception {
		SubscribeManagerImpl subs = (SubscribeManagerImpl) ServerContext.bean("subscribeManager");
		// Seeds a row with status 11 and fee code M500; M500 is what the outgoing request must
		// carry as SPServiceID.
		subs.createItem("13800009201", "cmcc-2000", "news", null, 11, "", "10662000", "MONTH", "M500");
		StringBuilder received = new StringBuilder();
		// Port 0 lets the OS choose a free port, which is read back through getAddress when the
		// URL is built.
		HttpServer misc = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		misc.createContext("/misc", ex -> {
			String req = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
			received.append(req);
			// The reply repeats the request's TransactionID in its header.
			Matcher tx = Pattern.compile("TransactionID[^>]*>([^<]*)<").matcher(req);
			tx.find();
			byte[] resp = ("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Header>"
					+ "<TransactionID xmlns=\"http://www.monternet.com/dsmp/schemas/\">" + tx.group(1) + "</TransactionID></SOAP-ENV:Header>"
					+ "<SOAP-ENV:Body><UnSubscribeServiceResp xmlns=\"http://www.monternet.com/dsmp/schemas/\"><MsgType>UnSubscribeServiceResp</MsgType>"
					+ "<Version>1.5.0</Version><hRet>0</hRet></UnSubscribeServiceResp></SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			ex.sendResponseHeaders(200, resp.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(resp);
			}
		});
		misc.start();
		Node node = ((OperatorNodeManager) ServerContext.bean("operatorNodeManager")).getNode("cmcc-2000", "cmcc_all");
		String url = node.getReverseUnSubUrl();
		// The node bean is shared by the whole context, so its URL is swapped only for this call
		// and put back below.
		node.setReverseUnSubUrl("http://127.0.0.1:" + misc.getAddress().getPort() + "/misc");
		try {
			ResultObject ro = ((ReverseUnsubManager) ServerContext.bean("provisionServer")).reverseUnsubProduct("cmcc-2000",
					new MSISDN("13800009201"), "news", "test");
			assertEquals("1,1,success [0]", ro.toString());
		} finally {
			node.setReverseUnSubUrl(url);
			misc.stop(0);
		}
		// SPID 2000 is the numeric part of cmcc-2000; the recorded request is the assertion
		// message.
		assertTrue(received.toString(), received.toString().matches("(?s).*<UnSubscribeServiceReq.*<SPID>2000</SPID><SPServiceID>M500</SPServiceID>.*"));
		assertEquals(90, subs.queryUniqSubscribeItem("13800009201", "cmcc-2000", "M500", true).getStatus());
	}

	@Test
	public void anotherMiscTypeIsOnlyMarked93() throws Exception {
		SubscribeManagerImpl subs = (SubscribeManagerImpl) ServerContext.bean("subscribeManager");
		// Seeds the row the same way, with a telcom-2000 mobile and fee code 135000000001.
		subs.createItem("13300009202", "telcom-2000", "news", null, 11, "", "10659900", "MONTH", "135000000001");
		ResultObject ro = ((ReverseUnsubManager) ServerContext.bean("provisionServer")).reverseUnsubProduct("telcom-2000",
				new MSISDN("13300009202"), "news", "test");
		assertTrue(ro.toString(), ro.isSuccess());
		// The call reports success and the row ends at 93, not the 90 of the cmcc path.
		assertEquals(93, subs.queryUniqSubscribeItem("13300009202", "telcom-2000", "135000000001", true).getStatus());
	}
}
