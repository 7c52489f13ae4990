/*
 * Exercises PromotionManagerImpl.doMTFilter with a promotion config that setUp writes to a temp
 * file: one product group, one action per operation type and one general rule per action. A
 * subclass of DefaultMTGateway records each follow-up MT and its delay instead of sending it, and
 * the tests read both lists. setUp calls init only after the config path and the gateway have been
 * set.
 */
package com.brivavex.ms.server.logic.promotion.concrete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brivavex.ms.ServerContext;
import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.client.mt.concrete.DefaultMTGateway;
import com.brivavex.ms.exception.PromotionDelException;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.sms.mt.MTTextMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * One general rule per operation type, told apart by channel item; the follow-up MTs go to a
 * recording gateway.
 */
public class PromotionManagerImplTest {

	/**
	 * Filled by the gateway below; JUnit 4 builds a new instance for each test, so every test
	 * starts with empty lists.
	 */
	final List<MTMessage> sent = new ArrayList<MTMessage>();
	final List<Long> delays = new ArrayList<Long>();
	PromotionManagerImpl promotion;

	@Before
	public void setUp() throws Exception {
		ServerContext.get();
		File f = File.createTempFile("promotion", ".xml");
		List<String> lines = new ArrayList<String>(Arrays.asList("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "<promotion>",
				"<productgroup id=\"pg\" name=\"news\" parrt=\"\" value=\"news||game\"/>",
				"<actionop id=\"APPEND\" type=\"APPEND\" mt=\" [a]|| [longer b]\" delay=\"-1\"/>",
				"<actionop id=\"INSERT\" type=\"INSERT\" mt=\" ($FEE$)\" delay=\"-1\"/>",
				"<actionop id=\"ADD\" type=\"ADD\" mt=\"welcome\" feetype=\"FREE\" delay=\"3\"/>",
				"<actionop id=\"DEL\" type=\"DEL\" mt=\"\" delay=\"-1\"/>",
				"<actionop id=\"REPLACE\" type=\"REPLACE\" mt=\"instead\" delay=\"-1\"/>"));
		// Each rule's channel item and action id are both the operation name, so the channel of an
		// MT selects one action.
		for (String op : new String[] { "APPEND", "INSERT", "ADD", "DEL", "REPLACE" }) {
			lines.add("<generalrule id=\"" + op + "\" pgid=\"pg\" spId=\"cmcc-2000\" channelcategory=\"SP\" channelitem=\"" + op
					+ "\" feecategory=\"ITEM\" operid=\"" + op + "\"/>");
		}
		lines.add("</promotion>");
		Files.write(f.toPath(), lines);
		promotion = new PromotionManagerImpl();
		promotion.setConfigFile(f.getPath());
		promotion.setDefaultMTGateway(new DefaultMTGateway() {
			public void send(MTMessage m, long delay) {
				sent.add(m);
				delays.add(delay);
			}
		});
		promotion.init();
	}

	/**
	 * Builds an MT on channel SP_WEB_<op> for product news with fee price 200; mt("APPEND", ...)
	 * meets the APPEND rule, while mt("OTHER", ...) meets none.
	 */
	static MTTextMessage mt(String op, String content) {
		MTTextMessage m = new MTTextMessage("cmcc-2000", "", "news", "ITEM", "SP_WEB_" + op, new MSISDN("13800000091"), new MSISDN("13800000091"), content);
		m.setFeePrice(200);
		return m;
	}

	@Test
	public void appendAndInsertRewriteTheMT() throws Exception {
		// The APPEND text holds two pieces split by "||"; the test expects only the second one, "
		// [longer b]", to be appended.
		assertEquals("hi [longer b]", promotion.doMTFilter(mt("APPEND", "hi"), null).getContentAsString());
		// The $FEE$ in the INSERT text becomes the price 200 written as 2.0元.
		assertEquals("hi (2.0元)", promotion.doMTFilter(mt("INSERT", "hi"), null).getContentAsString());
		// No rule has channel item OTHER, so the content passes through unchanged and no follow-up
		// is sent.
		assertEquals("hi", promotion.doMTFilter(mt("OTHER", "hi"), null).getContentAsString());
		assertEquals(0, sent.size());
	}

	@Test
	public void addSendsAFollowUpLaterAndDelOrReplaceDropTheMT() throws Exception {
		// ADD leaves the MT itself unchanged and queues its own text with fee category FREE; the
		// config's delay 3 arrives at the gateway as 3000.
		assertEquals("hi", promotion.doMTFilter(mt("ADD", "hi"), null).getContentAsString());
		assertEquals("welcome", sent.get(0).getContentAsString());
		assertEquals("FREE", sent.get(0).getFeeCategory());
		assertEquals(Long.valueOf(3000), delays.get(0));
		// the follow-up is not promoted again when it comes back
		assertEquals("welcome", promotion.doMTFilter(sent.get(0), null).getContentAsString());
		for (String op : new String[] { "DEL", "REPLACE" }) {
			try {
				promotion.doMTFilter(mt(op, "hi"), null);
				fail(op);
			} catch (PromotionDelException e) {
			}
		}
		// DEL's mt is empty and adds nothing to sent, so the second entry is REPLACE's text, whose
		// configured delay -1 arrives as 1000.
		assertEquals(2, sent.size());
		assertEquals("instead", sent.get(1).getContentAsString());
		assertEquals(Long.valueOf(1000), delays.get(1));
	}
}
