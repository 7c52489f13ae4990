/*
 * Runs the subscribeManager bean of the server context against its database, with each test using
 * its own mobile so that rows do not collide. Items are created with createItem and read back with
 * queryUniqSubscribeItem by mobile, spid and feature code. They are changed with
 * updateMonthItemStatus or syncSubscribeItem. The reads check the status, the kept old status, the
 * province (which is not passed in and comes out as beijing for these numbers) and the link id,
 * which is stored as a property.
 */
package com.brivavex.ms.server.logic.subscribe.concrete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.brivavex.ms.ServerContext;

import java.sql.Connection;
import java.sql.SQLException;

import org.junit.Test;

/** Month items in the server's subscribeManager; each test its own beijing mobile. */
public class SubscribeManagerImplTest {

	private static SubscribeManagerImpl manager() throws Exception {
		return (SubscribeManagerImpl) ServerContext.bean("subscribeManager");
	}

	@Test
	public void createsQueriesAndUpdatesAMonthItem() throws Exception {
		SubscribeManagerImpl manager = manager();
		String mobile = "13800009601";
		assertNotNull(manager.createItem(mobile, "cmcc-1", "p1", "A_B_C", 11, "sub", "1066", "MONTH", "f1", "lk1"));
		SubscribeItemImpl item = manager.queryUniqSubscribeItem(mobile, "cmcc-1", "f1", true);
		assertEquals(11, item.getStatus());
		assertEquals("beijing", item.getProvince());
		assertEquals("lk1", item.getProperty("LINKID", null));

		// The update moves the previous status 11 into oldstatus and stores the remark.
		manager.updateMonthItemStatus(mobile, "cmcc-1", "f1", 91, "unsub");
		item = manager.queryUniqSubscribeItem(mobile, "cmcc-1", "f1", true);
		assertEquals(91, item.getStatus());
		assertEquals(11, item.getOldstatus());
		assertEquals("unsub", item.getRemark());
	}

	@Test
	public void aFailedLookupInsertsNoSecondItem() throws Exception {
		SubscribeManagerImpl server = manager();
		String mobile = "13800009603";
		server.createItem(mobile, "cmcc-1", "p1", "A_B_C", 11, "sub", "1066", "MONTH", "f1", "lk1");
		// the same table and pool, with the lookup's connection failing once
		SubscribeManagerImpl manager = new SubscribeManagerImpl() {
			boolean failed;

			protected Connection getConnection() throws SQLException {
				if (!failed) {
					failed = true;
					throw new SQLException("database unavailable");
				}
				return super.getConnection();
			}
		};
		// Both fields are copied from the bean so that this fresh instance reaches the same
		// database and region data.
		manager.poolmanger = server.poolmanger;
		manager.mobileRegionManager = server.mobileRegionManager;
		// createItem returns null when its lookup fails. The count below shows it did not go on to
		// insert a duplicate.
		assertNull(manager.createItem(mobile, "cmcc-1", "p1", "A_B_C", 11, "sub", "1066", "MONTH", "f1", "lk1"));
		assertEquals(1, server.querySubscribeItems(mobile, true).length);
	}

	@Test
	public void syncKeepsTheOldStatusAndIgnoresAnOlderDate() throws Exception {
		SubscribeManagerImpl manager = manager();
		String mobile = "13800009602";
		manager.createItem(mobile, "cmcc-1", "p1", "A_B_C", 11, "sub", "1066", "MONTH", "f1", "lk1");
		// The far-future date makes this change newer than the stored one, so it is written: the
		// status becomes 61 and the created status 11 is kept as oldstatus.
		manager.syncSubscribeItem(mobile, "cmcc-1", "p1", "A_B_C", 61, "pause", "1066", "MONTH", "f1",
				"2099-01-01 00:00:00", "lk2");
		SubscribeItemImpl item = manager.queryUniqSubscribeItem(mobile, "cmcc-1", "f1", true);
		assertEquals(61, item.getStatus());
		assertEquals(11, item.getOldstatus());

		// a change dated before the stored one is not written
		manager.syncSubscribeItem(mobile, "cmcc-1", "p1", "A_B_C", 91, "unsub", "1066", "MONTH", "f1",
				"2000-01-01 00:00:00", "lk3");
		// The status is still 61, because the sync dated 2000 is older than the stored 2099 date.
		assertEquals(61, manager.queryUniqSubscribeItem(mobile, "cmcc-1", "f1", true).getStatus());
	}
}
