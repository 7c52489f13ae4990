/*
 * Exercises region lookup through the shared server context, which is started once per JVM with
 * its temporary ports and in-memory database.
 */
package com.brivavex.ms.authorize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brivavex.ms.ServerContext;

import org.junit.Test;

/**
 * Region look-ups on the shipped region file, through the context's mobileRegionManager.
 */
public class MobileRegionManagerTest {

	@Test
	public void findRegion() throws Exception {
		MobileRegionManager mgr = (MobileRegionManager) ServerContext.bean("mobileRegionManager");
		// The surrounding spaces check that the number is trimmed before the lookup.
		MobileRegionManager.RegionItem ri = mgr.findRegion(" 13900009999 ");
		assertEquals("广东", ri.getProvince());
		assertEquals("广州", ri.getCity());
		assertEquals("移动", ri.getType());
		// The Chinese province name converts to the lower-case name "guangdong".
		assertEquals("guangdong", MobileRegionManager.ConvertProvChnNameToEnName(ri.getProvince()));
		assertEquals("联通", mgr.findRegion("13000000000").getType());
		// 13900010000 is one past a number that is found, so the lookup returns null just beyond
		// that range.
		assertNull(mgr.findRegion("13900010000"));
		assertNull(mgr.findRegion("18600001234"));
	}
}
