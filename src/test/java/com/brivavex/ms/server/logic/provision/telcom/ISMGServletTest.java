/*
 * Posts ISMP SOAP notifications to a newly built ISMGServlet through Spring's mock request and
 * response. It checks the reply text together with the subscription rows and MOs that the wired
 * orderRelationUpdater produces. post wraps any request element and its fields in an envelope,
 * notify fills an orderRelationUpdateNotifyReq, and the tests read state back through the
 * context's beans and its database pool.
 */
package com.brivavex.ms.server.logic.provision.telcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brivavex.ms.ServerContext;
import com.brivavex.ms.db.DBPoolConnectionManager;
import com.brivavex.ms.server.logic.subscribe.concrete.SubscribeManagerImpl;
import com.brivavex.ms.server.mo.MOPathTest;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Telecom ISMP notifications through ISMGServlet and the wired orderRelationUpdater. */
public class ISMGServletTest {

	static String post(String name, String fields) throws Exception {
		// Makes sure the context exists before the servlet handles the request.
		ServerContext.get();
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/ismg");
		req.setContent(("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ "<" + name + " xmlns=\"http://req.sp.ismp.chinatelecom.com\">" + fields + "</" + name + "></soapenv:Body></soapenv:Envelope>").getBytes("UTF-8"));
		MockHttpServletResponse resp = new MockHttpServletResponse();
		new ISMGServlet().service(req, resp);
		return resp.getContentAsString();
	}

	static String notify(String streamingNo, int opType, String mobile, String productId) throws Exception {
		return post("orderRelationUpdateNotifyReq", "<streamingNo>" + streamingNo + "</streamingNo><OPType>" + opType + "</OPType><userID>" + mobile
				+ "</userID><userIDType>0</userIDType><productID>" + productId + "</productID><packageID/>");
	}

	@Test
	public void opTypesSetTheSubscriptionStatusAndSubscribeQueuesTheMO() throws Exception {
		SubscribeManagerImpl subs = (SubscribeManagerImpl) ServerContext.bean("subscribeManager");
		// Pairs of OPType and the status expected afterwards, applied in order to one mobile so
		// that each step acts on the row the previous step left: 0 gives 11, 3 gives 99, 2 gives
		// 11 again, 1 gives 62.
		int[][] opTypeToStatus = { { 0, 11 }, { 3, 99 }, { 2, 11 }, { 1, 62 } };
		for (int[] t : opTypeToStatus) {
			String reply = notify("S930" + t[0], t[0], "13300009301", "135000000001");
			// Each reply must be the matching return element, report resultCode 0 and echo the
			// streamingNo, for example S9300 for OPType 0.
			assertTrue(reply, reply.contains("<orderRelationUpdateNotifyReturn") && reply.contains(">0</resultCode>")
					&& reply.contains(">S930" + t[0] + "</streamingNo>"));
			assertEquals("OPType " + t[0], t[1], subs.queryUniqSubscribeItem("13300009301", "telcom-2000", "135000000001", true).getStatus());
			if (t[0] == 0) assertNotNull(MOPathTest.queued("news", "13300009301", "DY"));
		}
	}

	@Test
	public void unknownFeeCodeGets14() throws Exception {
		// Product 135999999999 is not a known fee code and is answered with resultCode 14.
		assertTrue(notify("S9302", 0, "13300009302", "135999999999").contains(">14</resultCode>"));
	}

	@Test
	public void aRenewalTakesTheCommandAndToicpStoredWithTheSubscription() throws Exception {
		// The first subscription queues a DY MO with toicp 10659900.
		notify("S9306", 0, "13300009306", "135000000001");
		assertEquals("10659900", MOPathTest.queued("news", "13300009306", "DY").getToicp());
		// Rewrites attr2 of this mobile's row directly in USER_SUBSCRIBE; exactly one row must
		// change, so the mobile must not be used by any other test.
		try (Connection c = ((DBPoolConnectionManager) ServerContext.bean("poolConnectionManager")).getConnection();
				PreparedStatement ps = c.prepareStatement("UPDATE USER_SUBSCRIBE SET attr2=? WHERE mobile=?")) {
			ps.setString(1, "DY 106599001");
			ps.setString(2, "13300009306");
			assertEquals(1, ps.executeUpdate());
		}
		// OPType 2 then queues DY with toicp 106599001, both read from the attr2 stored above.
		notify("S9307", 2, "13300009306", "135000000001");
		assertEquals("106599001", MOPathTest.queued("news", "13300009306", "DY").getToicp());
	}

	@Test
	public void consumeAndManagementNotificationsAreAnswered() throws Exception {
		// The userID comes in tel:+86 form, and the reply's streamingNo sits in the rsp namespace.
		String consume = post("serviceConsumeNotifyReqPara", "<streamingNo>S9303</streamingNo><userID>tel:+8613300009303</userID><linkID>L1</linkID><productID>135000000001</productID>");
		assertTrue(consume, consume.contains("<serviceConsumeNotifyReturn") && consume.contains(">0</resultCode><streamingNo xmlns=\"http://rsp.sp.ismp.chinatelecom.com\">S9303<"));
		// a notification that cannot be processed is not answered as a success
		assertTrue(post("serviceConsumeNotifyReqPara", "<streamingNo>S9305</streamingNo><userID>13300009305</userID>").contains(">99</resultCode>"));
		// A management notice only needs its streamingNo echoed in a notifyManagementInfoReturn.
		String info = post("notifyManagementInfoReq", "<streamingNo>S9304</streamingNo>");
		assertTrue(info, info.contains("<notifyManagementInfoReturn") && info.contains(">S9304</streamingNo>"));
	}
}
