package com.brivavex.ms.server.logic.subscribe.concrete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.brivavex.ms.ServerContext;
import com.brivavex.ms.authorize.MobileRegionManager;
import com.brivavex.ms.db.DBPoolConnectionManager;
import com.brivavex.ms.db.TestDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SubscribeManagerImplTest {

	private static final String MOBILE = "13800001234";

	private DBPoolConnectionManager pool;
	private SubscribeManagerImpl manager;

	@Before
	public void setUp() throws Exception {
		pool = TestDatabase.create();
		// the server's own region manager: init() makes it the shared instance other tests use too
		MobileRegionManager mrm = (MobileRegionManager) ServerContext.bean("mobileRegionManager");
		manager = new SubscribeManagerImpl();
		manager.setPoolConnectionManager(pool);
		manager.setMobileRegionManager(mrm);
		manager.init();
	}

	@After
	public void tearDown() {
		pool.destroy();
	}

	@Test
	public void createsQueriesAndUpdatesAMonthItem() {
		assertNotNull(manager.createItem(MOBILE, "cmcc-1", "p1", "A_B_C", 11, "sub", "1066", "MONTH", "f1", "lk1"));
		SubscribeItemImpl item = manager.queryUniqSubscribeItem(MOBILE, "cmcc-1", "f1", true);
		assertEquals(11, item.getStatus());
		assertEquals("beijing", item.getProvince());
		assertEquals("lk1", item.getProperty("LINKID", null));

		manager.updateMonthItemStatus(MOBILE, "cmcc-1", "f1", 91, "unsub");
		item = manager.queryUniqSubscribeItem(MOBILE, "cmcc-1", "f1", true);
		assertEquals(91, item.getStatus());
		assertEquals(11, item.getOldstatus());
	}

	@Test
	public void syncKeepsTheOldStatusAndIgnoresAnOlderDate() {
		manager.createItem(MOBILE, "cmcc-1", "p1", "A_B_C", 11, "sub", "1066", "MONTH", "f1", "lk1");
		manager.syncSubscribeItem(MOBILE, "cmcc-1", "p1", "A_B_C", 61, "pause", "1066", "MONTH", "f1",
				"2099-01-01 00:00:00", "lk2");
		SubscribeItemImpl item = manager.queryUniqSubscribeItem(MOBILE, "cmcc-1", "f1", true);
		assertEquals(61, item.getStatus());
		assertEquals(11, item.getOldstatus());

		// a change dated before the stored one is not written
		manager.syncSubscribeItem(MOBILE, "cmcc-1", "p1", "A_B_C", 91, "unsub", "1066", "MONTH", "f1",
				"2000-01-01 00:00:00", "lk3");
		assertEquals(61, manager.queryUniqSubscribeItem(MOBILE, "cmcc-1", "f1", true).getStatus());
	}
}
