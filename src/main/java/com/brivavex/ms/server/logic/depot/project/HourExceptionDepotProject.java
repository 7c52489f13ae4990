/*
 * Defines the hourly exception depot that ExceptionStatDataUpdater writes into. The constructor
 * sets the table name prefix, enables the accumulate and hash-code-column flags, installs an
 * ExceptionStatData prototype and registers eight dimensions. Database connections come from a
 * pool held in a static field, so every instance shares it.
 */
package com.brivavex.ms.server.logic.depot.project;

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
import com.brivavex.tools.statistics.depot.DepotProject;

import java.sql.Connection;
import java.sql.SQLException;

public class HourExceptionDepotProject extends DepotProject {

	
	
	/**
	 * Static, so calling the setter on any instance replaces the pool for all instances;
	 * getConnection throws a NullPointerException until a pool has been set.
	 */
	private static DBPoolConnectionManager connectionPoolManager;
	
	public HourExceptionDepotProject(){
		//构造函数，只需要初始化以下内容
		super("下发异常分时数据仓库");
		setTableNamePrefix("T_EXCEPTION_");
		accumulate = true;
		hashCodeColumnEnabled = true;
		data = new ExceptionStatData();	
		Dimension abstractDimension ;
		abstractDimension = new MonthDayHourDimension();
		// Dimensions are added in the same order as the array that doImportMTMessage passes to
		// update: time, operator, product, fee type, channel, area, action, report.
		dList.add(abstractDimension);
		abstractDimension = new OperatorDimension();
		dList.add(abstractDimension);
		abstractDimension = new ProductDimension();
		dList.add(abstractDimension);	
		abstractDimension = new FeetypeDimension();
		dList.add(abstractDimension);	
		abstractDimension = new ChannelDimension();
		dList.add(abstractDimension);
		abstractDimension = new AreaDimension();
		dList.add(abstractDimension);
		abstractDimension = new ActionDimension();
		dList.add(abstractDimension);
		abstractDimension = new ReportDimension();
		dList.add(abstractDimension);
	}
	
	
	public void dataConstruct(String yearMonth, String dayStr) {
	}
	
	public Connection getConnection() throws SQLException {
		return connectionPoolManager.getConnection();
	}

	public DBPoolConnectionManager getConnectionPoolManager() {
		return connectionPoolManager;
	}

	public void setConnectionPoolManager(DBPoolConnectionManager connPoolManager) {
		connectionPoolManager = connPoolManager;
	}

}
