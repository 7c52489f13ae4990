/*
 * Drives end-to-end scenarios on the running server. MOs are added to the operator gateway
 * double's queue, and the server's receivers pull them from there. Results are read in three
 * places: the server's product queues through a BEEP MO client, the MTs the double records, and
 * the items stored by subscribeManager. One double and one client are shared by all tests and
 * closed after the class. Each test uses a distinct mobile, because the queues and recorded MTs
 * are shared and the helpers filter by mobile.
 */
package com.brivavex.ms.server.mo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivavex.ms.ServerContext;
import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.client.mo.concrete.BeepMOTransport;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.sms.SmSMOMessage;
import com.brivavex.ms.message.sms.mt.MTTextMessage;
import com.brivavex.ms.server.logic.subscribe.SubscribeItem;
import com.brivavex.ms.server.logic.subscribe.SubscribeManager;
import com.brivavex.ms.server.mt.MessageArrivedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The MO filters and the subscription listeners of the running server, fed through the operator
 * gateway; their MTs come back to it through the server's MT path.
 */
public class MOFiltersTest {

	private static OperatorGatewayDouble gateway;
	private static BeepMOTransport client;

	@BeforeClass
	public static void start() throws Exception {
		// The server context is obtained first, so it exists before the double takes the gateway
		// port and the client connects.
		ServerContext.get();
		gateway = new OperatorGatewayDouble("beep://brivavex.com/mt");
		client = MOPathTest.client();
	}

	@AfterClass
	public static void stop() throws Exception {
		client.close();
		gateway.close();
	}

	/**
	 * Keeps only the contents, in arrival order. Fewer than n come back if the queue stays empty
	 * for the timeout.
	 */
	private static List<String> take(String queue, String mobile, int n, long timeout) throws Exception {
		List<String> contents = new ArrayList<String>();
		for (MOMessage m : MOPathTest.take(client, queue, mobile, n, timeout)) {
			contents.add(m.getContentAsString());
		}
		return contents;
	}

	@Test
	public void monthlyOrderIsSubscribedNotifiedAndBilled() throws Exception {
		gateway.mos.add(new SmSMOMessage("9000", "10659000", new MSISDN("13000000101"), "", "L2", 0, "DY".getBytes()));
		// Both the order MO and a SUBPRODUCT notice for it land in the news queue for this mobile,
		// hence two entries.
		List<String> news = take("news", "13000000101", 2, 5000);
		assertTrue(news.toString(), news.contains("DY"));
		assertTrue(news.toString(), news.contains("SUBPRODUCT:news:M300:DY:"));

		SubscribeItem[] items = ((SubscribeManager) ServerContext.bean("subscribeManager")).querySubscribeItems("13000000101", true);
		assertEquals(1, items.length);
		assertEquals(12, items[0].getStatus());
		assertEquals("M300", items[0].getFeecode());
	}

	@Test
	public void sameMOPastTheDailyLimitIsHeldAndTippedOnce() throws Exception {
		// Of five identical MOs, only three reach the news queue; the rest are held by the daily
		// limit.
		for (int i = 0; i < 5; i++) {
			gateway.mos.add(MOPathTest.operatorMO("106620001", "13800000102", "XW"));
		}
		assertEquals(3, take("news", "13800000102", 3, 5000).size());
		// A short 500 ms read confirms that nothing was queued after the third.
		assertEquals(0, take("news", "13800000102", 1, 500).size());
		List<MTMessage> tips = gateway.mtsTo("13800000102", 1);
		// The pause leaves time for any extra tip to arrive, so a second tip would be counted by
		// the n=0 check below.
		Thread.sleep(300);
		assertEquals(1, gateway.mtsTo("13800000102", 0).size());
		assertEquals("duplicatemo", tips.get(0).getProduct());
	}

	@Test
	public void itemOrderWaitsForTheConfirmationCode() throws Exception {
		gateway.mos.add(MOPathTest.operatorMO("106620002", "13900000103", "YX"));
		List<MTMessage> prompts = gateway.mtsTo("13900000103", 1);
		assertEquals(1, prompts.size());
		// The confirmation code is taken from the digits in the prompt's reply-to-confirm phrase.
		Matcher code = Pattern.compile("回复(\\d+)确认").matcher(prompts.get(0).getContentAsString());
		assertTrue(code.find());
		// Until the code comes back, the order MO is not in the game queue.
		assertEquals(0, take("game", "13900000103", 1, 500).size());

		// The code is sent back on another service number, after which the original YX content is
		// released to the game queue.
		gateway.mos.add(MOPathTest.operatorMO("106620008", "13900000103", code.group(1)));
		assertEquals("[YX]", take("game", "13900000103", 1, 3000).toString());
	}

	/** the month subscription of a mobile once its status is the one given, or after 5 s */
	private static SubscribeItem subscription(String mobile, int status) throws Exception {
		SubscribeManager subscriptions = (SubscribeManager) ServerContext.bean("subscribeManager");
		SubscribeItem[] items = null;
		// Re-queries every 50 ms, up to 100 times, until the first item has the wanted status. A
		// timeout is not reported here: the caller gets the item whatever its status.
		for (int i = 0; i < 100 && (items == null || items.length == 0 || items[0].getStatus() != status); i++) {
			Thread.sleep(50);
			items = subscriptions.querySubscribeItems(mobile, true);
		}
		assertEquals(1, items.length);
		return items[0];
	}

	@Test
	public void telecomOrderIsAnsweredPreSubscribedAndLendsItsLinkidToMonthMTs() throws Exception {
		MSISDN mobile = new MSISDN("18900000211");
		gateway.mos.add(new SmSMOMessage("3001", "10659901", mobile, "", "L3", 0, "DG 135000000002 x".getBytes()));
		// The reply text is fixed exactly, including the double space before the mobile.
		assertEquals("DG 135000000002  18900000211", gateway.mtsTo("18900000211", 1).get(0).getContentAsString());
		// Status -100 marks the pre-subscribed item, which keeps old status 11 and the fee code
		// taken from the order.
		SubscribeItem item = subscription("18900000211", -100);
		assertEquals(11, item.getOldstatus());
		assertEquals("135000000002", item.getFeecode());

		MTTextMessage month = new MTTextMessage("tel-2000", "", "news", "MONTH", null, mobile, mobile, "hi");
		month.setFeeCode("135000000002");
		((MessageArrivedListener) ServerContext.bean("server_mt_core_gateway_server")).messageArrived(month);
		// The monthly MT is handed straight to the MT gateway server. As the second MT to this
		// mobile, it is expected to carry the order's link id L3.
		assertEquals("L3", gateway.mtsTo("18900000211", 2).get(1).getLinkId());
	}

	@Test
	public void unicomCancelAllEndsTheMonthSubscriptionsAndAnswers() throws Exception {
		gateway.mos.add(new SmSMOMessage("9000", "10659000", new MSISDN("13000000211"), "", "L4", 0, "DY".getBytes()));
		// Waits for the DY order to be stored with status 12 before cancelling, so that the cancel
		// finds a subscription to end.
		subscription("13000000211", 12);
		gateway.mos.add(new SmSMOMessage("9000", "10659000", new MSISDN("13000000211"), "", "L5", 0, "00000".getBytes()));
		assertEquals(99, subscription("13000000211", 99).getStatus());
		boolean answered = false;
		// Scans all MTs to the mobile every 100 ms for about five seconds, looking for the
		// unsubscribe-all reply text.
		for (int i = 0; i < 50 && !answered; i++) {
			for (MTMessage m : gateway.mtsTo("13000000211", 0)) {
				answered |= m.getContentAsString().contains("全部退订");
			}
			Thread.sleep(100);
		}
		assertTrue(answered);
	}

	@Test
	public void moOnTheDroppedChannelIsNotQueued() throws Exception {
		gateway.mos.add(MOPathTest.operatorMO("106620005", "13800000211", "XW"));
		gateway.mos.add(MOPathTest.operatorMO("106620001", "13800000211", "XW1"));
		// Only XW1 from 106620001 arrives, because the MO on 106620005 is dropped. So asking for
		// two returns one after the 3 second wait.
		assertEquals("[XW1]", take("news", "13800000211", 2, 3000).toString());
	}
}
