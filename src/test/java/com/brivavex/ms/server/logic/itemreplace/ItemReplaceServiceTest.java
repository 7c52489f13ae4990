/*
 * Builds one replacement setup: operator cmcc-2000, node beijing with a 60-second lifetime, an
 * all-provinces entry with cache size 10 that allows other provinces, and fee code ITEM1 with
 * replaceNum 2. A stub region manager puts 138 numbers in 广东 and all others in 北京. Each test
 * caches ITEM MTs with cacheMessage and then calls replace on a free MT to a 北京 number. replaced()
 * checks the fee code after each replace call.
 */
package com.brivavex.ms.server.logic.itemreplace;

import static org.junit.Assert.*;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.authorize.MobileRegionManager;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.sms.mt.MTTextMessage;
import com.brivavex.ms.server.logic.operator.FeeCode;
import com.brivavex.ms.server.logic.operator.concrete.XmlFeeCode;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class ItemReplaceServiceTest {

	static final String GD = "13800000001";
	static final String BJ = "13900000001";

	ItemReplaceManager mgr;
	RNode node;
	RProvince all;
	RFeeCode item;
	ItemReplaceService service;
	/**
	 * The free fee code the replaced MTs start with: FREE1, price 0.
	 */
	FeeCode free = new XmlFeeCode("cmcc-2000", "beijing", "FREE1", "FREE", 0, "USING", "", "");

	@Before
	public void setUp() {
		mgr = new ItemReplaceManager();
		mgr.setEnabled(true);
		ROperator op = mgr.addOperator("cmcc-2000");
		op.setEnabled(true);
		node = op.addNode("beijing");
		node.setEnabled(true);
		node.setLifetime(60);
		all = node.addProvince(ItemReplaceService.ALL_PROVINCES);
		all.setEnabled(true);
		all.setCacheSize(10);
		all.setCanOtherProvince(true);
		item = node.addFeeCode("ITEM1");
		item.setEnabled(true);
		item.setReplaceNum(2);

		service = new ItemReplaceService();
		service.setItemReplaceManager(mgr);
		service.setMobileRegionManager(new MobileRegionManager() {
			public RegionItem findRegion(String mobile) {
				// Only the province argument matters to these tests.
				return new RegionItem(mobile.startsWith("138") ? "广东" : "北京", "", mobile, mobile, "");
			}
		});
	}

	static MTMessage mt(String category, String feeCode, String mobile) {
		MTTextMessage m = new MTTextMessage("cmcc-2000", "", "p", category, "ch", new MSISDN(mobile), new MSISDN(mobile), "hi");
		m.setNode("beijing");
		m.setFeeCode(feeCode);
		return m;
	}

	/**
	 * Returns whether replace succeeded, and checks the fee code is ITEM1 on success and still
	 * FREE1 otherwise.
	 */
	boolean replaced() {
		MTMessage m = mt("FREE", "FREE1", BJ);
		boolean r = service.replace(m, free);
		assertEquals(r ? "ITEM1" : "FREE1", m.getFeeCode());
		return r;
	}

	@Test
	public void cachesOnlyWhereTheSettingsEnableIt() {
		// ITEM9 is not yet configured when this MT is cached. Enabling it afterwards does not make
		// this MT available, as the replaced() call below shows.
		service.cacheMessage(mt("ITEM", "ITEM9", GD));
		node.addFeeCode("ITEM9").setEnabled(true);
		node.getFeeCode("ITEM9").setReplaceNum(1);
		all.setEnabled(false);
		// Cached while the all-provinces entry is disabled, so this MT is not kept either.
		service.cacheMessage(mt("ITEM", "ITEM1", GD));
		all.setEnabled(true);
		assertFalse(replaced());
		all.setCacheSize(1);
		service.cacheMessage(mt("ITEM", "ITEM1", GD));
		service.cacheMessage(mt("ITEM", "ITEM1", GD));
		// With replaceNum 1, the one kept MT serves one replacement. If both MTs had been kept,
		// the second replaced() would also succeed.
		item.setReplaceNum(1);
		assertTrue(replaced());
		assertFalse("cacheSize 1 keeps one message", replaced());
	}

	@Test
	public void aCachedItemIsTakenAtMostReplaceNumTimes() {
		service.cacheMessage(mt("ITEM", "ITEM1", GD));
		assertTrue(replaced());
		assertTrue(replaced());
		// replaceNum 2: the one cached MT serves two replacements, and the third call finds none.
		assertFalse(replaced());
	}

	@Test
	public void provSpecialNumOverridesReplaceNum() {
		Map<String,Integer> special = new HashMap<String,Integer>();
		// A per-province count of 0 for 广东 means an MT cached from a 138 number gives no
		// replacement. The 北京 MT falls back to replaceNum 2.
		special.put("广东", 0);
		item.setProvSpecialNum(special);
		service.cacheMessage(mt("ITEM", "ITEM1", GD));
		assertFalse(replaced());
		service.cacheMessage(mt("ITEM", "ITEM1", BJ));
		assertTrue(replaced());
	}

	@Test
	public void anItemFromAnotherProvinceNeedsCanOtherProvince() {
		// The request goes to a 北京 number, so without canOtherProvince only an MT cached from 北京
		// can serve it.
		all.setCanOtherProvince(false);
		service.cacheMessage(mt("ITEM", "ITEM1", GD));
		assertFalse(replaced());
		service.cacheMessage(mt("ITEM", "ITEM1", BJ));
		assertTrue(replaced());
	}

	@Test
	public void noReplacementPastTheLifetime() throws Exception {
		// A lifetime of 1 with a 1100 ms sleep puts the cached MT past its lifetime.
		node.setLifetime(1);
		service.cacheMessage(mt("ITEM", "ITEM1", GD));
		Thread.sleep(1100);
		assertFalse(replaced());
	}
}
