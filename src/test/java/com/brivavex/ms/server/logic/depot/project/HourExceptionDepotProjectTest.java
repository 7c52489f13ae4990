/*
 * Feeds the server context's HourExceptionDepotProject three updates for month 202401. Their
 * dimension values are equal except for province. The test then reads T_EXCEPTION_202401 through
 * the context's connection pool. It checks that the two beijing updates merged into one row with
 * summed counters and that the hunan update made a second row.
 */
package com.brivavex.ms.server.logic.depot.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivavex.ms.ServerContext;
import com.brivavex.ms.db.DBPoolConnectionManager;
import com.brivavex.ms.server.logic.depot.ActionDimension;
import com.brivavex.ms.server.logic.depot.AreaDimension;
import com.brivavex.ms.server.logic.depot.ChannelDimension;
import com.brivavex.ms.server.logic.depot.ExceptionStatData;
import com.brivavex.ms.server.logic.depot.FeetypeDimension;
import com.brivavex.ms.server.logic.depot.MonthDayHourDimension;
import com.brivavex.ms.server.logic.depot.OperatorDimension;
import com.brivavex.ms.server.logic.depot.ProductDimension;
import com.brivavex.ms.server.logic.depot.ReportDimension;
import com.brivavex.tools.statistics.Dimension;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

public class HourExceptionDepotProjectTest {

	/**
	 * Builds the eight dimensions in a fixed order with every value fixed except province. Two
	 * calls with the same province therefore give equal dimension values.
	 */
	private static Dimension[] dims(String province) {
		MonthDayHourDimension t = new MonthDayHourDimension();
		t.setValue("month", "202401");
		t.setValue("day", "02");
		t.setValue("hour", "03");
		t.setValue("minute", "4");
		OperatorDimension o = new OperatorDimension();
		o.setValue("operator", "cmcc-1");
		o.setValue("node", "n1");
		o.setValue("feecode", "f1");
		// feeprice is an attachment, not a dimension value, and reaches the FEEPRICE column.
		o.setAttachment("feeprice", 2.0f);
		ProductDimension p = new ProductDimension();
		p.setValue("product", "p1");
		FeetypeDimension f = new FeetypeDimension();
		f.setValue("feetype", "ITEM");
		ChannelDimension c = new ChannelDimension();
		c.setValue("channeltype", "A");
		c.setValue("channelgroup", "B");
		c.setValue("channelitem", "C");
		AreaDimension a = new AreaDimension();
		a.setValue("province", province);
		a.setValue("city", "x");
		ActionDimension n = new ActionDimension();
		// A null dimension value must not stop the two beijing updates from matching the same row.
		n.setValue("actiontype", null);
		ReportDimension r = new ReportDimension();
		r.setValue("report", "blacklist");
		return new Dimension[] { t, o, p, f, c, a, n, r };
	}

	/**
	 * Each call returns fresh data: recv_num 1 and xinxifei 200.
	 */
	private static ExceptionStatData data() {
		ExceptionStatData d = new ExceptionStatData();
		d.setValue("recv_num", 1);
		d.setValue("xinxifei", 200);
		return d;
	}

	@Test
	public void updatesOnTheSameDimensionValuesAccumulateIntoOneRow() throws Exception {
		HourExceptionDepotProject project = (HourExceptionDepotProject) ServerContext.bean("hourExceptionDepotProject");
		project.update("202401", dims("beijing"), data());
		project.update("202401", dims("beijing"), data());
		project.update("202401", dims("hunan"), data());

		try (Connection conn = ((DBPoolConnectionManager) ServerContext.bean("poolConnectionManager")).getConnection()) {
			// Column names are quoted in upper case, so they match exactly.
			ResultSet rs = conn.createStatement().executeQuery(
					"SELECT \"RECV_NUM\", \"XINXIFEI\", \"FEEPRICE\" FROM T_EXCEPTION_202401 WHERE \"PROVINCE\" = 'beijing'");
			assertTrue(rs.next());
			// Two beijing updates: recv_num 1 + 1 = 2.
			assertEquals(2, rs.getInt(1));
			// xinxifei 200 + 200 = 400.
			assertEquals(400, rs.getLong(2));
			// FEEPRICE stays 2.0 after two updates, unlike the summed counters.
			assertEquals(2.0f, rs.getFloat(3), 0.001f);
			assertFalse(rs.next());
			rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM T_EXCEPTION_202401");
			rs.next();
			// Two rows in all: the merged beijing row and the hunan row. This holds only if the
			// table starts empty.
			assertEquals(2, rs.getInt(1));
		}
	}
}
