/*
 * Checks SMC notices against subscription changes. It covers MO orders through the
 * productSubscribeService bean, the oldUserSmcImport of existing rows, the send thread of a
 * standalone SmcManager, and the send-window rules read from an inline config. state pairs a
 * mobile's first subscription status with its M300 notice status, and each test uses a mobile of
 * its own. The send test adds its record, starts the thread with init, and stops it with destory
 * before checking the stored status.
 */
package com.brivavex.ms.server.logic.smc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivavex.ms.ServerContext;
import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.client.mt.MTGateway;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.sms.SmSMOMessage;
import com.brivavex.ms.server.logic.operator.OperatorNodeManager;
import com.brivavex.ms.server.logic.subscribe.SubscribeItem;
import com.brivavex.ms.server.logic.subscribe.SubscribeManager;
import com.brivavex.ms.server.mo.core.ProductSubscribeService;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Subscription changes of the running server as SMC notices, their sending and their rules. */
public class SmcNoticesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds an MO for node unicom_all of unicom-9000 with product news, channel SP_WEB_002 and
	 * fee code M300; cmd is the order text, such as DY or TD.
	 */
	private static MOMessage order(String mobile, String cmd) {
		MOMessage m = new SmSMOMessage("9000", "10659000", new MSISDN(mobile), "", "", 0, cmd.getBytes());
		m.setSpId("unicom-9000");
		m.setNode("unicom_all");
		m.setSpCode("10659000");
		m.setToicp("");
		m.setProduct("news");
		m.setChannel("SP_WEB_002");
		m.setFeeCode("M300");
		m.setFeeType("MONTH");
		return m;
	}

	private static int[] state(String mobile) throws Exception {
		SubscribeManager subs = (SubscribeManager) ServerContext.bean("subscribeManager");
		SmcItem notice = ((SmcManager) ServerContext.bean("smcManager")).getSmcRecord("unicom-9000", mobile, "M300");
		SubscribeItem[] items = subs.querySubscribeItems(mobile, true);
		// Reads only the first subscription row; 0 stands for no row or no notice.
		return new int[] { items.length == 0 ? 0 : items[0].getStatus(), notice == null ? 0 : notice.getStatus() };
	}

	private static void assertState(int sub, int notice, int[] state) {
		assertEquals("subscription", sub, state[0]);
		assertEquals("notice", notice, state[1]);
	}

	@Test
	public void subscribeAndUnsubscribeTriggersMoveTheSubscriptionAndItsNotice() throws Exception {
		ProductSubscribeService service = (ProductSubscribeService) ServerContext.bean("productSubscribeService");
		String mobile = "13000000201";
		// TD with no subscription still returns true but leaves neither a row nor a notice.
		assertTrue(service.doSubscribeByMOMessage("news", order(mobile, "TD")));
		assertState(0, 0, state(mobile));
		// DY gives status 12 with a notice due to send, TD moves them to 92 and UNSUB_STAT, and a
		// second DY restores 12 with a notice due again.
		service.doSubscribeByMOMessage("news", order(mobile, "DY"));
		assertState(12, SmcManager.NEED_SEND_STAT, state(mobile));
		service.doSubscribeByMOMessage("news", order(mobile, "TD"));
		assertState(92, SmcManager.UNSUB_STAT, state(mobile));
		service.doSubscribeByMOMessage("news", order(mobile, "DY"));
		assertState(12, SmcManager.NEED_SEND_STAT, state(mobile));
	}

	@Test
	public void oldSubscribersGetNotices() throws Exception {
		((SubscribeManager) ServerContext.bean("subscribeManager")).createItem("13000000202", "unicom-9000", "news",
				"SP_WEB_002", 12, "MO", "10659000", "MONTH", "M300");
		// A row created directly with status 12 gets no notice of its own.
		assertState(12, 0, state("13000000202"));
		((OldUserSmcImport) ServerContext.bean("oldUserSmcImport")).smcImport(false, "unicom-9000");
		// The import for unicom-9000 has given that row a notice due to send.
		assertState(12, SmcManager.NEED_SEND_STAT, state("13000000202"));
	}

	@Test
	public void dueNoticeIsSentByTheSendThread() throws Exception {
		final List<MTMessage> sent = new CopyOnWriteArrayList<MTMessage>();
		// A separate manager on table SMC_ITEM, with a temporary file path and the shipped
		// smc.xml, so the context's own smcManager bean is not used here.
		SmcManager manager = new SmcManager();
		manager.setTableName("SMC_ITEM");
		manager.setFilePath(tmp.getRoot().getPath());
		manager.setConfigFile("src/main/webapp/WEB-INF/conf/smc.xml");
		manager.setOperatorNodeManager((OperatorNodeManager) ServerContext.bean("operatorNodeManager"));
		// Only sendDirectly records anything, so the test expects the notice to leave through that
		// method.
		manager.setMTGateway(new MTGateway() {
			public void send(MTMessage msg) {
			}

			public void send(MTMessage msg, long timeout) {
			}

			public void sendDirectly(MTMessage msg) {
				sent.add(msg);
			}
		});
		SmcItem due = new SmcItem();
		due.setSpid("unicom-9000");
		due.setMobile("13000000203");
		due.setProduct("news");
		due.setChannel("SP_WEB_002");
		due.setFeecode("M300");
		// A send time one minute in the past makes the record due at once.
		due.setSendtime(new Date(System.currentTimeMillis() - 60000));
		due.setStatus(SmcManager.NEED_SEND_STAT);
		due.setIsreal(SmcManager.REAL_SMC);
		manager.addSmcRecord(due);
		SmcItem stored = manager.getSmcRecord("unicom-9000", "13000000203", "M300");
		assertEquals("SP_WEB_002", stored.getChannel());
		assertEquals(SmcManager.REAL_SMC, stored.getReal());
		// Records are looked up by spid, mobile and fee code, so M500 finds nothing.
		assertNull(manager.getSmcRecord("unicom-9000", "13000000203", "M500"));
		manager.init();
		MTMessage notice = null;
		// Polls up to 100 times at 20 ms, about two seconds, for a notice to this mobile; the
		// copy-on-write list lets the send thread append while the loop iterates.
		for (int i = 0; i < 100 && notice == null; i++) {
			Thread.sleep(20);
			for (MTMessage mt : sent) {
				if (mt.getToMobile().getUserMobile().equals("13000000203")) notice = mt;
			}
		}
		manager.destory();
		assertEquals("您已订购M300，每月3元。", notice.getContentAsString());
		// Once sent, the record is marked HAVE_SENT_STAT and no longer appears among the records
		// that need sending.
		assertEquals(SmcManager.HAVE_SENT_STAT, manager.getSmcRecord("unicom-9000", "13000000203", "M300").getStatus());
		for (SmcItem i : manager.getNeedSendSmc()) {
			assertFalse("still due", "13000000203".equals(i.getMobile()));
		}
	}

	@Test
	public void sendWindowAndFreeHoursFollowTheOperatorAndProvince() throws Exception {
		SmcManager manager = new SmcManager();
		// Operator op allows days 1 to 31 with 2 free hours; its beijing province narrows the
		// window to day 32, which no month reaches, and sets realsmc false.
		manager.loadFrom(new ByteArrayInputStream(("<smc><operators><operator id='op' startday='1' endday='31'"
				+ " threedayfree='false' content='c' realsmc='true' freehour='2'>"
				+ "<province id='beijing' startday='32' endday='32' threedayfree='false' content='c' realsmc='false' freehour='5'/>"
				+ "</operator></operators></smc>").getBytes()));
		assertTrue(manager.canSendSmc("op", "zhejiang"));
		assertTrue(!manager.canSendSmc("op", "beijing"));
		// Operator other is not configured, so the expected answer follows the day of the month:
		// true up to the 20th.
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) <= 20, manager.canSendSmc("other", "beijing"));
		// The send time is now plus op's freehour of 2 hours, checked within 1000 ms.
		assertEquals(2 * 3600000L, manager.getSendTime("op", "zhejiang").getTime() - new Date().getTime(), 1000);
		// For the unconfigured operator the delay is 72 hours.
		assertEquals(72 * 3600000L, manager.getSendTime("other", "zhejiang").getTime() - new Date().getTime(), 1000);
		// The province's realsmc false wins over the operator's true.
		assertTrue(!manager.needRealSmc("op", "beijing"));
	}
}
