/*
 * Sends SyncOrderRelationReq envelopes through an AxisServer built from the shipped
 * server-config.wsdd, then checks the SOAP reply, the stored subscription row and the MO queued by
 * the server's wiring. sync fills the request fields, post hands the envelope to Axis the way the
 * servlet transport would, and row reads the cmcc-2000 row back by mobile and fee code. The engine
 * is created once per class, after ServerContext.get(), and is shared by all tests.
 */
package com.brivavex.ms.server.logic.provision.cmcc.concrete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brivavex.ms.ServerContext;
import com.brivavex.ms.server.logic.subscribe.concrete.SubscribeItemImpl;
import com.brivavex.ms.server.logic.subscribe.concrete.SubscribeManagerImpl;
import com.brivavex.ms.server.mo.MOPathTest;

import java.util.Base64;

import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.server.AxisServer;
import org.apache.axis.transport.http.HTTPConstants;
import org.junit.BeforeClass;
import org.junit.Test;

/** CMCC order-relation sync through Axis's own engine with the shipped server-config.wsdd and the server's wiring. */
public class ProvisionSoapMessageHandlerTest {

	static AxisServer axis;

	@BeforeClass
	public static void start() throws Exception {
		ServerContext.get();
		axis = new AxisServer(new FileProvider("src/main/webapp/WEB-INF/server-config.wsdd"));
	}

	/** Posts a SyncOrderRelationReq the way AxisServlet hands it over; returns the reply. */
	static String sync(String tx, String spid, String mobile, int action, String serviceId, String featureStr) throws Exception {
		// FeatureStr is sent Base64-encoded from the platform's default charset, and the
		// transaction id also serves as the LinkID with an L prefix.
		String req = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Header>"
				+ "<TransactionID xmlns=\"http://www.monternet.com/dsmp/schemas/\">" + tx + "</TransactionID></SOAP-ENV:Header><SOAP-ENV:Body>"
				+ "<SyncOrderRelationReq xmlns=\"http://www.monternet.com/dsmp/schemas/\"><Version>1.5.0</Version><MsgType>SyncOrderRelationReq</MsgType>"
				+ "<Send_Address><DeviceType>0</DeviceType><DeviceID>0011</DeviceID></Send_Address><Dest_Address><DeviceType>400</DeviceType><DeviceID>" + spid + "</DeviceID></Dest_Address>"
				+ "<FeeUser_ID><UserIDType>1</UserIDType><MSISDN>" + mobile + "</MSISDN><PseudoCode/></FeeUser_ID>"
				+ "<DestUser_ID><UserIDType>1</UserIDType><MSISDN>" + mobile + "</MSISDN><PseudoCode/></DestUser_ID>"
				+ "<LinkID>L" + tx + "</LinkID><ActionID>" + action + "</ActionID><ActionReasonID>1</ActionReasonID><SPID>" + spid + "</SPID>"
				+ "<SPServiceID>" + serviceId + "</SPServiceID><AccessMode>3</AccessMode>"
				+ "<FeatureStr>" + Base64.getEncoder().encodeToString(featureStr.getBytes()) + "</FeatureStr>"
				+ "</SyncOrderRelationReq></SOAP-ENV:Body></SOAP-ENV:Envelope>";
		return post(req);
	}

	static String post(String req) throws Exception {
		// Setting the transport and the servlet path info lets Axis route the message to the
		// ProvisionService endpoint as AxisServlet would; remoteaddr gives the handler a caller
		// address.
		MessageContext mc = new MessageContext(axis);
		mc.setTransportName("http");
		mc.setProperty(HTTPConstants.MC_HTTP_SERVLETPATHINFO, "/ProvisionService");
		mc.setProperty("remoteaddr", "127.0.0.1");
		mc.setRequestMessage(new Message(req));
		axis.invoke(mc);
		// Returns the reply envelope as text, whatever hRet it carries.
		return mc.getResponseMessage().getSOAPPartAsString();
	}

	static SubscribeItemImpl row(String mobile, String feecode) throws Exception {
		return ((SubscribeManagerImpl) ServerContext.bean("subscribeManager")).queryUniqSubscribeItem(mobile, "cmcc-2000", feecode, true);
	}

	@Test
	public void subscribeThenCancelRecordsTheRowAndQueuesTheMOs() throws Exception {
		// ActionID 1 orders M500 for SPID 2000, and the reply must echo T9101 and report hRet 0.
		String reply = sync("T9101", "2000", "13800009101", 1, "M500", "");
		assertTrue(reply, reply.contains(">T9101</dsmp:TransactionID>") && reply.contains("<hRet>0</hRet>"));
		assertEquals(11, row("13800009101", "M500").getStatus());
		// no FeatureStr: the fee code's subscribe trigger gives the MO, stamped to news
		assertNotNull(MOPathTest.queued("news", "13800009101", "DY"));

		// ActionID 2 on the same mobile and fee code moves the row from 11 to 99 and queues a TD
		// MO.
		assertTrue(sync("T9102", "2000", "13800009101", 2, "M500", "").contains("<hRet>0</hRet>"));
		assertEquals(99, row("13800009101", "M500").getStatus());
		assertNotNull(MOPathTest.queued("news", "13800009101", "TD"));
	}

	@Test
	public void featureStrGivesSpCodeToicpAndCommand() throws Exception {
		// The decoded FeatureStr "1066200088 YX" supplies the command YX and the code 1066200088,
		// whose first eight digits become the row's sp code; the MO and the row go to product
		// game, not news.
		sync("T9103", "2000", "13800009103", 1, "M500", "1066200088 YX");
		assertNotNull(MOPathTest.queued("game", "13800009103", "YX"));
		assertEquals("10662000", row("13800009103", "M500").getSpcode());
		assertEquals("game", row("13800009103", "M500").getProduct());
	}

	@Test
	public void unknownNodeAndFeeCodeGetTheirHRet() throws Exception {
		// SPID 9999 matches no node and gets hRet 1, while fee code M999 is unknown and gets hRet
		// 4004.
		assertTrue(sync("T9104", "9999", "13800009104", 1, "M500", "").contains("<hRet>1</hRet>"));
		assertTrue(sync("T9105", "2000", "13800009104", 1, "M999", "").contains("<hRet>4004</hRet>"));
		// a FeatureStr toicp with no digit fails the order, which the reply must not call a success
		assertTrue(sync("T9106", "2000", "13800009106", 1, "M500", "106620001XW DY").contains("<hRet>1</hRet>"));
		// a request the handler cannot process is not answered as a success
		assertTrue(post("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Header><TransactionID xmlns=\"http://www.monternet.com/dsmp/schemas/\">T9107</TransactionID>"
				+ "</SOAP-ENV:Header><SOAP-ENV:Body><SyncOrderRelationReq xmlns=\"http://www.monternet.com/dsmp/schemas/\"><Version>1.5.0</Version></SyncOrderRelationReq></SOAP-ENV:Body></SOAP-ENV:Envelope>").contains("<hRet>1</hRet>"));
	}
}
