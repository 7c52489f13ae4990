/*
 * Exercises SecondConfirmFilter's timing modes against the pool and operator node beans of
 * ServerContext. setUp plugs in an MTGateway whose sendDirectly records every prompt and a
 * DefaultReceiverManager whose simulate records every released MO. With these, order() can read
 * the code out of a prompt and confirm() can tell whether the held order was let through. lastMOAt
 * back-dates the stored last MO time in the current month's T_SECONDCONFIRM table, so a pending or
 * confirmed order looks older. Each test uses its own mobile, because lastMOAt updates rows by
 * mobile.
 */
package com.brivavex.ms.server.mo.core.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivavex.ms.ServerContext;
import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.client.mt.MTGateway;
import com.brivavex.ms.db.DBPoolConnectionManager;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.sms.SmSMOMessage;
import com.brivavex.ms.server.logic.operator.OperatorNodeManager;
import com.brivavex.ms.server.mo.core.concrete.DefaultReceiverManager;
import com.brivavex.tools.text.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

/** Confirmation timing modes of SecondConfirmFilter and its saved rules. */
public class SecondConfirmFilterTest {

	/**
	 * Each prompt sent through sendDirectly, in order; order() reads the size before and after a
	 * call to see whether a prompt was sent.
	 */
	private final List<MTMessage> prompts = new ArrayList<MTMessage>();
	/**
	 * Each MO passed to simulate; confirm() expects exactly one new entry per successful
	 * confirmation.
	 */
	private final List<MOMessage> released = new ArrayList<MOMessage>();
	private final SecondConfirmFilter filter = new SecondConfirmFilter();

	@Before
	public void setUp() throws Exception {
		// The shared pool bean is used so that the rows the filter writes are the same rows
		// lastMOAt later updates.
		filter.setPoolConnectionManager((DBPoolConnectionManager) ServerContext.bean("poolConnectionManager"));
		filter.setOperatorNodeManager((OperatorNodeManager) ServerContext.bean("operatorNodeManager"));
		filter.setMTGateway(new MTGateway() {
			// Only sendDirectly records; MTs sent through either send method are dropped.
			public void send(MTMessage msg) {
			}

			public void send(MTMessage msg, long timeout) {
			}

			public void sendDirectly(MTMessage msg) {
				prompts.add(msg);
			}
		});
		filter.setDefaultReceiverManager(new DefaultReceiverManager() {
			public void simulate(MOMessage m) {
				released.add(m);
			}
		});
	}

	/**
	 * Adds a rule with every match flag true for product game, spid cmcc-2000 and fee code I200,
	 * with the given time mode. The prompt text carries $RAND4$, and order() later pulls the
	 * digits of that code out of the sent prompt.
	 */
	private void rule(String id, String time) {
		filter.addConfig(id, "game", true, "cmcc-2000", true, "I200", true, "", true, "", true, "", true, "", true, "", true,
				time, "code", "reply $RAND4$ to confirm", "wrong, reply $LASTRAND$", "8", true);
	}

	private MOMessage mo(String mobile, String product, String content) {
		// Every field the rule matches on is set to fit it. toicp is "2" for product game and "8"
		// otherwise, so the confirmation MOs sent under product secondconfirm get "8".
		MOMessage m = new SmSMOMessage("2000", "10662000", new MSISDN(mobile), "", "", 0, content.getBytes());
		m.setSpId("cmcc-2000");
		m.setNode("cmcc_all");
		m.setSpCode("10662000");
		m.setToicp(product.equals("game") ? "2" : "8");
		m.setProduct(product);
		m.setChannel("SP_WEB_001");
		m.setFeeCode("I200");
		m.setFeeType("ITEM");
		return m;
	}

	/** sends an order and returns the code of the prompt it got, or null when it passed */
	private String order(String mobile) {
		// A held order both sends a prompt and is marked STATUS_ONLY "true", while one that passes
		// does neither. The regex takes the digits between "reply " and " to", so a prompt reading
		// "reply 4821 to confirm" yields "4821".
		int before = prompts.size();
		MOMessage m = filter.doFilter(mo(mobile, "game", "YX"), false);
		if (prompts.size() == before) {
			assertEquals("", m.getProperty("STATUS_ONLY", ""));
			return null;
		}
		assertEquals("true", m.getProperty("STATUS_ONLY", ""));
		Matcher code = Pattern.compile("reply (\\d+) to").matcher(prompts.get(before).getContentAsString());
		assertTrue(code.find());
		return code.group(1);
	}

	/**
	 * Counts as confirmed only when exactly one MO was released and its content is the original
	 * order text "YX".
	 */
	private boolean confirm(String mobile, String code) {
		int before = released.size();
		filter.doFilter(mo(mobile, "secondconfirm", code), false);
		return released.size() == before + 1 && released.get(before).getContentAsString().equals("YX");
	}

	private void lastMOAt(String mobile, Date when) throws Exception {
		// The table name comes from today's date as yyyy_MM, so only rows in the current month's
		// table are back-dated, and every row of the mobile is changed.
		String table = "T_SECONDCONFIRM_" + StringUtil.formatDate(new Date(), "yyyy_MM");
		try (Connection c = ((DBPoolConnectionManager) ServerContext.bean("poolConnectionManager")).getConnection()) {
			java.sql.PreparedStatement s = c.prepareStatement("update " + table + " set lastmotime=? where mobile=?");
			s.setTimestamp(1, new java.sql.Timestamp(when.getTime()));
			s.setString(2, mobile);
			s.executeUpdate();
		}
	}

	@Test
	public void everytimeAsksAgainAfterAConfirmationAndTakesTheNewCode() throws Exception {
		// Appending "0" gives a wrong code, which releases nothing; the right code then releases
		// the order, and a second order is held again with a fresh prompt.
		rule("r1", "everytime");
		String first = order("13900000301");
		assertFalse(confirm("13900000301", first + "0"));
		assertTrue(confirm("13900000301", first));
		String second = order("13900000301");
		assertTrue(confirm("13900000301", second));
	}

	@Test
	public void everytime2AsksAgainForAPendingOrderOfAnEarlierDay() throws Exception {
		// The pending order is pushed back 86400000 ms, one day, so the next order counts as one
		// of an earlier day and is prompted again.
		rule("r2", "everytime2");
		order("13900000302");
		lastMOAt("13900000302", new Date(System.currentTimeMillis() - 86400000L));
		String again = order("13900000302");
		assertTrue(confirm("13900000302", again));
	}

	@Test
	public void dayAndMonthConfirmationsHoldForTheirPeriod() throws Exception {
		// After confirming, a same-day order passes with no prompt (null); once the stored time is
		// one day old, a prompt comes back.
		rule("r3", "day");
		assertTrue(confirm("13900000303", order("13900000303")));
		assertEquals(null, order("13900000303"));
		lastMOAt("13900000303", new Date(System.currentTimeMillis() - 86400000L));
		assertTrue(order("13900000303") != null);

		// r3 is removed first so that only the month rule applies to product game. With it the
		// confirmation still holds on the same day and lapses once the stored time is 40 days old.
		filter.removeConfig("r3");
		rule("r4", "month");
		assertTrue(confirm("13900000304", order("13900000304")));
		assertEquals(null, order("13900000304"));
		lastMOAt("13900000304", new Date(System.currentTimeMillis() - 40 * 86400000L));
		assertTrue(order("13900000304") != null);
	}

	@Test
	public void savedRulesLoadBackTheirEqualFlags() throws Exception {
		// Product, spid and fee code all have their equal flags false, so the test can see whether
		// those three false values survive the round trip through the byte stream.
		filter.addConfig("r5", "game", false, "cmcc-2000", false, "I200", false, "", true, "", true, "", true, "", true, "", true,
				"day", "code", "c", "e", "8", true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		filter.saveTo(out);
		// The loaded filter has no beans set; only loadFrom is needed to read the rules back.
		SecondConfirmFilter loaded = new SecondConfirmFilter();
		loaded.loadFrom(new ByteArrayInputStream(out.toByteArray()));
		SecondConfirmItem item = loaded.getConfig("r5");
		assertFalse(item.isProductEqual());
		assertFalse(item.isSpidEqual());
		assertFalse(item.isFeecodeEqual());
	}
}
