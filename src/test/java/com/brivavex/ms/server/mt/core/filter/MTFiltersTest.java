/*
 * Calls each MT filter the way DefaultMTGatewayServer calls it, through doMTFilter with a fee code
 * that is null unless the filter needs one. Where a filter has rules, the server's bean is used
 * with the shipped rules files; otherwise a new one is built with a proxy SubscribeManager.
 * Refusals are checked as the exact exception class thrown, and accepted MTs by the fee fields,
 * product, channel or content that come back. Filter beans keep their state across tests, so each
 * test uses its own mobiles.
 */
package com.brivavex.ms.server.mt.core.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivavex.ms.ServerContext;
import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.exception.BlackListUserException;
import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.exception.ProductInnerException;
import com.brivavex.ms.exception.ProhibitWordException;
import com.brivavex.ms.exception.UnicomSpeicalException;
import com.brivavex.ms.exception.WangMengYouDaoException;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.sms.mt.MTSMCMessage;
import com.brivavex.ms.message.sms.mt.MTTextMessage;
import com.brivavex.ms.message.sms.mt.MTWapushMessage;
import com.brivavex.ms.server.logic.operator.FeeCode;
import com.brivavex.ms.server.logic.operator.concrete.XmlFeeCode;
import com.brivavex.ms.server.logic.subscribe.SubscribeManager;
import com.brivavex.ms.server.logic.subscribe.concrete.SubscribeItemImpl;
import com.brivavex.ms.server.mt.core.MTFilter;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each MT filter called as DefaultMTGatewayServer calls it: the server's own filter beans (with the
 * shipped rules files) where they have rules, new ones otherwise.
 */
public class MTFiltersTest {

	@BeforeClass
	public static void startServer() throws Exception {
		// Loads the server context once, so the filter beans and their rules files exist before
		// any test fetches them.
		ServerContext.get();
	}

	static MTFilter bean(String id) throws Exception {
		return (MTFilter) ServerContext.bean(id);
	}

	/** an MT as the after-filters get it: fee code, type and price set by the server */
	static MTTextMessage mt(String spid, String fee, String mobile, String channel, String content) {
		MTTextMessage m = new MTTextMessage(spid, "", "news", fee, channel, new MSISDN(mobile), new MSISDN(mobile), content);
		m.setFeeType(fee);
		// FREE MTs get fee code F0 and price 0; any other category gets I100 priced 100.
		m.setFeeCode(fee.equals("FREE") ? "F0" : "I100");
		m.setFeePrice(fee.equals("FREE") ? 0 : 100);
		return m;
	}

	static MTWapushMessage wapush(String spid) {
		// A free wapush to 13000000071 with content "title" and a URL, under the given spid.
		return new MTWapushMessage(spid, "", new MSISDN("13000000071"), new MSISDN("13000000071"), "news", "FREE", null, "http://w.cn/a", "title");
	}

	/**
	 * code("sichuan", 200) gives an ITEM fee code I200 priced 200 on node sichuan for cmcc-2000.
	 */
	static FeeCode code(String node, int price) {
		return new XmlFeeCode("cmcc-2000", node, "I" + price, "ITEM", price, "USING", "", "");
	}

	/**
	 * Passes a null fee code. assertSame demands the exact class, so a subclass of the expected
	 * exception fails the test.
	 */
	static void refused(MTFilter f, MTMessage m, Class<? extends MSException> e) {
		try {
			f.doMTFilter(m, null);
			fail("not refused: " + m);
		} catch (MSException x) {
			assertSame(e, x.getClass());
		}
	}

	@Test
	public void blackListAsksTheLocalListForZeroNumbersAndMobileClientForTheOthers() throws Exception {
		// Writes both numbers to a temporary list file and points mobileclient.list.file at it;
		// the old value is set back in finally.
		File list = File.createTempFile("mobileclient", ".txt");
		Files.write(list.toPath(), Arrays.asList("13899990000=black", "01099990000=black"));
		String old = System.setProperty("mobileclient.list.file", list.getPath());
		try {
			MTFilter f = bean("blackListFilter");
			refused(f, mt("cmcc-2000", "FREE", "13899990000", null, "hi"), BlackListUserException.class);
			// The black number sits in the second MSISDN here and is still refused.
			MTTextMessage paidByBlack = new MTTextMessage("cmcc-2000", "", "news", "FREE", null, new MSISDN("13800000072"), new MSISDN("13899990000"), "hi");
			refused(f, paidByBlack, BlackListUserException.class);
			// 01099990000 is not in the local blacklist.txt, 13800000009 is only there
			f.doMTFilter(mt("cmcc-2000", "FREE", "01099990000", null, "hi"), null);
			f.doMTFilter(mt("cmcc-2000", "FREE", "13800000009", null, "hi"), null);
		} finally {
			System.setProperty("mobileclient.list.file", old);
		}
	}

	@Test
	public void prohibitedWordsRefuseTheMTAndReplaceWordsAreMasked() throws Exception {
		MTFilter f = bean("prohibitWordFilter");
		// A text holding BadWord is refused, while "replaceword" is kept but masked as "*".
		refused(f, mt("cmcc-2000", "FREE", "13800000073", null, "a BadWord here"), ProhibitWordException.class);
		assertEquals("a * here", f.doMTFilter(mt("cmcc-2000", "FREE", "13800000073", null, "a replaceword here"), null).getContentAsString());
	}

	@Test
	public void cmccLanjieMakesFreeOrDropsTheChannelsOfItsFileForOtherCmccSpids() throws Exception {
		MTFilter f = bean("cmccLanjieFilter");
		// For spid cmcc-3000, an ITEM MT on channel Phone_FREE_1 becomes FREE with a suffix
		// appended. Channel Phone_NONE_1 or an empty channel is refused with plain MSException,
		// and a MONTH MT on Phone_NONE_1 passes unchanged.
		MTMessage free = f.doMTFilter(mt("cmcc-3000", "ITEM", "13800000074", "Phone_FREE_1", "hi"), null);
		assertEquals("FREE", free.getFeeCategory());
		assertTrue(free.getContentAsString().endsWith("（本条免费）"));
		refused(f, mt("cmcc-3000", "ITEM", "13800000074", "Phone_NONE_1", "hi"), MSException.class);
		refused(f, mt("cmcc-3000", "ITEM", "13800000074", "", "hi"), MSException.class);
		assertEquals("hi", f.doMTFilter(mt("cmcc-3000", "MONTH", "13800000074", "Phone_NONE_1", "hi"), null).getContentAsString());
	}

	@Test
	public void unicomHaoduanMovesListedNumbersToTheSpecialProduct() throws Exception {
		MTFilter f = bean("unicomHaoduanFilter");
		// 13100001234 is moved to product unicom_special on channel TEST_UNICOM_NOJIFEI, while
		// 13100002234 keeps product news.
		MTMessage listed = f.doMTFilter(mt("unicom-9000", "ITEM", "13100001234", "SP_WEB_001", "hi"), null);
		assertEquals("unicom_special", listed.getProduct());
		assertEquals("TEST_UNICOM_NOJIFEI", listed.getChannel());
		assertEquals("news", f.doMTFilter(mt("unicom-9000", "ITEM", "13100002234", "SP_WEB_001", "hi"), null).getProduct());
	}

	@Test
	public void unicomSpecialRefusesAUsersItemMTsPastTwenty() throws Exception {
		MTFilter f = bean("unicomSpeicalFilter");
		// Twenty ITEM MTs pass, then a FREE one also passes, and the next ITEM MT for the same
		// user is refused.
		for (int i = 0; i < 20; i++) {
			f.doMTFilter(mt("unicom-9000", "ITEM", "13000000075", null, "hi"), null);
		}
		f.doMTFilter(mt("unicom-9000", "FREE", "13000000075", null, "hi"), null);
		refused(f, mt("unicom-9000", "ITEM", "13000000075", null, "hi"), UnicomSpeicalException.class);
	}

	@Test
	public void unicomSecondFreeMakesTheRepeatsOfALinkidFree() throws Exception {
		MTFilter f = bean("unicomSecondFreeFilter");
		// The first MT of a linkid keeps I100. The second with the same linkid is changed in place
		// to fee code ERROR, type FREE and price 0. A MONTH MT with that linkid stays MONTH.
		MTTextMessage first = mt("unicom-9000", "ITEM", "13000000076", null, "hi");
		first.setLinkId("L-second-free");
		assertEquals("I100", f.doMTFilter(first, null).getFeeCode());
		MTTextMessage second = mt("unicom-9000", "ITEM", "13000000076", null, "hi");
		second.setLinkId("L-second-free");
		f.doMTFilter(second, null);
		assertEquals("ERROR", second.getFeeCode());
		assertEquals("FREE", second.getFeeType());
		assertEquals(0, second.getFeePrice());
		MTTextMessage month = mt("unicom-9000", "MONTH", "13000000076", null, "hi");
		month.setLinkId("L-second-free");
		assertEquals("MONTH", f.doMTFilter(month, null).getFeeType());
	}

	@Test
	public void zjUnicomMonthMTsOfItsSpidsBecomeFreeButNotTheirBills() throws Exception {
		MTFilter f = bean("zjUnicomSubnotifyFilter");
		// A MONTH text MT of unicom-lcl-57409 becomes FREE with price 0. An MTSMCMessage with type
		// MONTH under that spid, and a MONTH MT of another spid, both keep MONTH.
		MTMessage month = f.doMTFilter(mt("unicom-lcl-57409", "MONTH", "13000000077", null, "hi"), null);
		assertEquals("FREE", month.getFeeType());
		assertEquals(0, month.getFeePrice());
		MTSMCMessage bill = new MTSMCMessage("unicom-lcl-57409", "", 8, new MSISDN("13000000077"), new MSISDN("13000000077"), "news", "MONTH", null, "bill".getBytes(), null, null, null);
		bill.setFeeType("MONTH");
		assertEquals("MONTH", f.doMTFilter(bill, null).getFeeType());
		assertEquals("MONTH", f.doMTFilter(mt("unicom-9000", "MONTH", "13000000077", null, "hi"), null).getFeeType());
	}

	/** a SubscribeManager that records the calls it gets and knows one month subscription */
	static SubscribeManager subscriptions(List<Object[]> calls) {
		SubscribeItemImpl item = new SubscribeItemImpl();
		item.setProperty("LINKID", "L-sub");
		return (SubscribeManager) Proxy.newProxyInstance(SubscribeManager.class.getClassLoader(), new Class<?>[] { SubscribeManager.class },
				(proxy, method, args) -> {
					calls.add(args);
					return method.getName().equals("queryUniqSubscribeItem") ? item : null;
				});
	}

	@Test
	public void telecomMonthMTsWithoutLinkidTakeTheSubscriptionsLinkid() throws Exception {
		TelecomSetProperlinkidFilter f = new TelecomSetProperlinkidFilter();
		f.setSubscribeManager(subscriptions(new ArrayList<Object[]>()));
		// With no linkid, the MONTH MT takes L-sub from the subscription; a linkid already set,
		// L-own, is kept.
		assertEquals("L-sub", f.doMTFilter(mt("tel-2000", "MONTH", "13300000078", null, "hi"), null).getLinkId());
		MTTextMessage linked = mt("tel-2000", "MONTH", "13300000078", null, "hi");
		linked.setLinkId("L-own");
		assertEquals("L-own", f.doMTFilter(linked, null).getLinkId());
	}

	@Test
	public void wangmengMTsCreateASubscriptionItemAndAreDroppedOnRequest() throws Exception {
		List<Object[]> calls = new ArrayList<Object[]>();
		WangmengSetSubItemFilter f = new WangmengSetSubItemFilter();
		f.setSubscribeManager(subscriptions(calls));
		MTTextMessage m = mt("cmcc-2000", "FREE", "13800000079", null, "hi");
		m.setProduct("wangmeng");
		// The first pass with product wangmeng makes one manager call. Once DROPMT is "true" the
		// MT is refused without a call. With product news and DROPMT still set, it passes and
		// makes one more call, so the count goes from 1 to 2.
		f.doMTFilter(m, null);
		assertEquals(1, calls.size());
		m.setProperty("DROPMT", "true");
		refused(f, m, WangMengYouDaoException.class);
		m.setProduct("news");
		f.doMTFilter(m, null);
		assertEquals(2, calls.size());
	}

	@Test
	public void sichuanNodeWapushBecomesText() throws Exception {
		MTFilter f = bean("setSichuanNoWapushFilter");
		// On node sichuan the wapush becomes text of the title, a colon and the URL; on node
		// cmcc_all it stays a wapush.
		MTMessage text = f.doMTFilter(wapush("cmcc-2000"), code("sichuan", 200));
		assertEquals("title:http://w.cn/a", text.getContentAsString());
		assertTrue(f.doMTFilter(wapush("cmcc-2000"), code("cmcc_all", 200)) instanceof MTWapushMessage);
	}

	@Test
	public void superBeforeFilterTurnsUnicomWapushIntoTextAndRefusesLanjieActions() throws Exception {
		MTFilter f = bean("superMTBeforeFilter");
		// A wapush of spid unicom-9000 becomes text with the title and URL joined by a space, and
		// one of cmcc-2000 stays a wapush. An MT with action item LANJIE-ACTION-bj is refused with
		// ProductInnerException.
		assertEquals("title http://w.cn/a", f.doMTFilter(wapush("unicom-9000"), null).getContentAsString());
		assertTrue(f.doMTFilter(wapush("cmcc-2000"), null) instanceof MTWapushMessage);
		MTTextMessage m = mt("cmcc-2000", "ITEM", "13800000080", null, "hi");
		m.setActionItem("LANJIE-ACTION-bj");
		refused(f, m, ProductInnerException.class);
	}

	@Test
	public void beijingFreeMakesCmcc2000PhoneItemMTsFree() throws Exception {
		MTFilter f = bean("setBeijingFreeFilter");
		// Only an ITEM MT of cmcc-2000 on a channel starting with Phone_ becomes FREE. MONTH,
		// channel SP_WEB_001 and fee code CMCCTEST are all left as they were.
		assertEquals("FREE", f.doMTFilter(mt("cmcc-2000", "ITEM", "13800000081", "Phone_A_B", "hi"), null).getFeeCategory());
		assertEquals("MONTH", f.doMTFilter(mt("cmcc-2000", "MONTH", "13800000081", "Phone_A_B", "hi"), null).getFeeCategory());
		assertEquals("ITEM", f.doMTFilter(mt("cmcc-2000", "ITEM", "13800000081", "SP_WEB_001", "hi"), null).getFeeCategory());
		MTTextMessage test = mt("cmcc-2000", "ITEM", "13800000081", "Phone_A_B", "hi");
		test.setFeeCode("CMCCTEST");
		assertEquals("ITEM", f.doMTFilter(test, null).getFeeCategory());
	}

	@Test
	public void simplePromotionAppendsTheChargeToItemMTsWithin69Chars() throws Exception {
		MTFilter f = bean("simplePromotionFilter");
		char[] long100 = new char[100];
		Arrays.fill(long100, '好');
		// With a fee code priced 250, the 100-character text comes back 69 characters long and
		// ends with the 7-character suffix showing 2.5, so 62 characters come before it. A FREE MT
		// with a null fee code is returned unchanged.
		String c = f.doMTFilter(mt("cmcc-2000", "ITEM", "13800000082", null, new String(long100)), code("cmcc_all", 250)).getContentAsString();
		assertEquals(69, c.length());
		assertTrue(c.endsWith("\n本条2.5元"));
		assertEquals("hi", f.doMTFilter(mt("cmcc-2000", "FREE", "13800000082", null, "hi"), null).getContentAsString());
	}
}
