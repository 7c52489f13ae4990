/*
 * Drives MTs through the server's MT path and reads what arrives at an OperatorGatewayDouble
 * started once for the class. Some tests send through a BeepMTTransport client on mt.beep.port;
 * others call messageArrived on the gateway server bean directly. Each test reads back only the
 * MTs addressed to its own mobiles, checking fee code, type, price, node and spcode as set by the
 * server. Refusals are checked as the exception the client or server throws, and one is also
 * checked through the statistics gateway and the monthly T_EXCEPTION table.
 */
package com.brivavex.ms.server.mt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivavex.ms.ServerContext;
import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.client.mt.concrete.BeepMTTransport;
import com.brivavex.ms.db.DBPoolConnectionManager;
import com.brivavex.ms.exception.FeeCodeNotExistsException;
import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.exception.ProductNotExistsException;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.sms.mt.MTTextMessage;
import com.brivavex.ms.message.sms.mt.MTWapushMessage;
import com.brivavex.ms.server.logic.operator.concrete.XmlNode;
import com.brivavex.ms.server.mo.OperatorGatewayDouble;
import com.brivavex.ms.server.mt.core.concrete.DefaultMTDispatcher;
import com.brivavex.ms.server.mt.core.concrete.DefaultMTGatewaySender;
import com.brivavex.ms.server.mt.core.concrete.DefaultMTGatewayServer;
import com.brivavex.ms.server.mt.core.exstat.StatisticsGateway;
import com.brivavex.tools.text.DateUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MTs sent to the server's MT BEEP port go through the pipeline, the dispatcher and a sender to the
 * operator gateway (a recording double on gateway.beep.port); refused ones come back as ERR 599.
 */
public class MTPathTest {

	/**
	 * Shared by every test in the class: started in startGateway and closed in stopGateway.
	 */
	static OperatorGatewayDouble gateway;

	@BeforeClass
	public static void startGateway() throws Exception {
		gateway = new OperatorGatewayDouble("beep://brivavex.com/mt");
	}

	@AfterClass
	public static void stopGateway() throws Exception {
		gateway.close();
	}

	/**
	 * The mobile fills both MSISDN arguments. The fee code may be null, which leaves the choice to
	 * the server as theFeeCodeFollowsTheFeeCategory shows.
	 */
	static MTTextMessage mt(String spid, String product, String fee, String feeCode, String mobile) {
		MTTextMessage m = new MTTextMessage(spid, "", product, fee, null, new MSISDN(mobile), new MSISDN(mobile), "hello");
		m.setFeeCode(feeCode);
		return m;
	}

	static BeepMTTransport client() throws Exception {
		BeepMTTransport t = new BeepMTTransport();
		t.setHost("127.0.0.1");
		t.setPort(ServerContext.port("mt.beep.port"));
		return t;
	}

	/**
	 * Tests that use this skip the BEEP transport and hand the MT straight to the server bean.
	 */
	static DefaultMTGatewayServer server() throws Exception {
		return (DefaultMTGatewayServer) ServerContext.bean("server_mt_core_gateway_server");
	}

	@Test
	public void anMTSentOverBeepReachesTheOperatorGatewayThroughItsOperatorsSender() throws Exception {
		DefaultMTGatewaySender unicom = (DefaultMTGatewaySender) ServerContext.bean("sender_unicom");
		// The success count is read before sending so that only the increase caused by this test
		// is compared.
		long unicomSent = unicom.getTotalSendSuccNum();
		BeepMTTransport client = client();
		try {
			client.send(mt("cmcc-2000", "news", "ITEM", "I200", "13800000021"));
			// This MT is FREE with a null fee code and is expected at the gateway with fee code
			// F0.
			client.send(mt("unicom-9000", "game", "FREE", null, "13000000021"));
		} finally {
			client.close();
		}
		MTMessage m = gateway.mtsTo("13800000021", 1).get(0);
		assertEquals("I200", m.getFeeCode());
		assertEquals("ITEM", m.getFeeType());
		assertEquals(200, m.getFeePrice());
		assertEquals("cmcc_all", m.getNode());
		assertEquals("10662000", m.getSpCode());
		assertEquals("F0", gateway.mtsTo("13000000021", 1).get(0).getFeeCode());
		// counted once the gateway's answer is back
		for (int i = 0; i < 250 && unicom.getTotalSendSuccNum() == unicomSent; i++) {
			Thread.sleep(20);
		}
		assertEquals(unicomSent + 1, unicom.getTotalSendSuccNum());
	}

	@Test
	public void aRefusedMTComesBackAsItsExceptionAndIsRecorded() throws Exception {
		StatisticsGateway exstat = (StatisticsGateway) ServerContext.bean("exstatisticsGateway");
		// The push count is read first; the refused MT must still raise it by exactly one.
		int queued = exstat.getMtPushNum();
		DBPoolConnectionManager pool = (DBPoolConnectionManager) ServerContext.bean("poolConnectionManager");
		BeepMTTransport client = client();
		try {
			client.send(mt("cmcc-2000", "nosuch", "FREE", null, "13800000022"));
			fail();
		} catch (ProductNotExistsException e) {
			// ERR 599 parsed back into the server's exception
		} finally {
			client.close();
		}
		assertEquals(queued + 1, exstat.getMtPushNum());
		// The exception table is named by today's date as yyyyMM.
		String table = "T_EXCEPTION_" + DateUtil.formatDate(new Date(), "yyyyMM");
		int rows = 0;
		// Polls up to 200 times at 50 ms, about ten seconds, for the row to appear.
		for (int i = 0; i < 200 && rows == 0; i++) {
			Thread.sleep(50);
			try (Connection c = pool.getConnection();
					PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM " + table + " WHERE \"PRODUCT\" = ? AND \"REPORT\" = ?")) {
				ps.setString(1, "nosuch");
				ps.setString(2, "ProductNotExistsException");
				ResultSet rs = ps.executeQuery();
				rs.next();
				rows = rs.getInt(1);
			} catch (java.sql.SQLException tableNotYetMade) {
			}
		}
		// Exactly one row must match product nosuch with report ProductNotExistsException.
		assertEquals(1, rows);
	}

	@Test
	public void theFeeCodeFollowsTheFeeCategory() throws Exception {
		// The FREE MT sent with I200 must arrive with F0 and type FREE, the MONTH one with M500
		// must arrive priced 500, and an ITEM MT with no fee code is refused.
		server().messageArrived(mt("cmcc-2000", "news", "FREE", "I200", "13900000031"));
		server().messageArrived(mt("cmcc-2000", "news", "MONTH", "M500", "13900000032"));
		MTMessage free = gateway.mtsTo("13900000031", 1).get(0);
		assertEquals("F0", free.getFeeCode());
		assertEquals("FREE", free.getFeeType());
		MTMessage month = gateway.mtsTo("13900000032", 1).get(0);
		assertEquals("MONTH", month.getFeeType());
		assertEquals(500, month.getFeePrice());
		try {
			server().messageArrived(mt("cmcc-2000", "news", "ITEM", null, "13900000033"));
			fail();
		} catch (FeeCodeNotExistsException e) {
		}
	}

	@Test
	public void nodesFallBackToTheGlobalNodeAndTheOperatorsDefaultSender() throws Exception {
		MTTextMessage m = mt("cmcc-2000", "news", "FREE", null, "13700000041");
		// An unknown node must come out as cmcc_all.
		m.setNode("nosuch");
		server().messageArrived(m);
		assertEquals("cmcc_all", gateway.mtsTo("13700000041", 1).get(0).getNode());

		DefaultMTDispatcher dispatcher = (DefaultMTDispatcher) ServerContext.bean("mtDispatcher");
		// A node of region bj under cmcc-2000 gets sender_cmcc, while an unknown spid gets no
		// sender at all (null).
		assertSame(ServerContext.bean("sender_cmcc"), dispatcher.getSenderByNode(new XmlNode("cmcc-2000", "cmcc_bj", "bj", "", "", "")));
		assertNull(dispatcher.getSenderByNode(new XmlNode("nosuch", "cmcc_all", "", "", "", "")));
	}

	/** The filters keyed on operators, regions and channels of the shipped config. */
	@Test
	public void theShippedOperatorsRegionsAndChannelsBringTheirFiltersIntoPlay() throws Exception {
		// On channel Phone_LEMON_LEMON045 the ITEM MT must arrive with fee code F0.
		MTTextMessage phone = mt("cmcc-2000", "news", "ITEM", "I200", "13500009211");
		phone.setChannel("Phone_LEMON_LEMON045");
		server().messageArrived(phone);
		assertEquals("F0", gateway.mtsTo("13500009211", 1).get(0).getFeeCode());

		// The MONTH MT of spid unicom-lcl-57409 must arrive as FREE with price 0.
		server().messageArrived(mt("unicom-lcl-57409", "news", "MONTH", "M600", "13100000211"));
		MTMessage zj = gateway.mtsTo("13100000211", 1).get(0);
		assertEquals("FREE", zj.getFeeType());
		assertEquals(0, zj.getFeePrice());

		MSISDN jiangsu = new MSISDN("13500020211");
		// This wapush must arrive as a text MT whose content is the title, a colon and the URL.
		server().messageArrived(new MTWapushMessage("cmcc-2000", "", jiangsu, jiangsu, "ivr_freepush", "FREE", null, "http://w.cn/a", "title"));
		MTMessage push = gateway.mtsTo("13500020211", 1).get(0);
		assertTrue(push instanceof MTTextMessage);
		assertEquals("title:http://w.cn/a", push.getContentAsString());

		try {
			// The ITEM MT to this mobile is refused with the message "discard by cmccLanjie".
			server().messageArrived(mt("cmcc-2000", "news", "ITEM", "I200", "13500010211"));
			fail("cmcc-2000 item MTs to Shanghai are dropped");
		} catch (MSException e) {
			assertEquals("discard by cmccLanjie", e.getMessage());
		}
	}
}
