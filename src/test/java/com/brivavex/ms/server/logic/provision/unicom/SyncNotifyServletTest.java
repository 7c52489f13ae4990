/*
 * Posts a SOAP-encoded orderRelationUpdateNotify to a newly built SyncNotifyServlet through
 * Spring's mock request and checks the reply text. The body element only points at a multiRef by
 * href, and two of that multiRef's fields are further multiRefs, so the fields can be reached only
 * by following the references.
 */
package com.brivavex.ms.server.logic.provision.unicom;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Unicom VAC orderRelationUpdateNotify (SOAP encoded, fields in multiRefs) answered by SyncNotifyServlet. */
public class SyncNotifyServletTest {

	@Test
	public void orderRelationUpdateNotifyIsAnsweredWithItsRecordSequenceId() throws Exception {
		// Encoding attributes shared by every multiRef element below.
		String enc = "soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" soapenc:root=\"0\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\"";
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/vac");
		req.setContent(("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>"
				+ "<ns1:orderRelationUpdateNotify xmlns:ns1=\"urn:vac-test\"><orderRelationUpdateNotifyRequest href=\"#id0\"/></ns1:orderRelationUpdateNotify>"
				+ "<multiRef id=\"id0\" " + enc + " xmlns:ns2=\"urn:vac-req\"><recordSequenceId>R9401</recordSequenceId><userIdType href=\"#id1\"/>"
				+ "<userId>13000009401</userId><serviceType>90</serviceType><spId>9000</spId><productId>I100</productId><updateType href=\"#id2\"/>"
				+ "<updateTime>20240101120000</updateTime><linkId/><content>XW</content></multiRef>"
				+ "<multiRef id=\"id1\" " + enc + ">1</multiRef><multiRef id=\"id2\" " + enc + ">1</multiRef>"
				+ "</soapenv:Body></soapenv:Envelope>").getBytes("UTF-8"));
		MockHttpServletResponse resp = new MockHttpServletResponse();
		new SyncNotifyServlet().service(req, resp);
		String reply = resp.getContentAsString();
		// The reply must repeat both namespace declarations of the request, the recordSequenceId
		// R9401 and resultCode 0.
		assertTrue(reply, reply.contains("xmlns:ns1=\"urn:vac-test\"") && reply.contains("xmlns:ns2=\"urn:vac-req\"")
				&& reply.contains(">R9401</recordSequenceId>") && reply.contains(">0</resultCode>"));
	}
}
