package com.brivavex.ms.server.logic.limitfee.concrete;

import static org.junit.Assert.assertEquals;

import com.brivavex.ms.db.DBPoolConnectionManager;
import com.brivavex.ms.db.TestDatabase;
import com.brivavex.ms.server.logic.limitfee.LimitFee;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class DbLimitFeeManagerTest {

	@Test
	public void addsGetsAndUpdatesARecord() throws Exception {
		DBPoolConnectionManager pool = TestDatabase.create();
		try {
			DbLimitFeeManager manager = new DbLimitFeeManager();
			manager.setLimitfeedbconn(pool);
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
			LimitFee lf = new LimitFee();
			lf.setMobile("13800001234");
			lf.setSpid("cmcc-1");
			lf.setProvince("beijing");
			lf.setProduct("p1");
			lf.setDaynum(1);
			lf.setMonthnum(2);
			lf.setDaymoney(100);
			lf.setMonthmoney(200);
			lf.setLfdate(f.parse("2024-01-02"));
			manager.addRecord(lf);

			LimitFee got = manager.getOneRecord("13800001234", "cmcc-1");
			assertEquals("p1", got.getProduct());
			assertEquals(200, got.getMonthmoney());
			got.setDaynum(5);
			got.setLfdate(f.parse("2024-01-03"));
			manager.updateRecord(got);

			LimitFee[] all = manager.getRecord("13800001234", "cmcc-1");
			assertEquals(1, all.length);
			assertEquals(5, all[0].getDaynum());
			assertEquals("2024-01-03", f.format(all[0].getLfdate()));
		} finally {
			pool.destroy();
		}
	}
}
