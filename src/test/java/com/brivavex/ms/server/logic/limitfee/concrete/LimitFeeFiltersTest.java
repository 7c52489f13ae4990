/*
 * Drives each limit-fee filter through passesThenRefuses: n ITEM MTs for one product, mobile and
 * channel must pass, and the next must be refused with an exact exception class. The xml and
 * channel filters are beans of the server context. conf builds a ConfLimitFeeManager from a temp
 * rules file, the context's region manager, and a DbInnerLimitFeeManager on a fresh TestDatabase.
 * Each test uses its own mobiles, so counts kept by the shared context beans do not mix between
 * tests. tearDown destroys the database when one was made.
 */
package com.brivavex.ms.server.logic.limitfee.concrete;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.brivavex.ms.ServerContext;
import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.authorize.MobileRegionManager;
import com.brivavex.ms.db.DBPoolConnectionManager;
import com.brivavex.ms.db.TestDatabase;
import com.brivavex.ms.exception.LimitFeeChannelDayDelException;
import com.brivavex.ms.exception.LimitFeeDayDelException;
import com.brivavex.ms.exception.LimitFeeDelException;
import com.brivavex.ms.exception.LimitFeeMonthDelException;
import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.sms.mt.MTTextMessage;
import com.brivavex.ms.server.mt.core.MTFilter;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * The three limit-fee filters: the server's xml and channel filters with their shipped rules, conf
 * filters on a fresh database with their own rules file. Mobiles: 139 is guangdong, 135 sichuan,
 * 138 beijing.
 */
public class LimitFeeFiltersTest {

	DBPoolConnectionManager db;

	@After
	public void tearDown() {
		// db stays null in tests that use only context beans.
		if (db != null) db.destroy();
	}

	/**
	 * Wraps the given lines in a limitfee root after an XML declaration. Files.write with lines
	 * writes UTF-8 by default, which matches the declaration.
	 */
	static String rules(String... lines) throws Exception {
		File f = File.createTempFile("limitfee", ".xml");
		f.deleteOnExit();
		Files.write(f.toPath(), Arrays.asList("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "<limitfee>", String.join("\n", lines), "</limitfee>"));
		return f.getPath();
	}

	/**
	 * Uses the fee argument as both category and fee type. Every MT has fee code I200 and price
	 * 200, so only the fee argument, product, mobile and channel vary.
	 */
	static MTMessage mt(String product, String fee, String mobile, String channel) {
		MTTextMessage m = new MTTextMessage("cmcc-2000", "", product, fee, channel, new MSISDN(mobile), new MSISDN(mobile), "hi");
		m.setFeeType(fee);
		m.setFeeCode("I200");
		m.setFeePrice(200);
		return m;
	}

	/** the first n MTs pass, the next is refused with e */
	static void passesThenRefuses(MTFilter f, int n, String product, String mobile, String channel, Class<? extends MSException> e) throws Exception {
		for (int i = 0; i < n; i++) {
			f.doMTFilter(mt(product, "ITEM", mobile, channel), null);
		}
		try {
			f.doMTFilter(mt(product, "ITEM", mobile, channel), null);
			fail();
		} catch (MSException x) {
			// assertSame on the class, so a subclass or a parent of the expected exception fails
			// the test.
			assertSame(e, x.getClass());
		}
	}

	ConfLimitFeeManager conf(String file) throws Exception {
		// A fresh database per conf call, so counts start at zero. They persist across calls
		// within one test.
		db = TestDatabase.create();
		DbInnerLimitFeeManager dao = new DbInnerLimitFeeManager();
		dao.setLimitfeedbconn(db);
		ConfLimitFeeManager m = new ConfLimitFeeManager();
		m.setConfigFile(file);
		m.setMobilerm((MobileRegionManager) ServerContext.bean("mobileRegionManager"));
		m.setDbLimitFeeManager(dao);
		m.init();
		return m;
	}

	@Test
	public void xmlRulesCountItemMTsByMonth() throws Exception {
		// shipped: cmcc sichuan item MTs, 3 a month
		MTFilter m = (MTFilter) ServerContext.bean("xmlLimitFeeManager");
		// A FREE MT is not counted: three ITEM MTs still pass and the fourth is refused. The final
		// 139 MT is not covered by the sichuan rule and passes.
		m.doMTFilter(mt("news", "FREE", "13500009701", null), null);
		passesThenRefuses(m, 3, "news", "13500009701", null, LimitFeeDelException.class);
		m.doMTFilter(mt("news", "ITEM", "13900009701", null), null);
	}

	@Test
	public void confRulesLimitByDayOrByMonthAndSkipWhitelistedNumbers() throws Exception {
		// The attribute is spelled privince, as these rules files use it.
		ConfLimitFeeManager m = conf(rules(
				"<limitfeerule id=\"day\" spid=\"cmcc-2000\" privince=\"guangdong\" product=\"news\" daynum=\"2\"/>",
				"<limitfeerule id=\"month\" spid=\"cmcc-2000\" privince=\"guangdong\" product=\"game\" monthnum=\"1\"/>",
				"<passtel tels=\"13900000009\"/>"));
		passesThenRefuses(m, 2, "news", "13900000001", null, LimitFeeDayDelException.class);
		passesThenRefuses(m, 1, "game", "13900000002", null, LimitFeeMonthDelException.class);
		for (int i = 0; i < 3; i++) {
			// A whitelisted number passes three ITEM MTs in one day, past the day rule's limit of
			// 2.
			m.doMTFilter(mt("news", "ITEM", "13900000009", null), null);
		}
	}

	@Test
	public void confSpecialRulesAloneDecideForTheirProduct() throws Exception {
		// The vote rule for news decides alone for that product: news gets 3 a day although the
		// general rule allows 1. game falls under the general rule and gets 1.
		ConfLimitFeeManager m = conf(rules(
				"<limitfeerule id=\"all\" spid=\"cmcc-2000\" privince=\"guangdong\" daynum=\"1\"/>",
				"<limitfeerule id=\"vote\" spid=\"cmcc-2000\" privince=\"guangdong\" product=\"news\" isvote=\"1\" daynum=\"3\"/>"));
		passesThenRefuses(m, 3, "news", "13900000003", null, LimitFeeDayDelException.class);
		passesThenRefuses(m, 1, "game", "13900000004", null, LimitFeeDayDelException.class);
	}

	@Test
	public void channelRulesCountTheItemMTsOfTheirChannel() throws Exception {
		// shipped: cmcc beijing item MTs of channel SP_WEB_002, 2 a day
		MTFilter m = (MTFilter) ServerContext.bean("channelLimitFeeManager");
		passesThenRefuses(m, 2, "news", "13800009701", "SP_WEB_002", LimitFeeChannelDayDelException.class);
		// A different channel passes for the same mobile even after the SP_WEB_002 limit was
		// reached.
		m.doMTFilter(mt("news", "ITEM", "13800009701", "SP_WEB_001"), null);
	}
}
