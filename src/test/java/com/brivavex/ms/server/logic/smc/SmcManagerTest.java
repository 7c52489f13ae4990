package com.brivavex.ms.server.logic.smc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;

/**
 * SmcManager's iBatis statements through SqlMapConfig (the test jdbc.properties points it at an
 * in-memory database with the shipped schema).
 */
public class SmcManagerTest {

	@Test
	public void insertsFindsAndUpdatesARecord() {
		SmcManager manager = new SmcManager();
		manager.setTableName("SMC_ITEM");
		SmcItem item = new SmcItem();
		item.setSpid("cmcc-1");
		item.setMobile("13800001234");
		item.setProduct("p1");
		item.setChannel("A_B_C");
		item.setFeecode("f1");
		item.setSendtime(new Date(System.currentTimeMillis() - 60000));
		item.setStatus(SmcManager.NEED_SEND_STAT);
		item.setIsreal(SmcManager.REAL_SMC);
		manager.addSmcRecord(item);

		SmcItem found = manager.getSmcRecord("cmcc-1", "13800001234", "f1");
		assertNotNull(found);
		assertEquals("A_B_C", found.getChannel());
		assertEquals(SmcManager.REAL_SMC, found.getReal());
		assertNull(manager.getSmcRecord("cmcc-1", "13800001234", "f2"));

		SmcItem mine = due(manager);
		assertNotNull(mine);
		mine.setStatus(SmcManager.HAVE_SENT_STAT);
		manager.setSmcRecord(mine);
		assertNull(due(manager));
		assertEquals(SmcManager.HAVE_SENT_STAT, manager.getSmcRecord("cmcc-1", "13800001234", "f1").getStatus());
	}

	/** this test's record among the due ones (the server's own tests may have added others) */
	private static SmcItem due(SmcManager manager) {
		for (SmcItem i : manager.getNeedSendSmc()) {
			if ("cmcc-1".equals(i.getSpid()) && "13800001234".equals(i.getMobile())) return i;
		}
		return null;
	}
}
