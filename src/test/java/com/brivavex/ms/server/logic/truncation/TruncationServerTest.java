/*
 * Tests TruncationClient.doTruncation against rules that TruncationRule.parseRule builds from
 * comma-separated key:value strings. In these strings, id names the rule, model picks the outcome,
 * and keys prefixed truc. or pass. are conditions on message fields. The first test applies single
 * rules directly. The second adds rules to the client and relies on the client trying them in the
 * order they were added.
 */
package com.brivavex.ms.server.logic.truncation;

import static org.junit.Assert.assertEquals;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.sms.mt.MTTextMessage;
import com.brivavex.ms.server.logic.truncation.TruncationServer.TruncationClient;

import org.junit.Test;

/**
 * The outcome of one client's rules for an MT: 0 no match, 1 pass, 2 clone, 3 complete.
 */
public class TruncationServerTest {

	private static MTMessage mt(String product, String content) {
		return new MTTextMessage("cmcc", "", product, "MONTH", "C_G_I", new MSISDN("13800000001"),
				new MSISDN("13800000001"), content);
	}

	@Test
	public void passWinsOverTruncationAndTheModelPicksCloneOrComplete() {
		// A null first argument is enough here, since only local rule evaluation is used.
		TruncationClient c = new TruncationClient(null, "127.0.0.1");
		// pass.contentAsString is matched as a regular expression, so "ok go" matches ok.*.
		TruncationRule pass = TruncationRule.parseRule("id:p,pass.contentAsString:ok.*,truc.product:P1");
		TruncationRule clone = TruncationRule.parseRule("id:c,model:false,truc.product:P1,truc.MESSAGE_TYPE:text");
		TruncationRule complete = TruncationRule.parseRule("id:t,model:true,truc.product:P1");

		assertEquals(1, c.doTruncation(mt("P1", "ok go"), pass));
		assertEquals(2, c.doTruncation(mt("P1", "go"), clone));
		// Product P2 fails the truc.product condition, which gives 0.
		assertEquals(0, c.doTruncation(mt("P2", "go"), clone));
		assertEquals(3, c.doTruncation(mt("P1", "go"), complete));
	}

	@Test
	public void theFirstRuleWithAnOutcomeDecidesAndASameIdReplacesInPlace() {
		TruncationClient c = new TruncationClient(null, "127.0.0.1");
		c.addRule(TruncationRule.parseRule("id:a,truc.product:P9"));
		c.addRule(TruncationRule.parseRule("id:b,model:true,truc.product:P1"));
		c.addRule(TruncationRule.parseRule("id:c,truc.product:P1"));
		// Rule a does not match P1, so rule b decides with model true and gives 3 before c is
		// tried.
		assertEquals(3, c.doTruncation(mt("P1", "go")));

		// Adding a rule with an existing id replaces it in its first position, so this pass rule
		// now decides first, with outcome 1.
		c.addRule(TruncationRule.parseRule("id:a,pass.product:P1"));
		assertEquals(1, c.doTruncation(mt("P1", "go")));
		c.removeRule("a");
		c.removeRule("b");
		// With a and b gone, only c remains. With no model key it yields 2, the same as model
		// false.
		assertEquals(2, c.doTruncation(mt("P1", "go")));
	}
}
