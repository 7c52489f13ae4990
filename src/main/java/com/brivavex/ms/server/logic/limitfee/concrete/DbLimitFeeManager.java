/*
 * Stores and reads fee-limit rows (day and month counts, day and month money, and a date, keyed by
 * mobile and spid) in a database table reached through a connection pool. Each data method borrows
 * a connection through getConnection, runs one statement, logs the elapsed time, and closes the
 * statement and connection in its finally block. SQL failures are logged instead of thrown: the
 * readers return null, the insert and update return nothing, and delRecord returns negative codes.
 * The pool must be supplied through setLimitfeedbconn before any data method is called, and the
 * table name can be swapped through setTableName.
 */
package com.brivavex.ms.server.logic.limitfee.concrete;

import com.brivavex.ms.db.DBPoolConnectionManager;
import com.brivavex.ms.server.logic.limitfee.LimitFee;
import com.brivavex.tools.text.DateUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DbLimitFeeManager
{
	/**
	 * Spliced straight into every SQL string, so a value set through setTableName changes the
	 * target of every call made after it.
	 */
	protected String tableName = "LIMITFEEDO";
	protected static Logger logger = Logger.getLogger(DbLimitFeeManager.class);

	/**
	 * Package-private and never set by this class itself; getConnection dereferences it, so it
	 * must be set before the first data call.
	 */
	DBPoolConnectionManager limitfeedbconn;

	public void addRecord ( LimitFee lf )
	{
		long startTime = System.currentTimeMillis();
		// Only mobile, spid, province and product are bound as parameters; the counters and the
		// date are concatenated into the text, and id comes from the ltd_seq sequence. The date is
		// formatted as yyyy-MM-dd and parsed back by to_date, so any time of day is dropped.
		String sql = "insert into " + tableName + " (id,mobile,spid,province,product,daynum,monthnum,daymoney,monthmoney,lfdate)" +
				" values (ltd_seq.nextval,?,?,?,?," + lf.getDaynum() + "," + lf.getMonthnum() + "," +
				lf.getDaymoney() + "," + lf.getMonthmoney() + ",to_date('" + DateUtil.formatDate(lf.getLfdate(),
						"yyyy-MM-dd") + "','yyyy-MM-dd'))";
		// With no connection the method returns quietly and nothing is inserted.
		Connection conn = getConnection();
		if ( conn != null )
		{
			PreparedStatement stmt = null;
			try
			{
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, String.valueOf(lf.getMobile()));
				stmt.setString(2, String.valueOf(lf.getSpid()));
				stmt.setString(3, String.valueOf(lf.getProvince()));
				stmt.setString(4, lf.getProduct());
				stmt.execute();
				if (logger.isDebugEnabled())
					logger.debug("DbLimitFeeManager.addRecord [tableName:"+tableName+"] [success] [cost:"+(System.currentTimeMillis()-startTime)+"] LimitFee{"+format(lf)+"}");
			}
			catch (Exception e)
			{
				// Failures are only logged at info level, so a caller cannot tell that the insert
				// failed.
				logger.info("DbLimitFeeManager.addRecord [tableName:"+tableName+"] [error] [cost:"+(System.currentTimeMillis()-startTime)+"] LimitFee{"+format(lf)+"}",e);
			}
			finally
			{
				if (stmt != null)
					try
					{
						stmt.close();
					}
					catch (SQLException e)
					{
						logger.info("DbLimitFeeManager.addRecord [tableName:"+tableName+"] [finally] is error!",e);
					}
				if ((conn != null))
					try
					{
						conn.close();
					}
					catch (SQLException e)
					{
						logger.info("DbLimitFeeManager.addRecord [tableName:"+tableName+"] [finally] is error!",e);
					}
			}
		}
	}

	/**
	 * Returns at most one row, because the rownum=1 condition limits the result. When no row
	 * matches, it returns a LimitFee with default field values rather than null; null means a SQL
	 * error or no connection.
	 */
	public LimitFee getOneRecord ( String mobile, String spid )
	{
		long startTime = System.currentTimeMillis();
		String sql = "select * from " + tableName + " where mobile=? and spid=? and rownum=1";
		Connection conn = getConnection();
		if ( conn != null )
		{
			PreparedStatement stmt = null;
			try
			{
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, mobile);
				stmt.setString(2, spid);
				ResultSet rs = stmt.executeQuery();
				LimitFee lf = new LimitFee();
				if (rs.next())
				{
					lf.setId(rs.getInt("id"));
					lf.setMobile(rs.getString("mobile"));
					lf.setSpid(rs.getString("spid"));
					lf.setProvince(rs.getString("province"));
					// A null product column is replaced by XmlLimitFeeManager.product_all before
					// it reaches the record.
					lf.setProduct(rs.getString("product") == null?XmlLimitFeeManager.product_all:rs.getString("product"));
					lf.setDaynum(rs.getInt("daynum"));
					lf.setMonthnum(rs.getInt("monthnum"));
					lf.setDaymoney(rs.getInt("daymoney"));
					lf.setMonthmoney(rs.getInt("monthmoney"));
					lf.setLfdate(rs.getDate("lfdate"));
					// Closing here and again in finally is harmless, because closing an already
					// closed JDBC statement has no effect.
					rs.close();
					stmt.close();
					if (logger.isDebugEnabled())
						logger.debug("DbLimitFeeManager.getRecord [tableName:"+tableName+"] [success] [cost:"+(System.currentTimeMillis()-startTime)+"] LimitFee{"+format(lf)+"}");
				}
				else
				{
					rs.close();
					stmt.close();
					if (logger.isDebugEnabled())
						logger.debug("DbLimitFeeManager.getRecord [tableName:"+tableName+"] [NoRecord] [cost:"+(System.currentTimeMillis()-startTime)+"] [mobile:"+mobile+"] [spid:"+spid+"]");
				}
				// The finally block still runs after this return, so the connection is closed
				// before the caller receives the record.
				return lf;
			}
			catch (Exception e)
			{
				logger.info("DbLimitFeeManager.getRecord [tableName:"+tableName+"] [error] [cost:"+(System.currentTimeMillis()-startTime)+"] [mobile:"+mobile+"] [spid:"+spid+"]",e);
				return null;
			}
			finally
			{
				if (stmt != null)
					try
					{
						stmt.close();
					}
					catch (SQLException e)
					{
						logger.info("DbLimitFeeManager.getRecord [tableName:"+tableName+"] [finally] is error!",e);
					}
				if ((conn != null))
					try
					{
						conn.close();
					}
					catch (SQLException e)
					{
						logger.info("DbLimitFeeManager.getRecord [tableName:"+tableName+"] [finally] is error!",e);
					}
			}
		}
		return null;
	}

	/**
	 * Collects every row that matches both mobile and spid. It returns an empty array when nothing
	 * matches, and null on a SQL error or a missing connection.
	 */
	public LimitFee[] getRecord ( String mobile, String spid )
	{
		long startTime = System.currentTimeMillis();
		String sql = "select * from " + tableName + " where mobile=? and spid=?";
		Connection conn = getConnection();
		List<LimitFee> list = new ArrayList<LimitFee>();
		if ( conn != null )
		{
			PreparedStatement stmt = null;
			try
			{
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, mobile);
				stmt.setString(2, spid);
				ResultSet rs = stmt.executeQuery();
				LimitFee lf = new LimitFee();
				while (rs.next())
				{
					// A fresh object for each row keeps the list entries independent; reusing one
					// instance would leave every element pointing at the last row.
					lf = new LimitFee();
					lf.setId(rs.getInt("id"));
					lf.setMobile(rs.getString("mobile"));
					lf.setSpid(rs.getString("spid"));
					lf.setProvince(rs.getString("province"));
					// Applies the same null-product substitution as getOneRecord.
					lf.setProduct(rs.getString("product") == null?XmlLimitFeeManager.product_all:rs.getString("product"));
					lf.setDaynum(rs.getInt("daynum"));
					lf.setMonthnum(rs.getInt("monthnum"));
					lf.setDaymoney(rs.getInt("daymoney"));
					lf.setMonthmoney(rs.getInt("monthmoney"));
					lf.setLfdate(rs.getDate("lfdate"));
					list.add(lf);
				}

				if ( list == null )
				{
					if (logger.isDebugEnabled())
						logger.debug("DbLimitFeeManager.getRecord [tableName:"+tableName+"] [NoRecord] [cost:"+(System.currentTimeMillis()-startTime)+"] [mobile:"+mobile+"] [spid:"+spid+"]");
				}
				else
				{
					// The list always exists at this point, so a zero-row result is logged here,
					// and format(LimitFee[],String) marks it with [NoRecords].
					if (logger.isDebugEnabled())
						logger.debug("DbLimitFeeManager.getRecord [tableName:"+tableName+"] [success] [cost:"+(System.currentTimeMillis()-startTime)+"] LimitFee{"+format(list.toArray(new LimitFee[0]),mobile)+"}");
				}

				rs.close();
				stmt.close();
				// The list is copied to a new array, so later changes to the list cannot reach the
				// caller.
				return list.toArray(new LimitFee[0]);
			}
			catch (Exception e)
			{
				logger.info("DbLimitFeeManager.getRecord [tableName:"+tableName+"] [error] [cost:"+(System.currentTimeMillis()-startTime)+"] [mobile:"+mobile+"] [spid:"+spid+"]",e);
				return null;
			}
			finally
			{
				if (stmt != null)
					try
					{
						stmt.close();
					}
					catch (SQLException e)
					{
						logger.info("DbLimitFeeManager.getRecord [tableName:"+tableName+"] [finally] is error!",e);
					}
				if ((conn != null))
					try
					{
						conn.close();
					}
					catch (SQLException e)
					{
						logger.info("DbLimitFeeManager.getRecord [tableName:"+tableName+"] [finally] is error!",e);
					}
			}
		}
		return null;
	}

	/**
	 * Returns the number of rows deleted for the mobile across every spid: -99 when no connection
	 * is available, -999 when the delete fails, and -9999 when closing the connection fails.
	 */
	public int delRecord ( String mobile )
	{
		long startTime = System.currentTimeMillis();
		// The starting value is returned only if no later assignment replaces it.
		int resultInt = -9;
		Connection conn = getConnection();
		if (conn == null)
		{
			logger.info("[DbLimitFeeManager.delRecord] [connNull]");
			return -99;
		}
		PreparedStatement ps = null;
		try
		{
			ps = conn.prepareStatement("delete from "+tableName + " where mobile=?");
			ps.setString(1, mobile);
			resultInt = ps.executeUpdate();
			if (logger.isDebugEnabled())
				logger.debug("DbLimitFeeManager.delRecord [tableName:"+tableName+"] [success] [cost:"+(System.currentTimeMillis()-startTime)+"] LimitFee{"+resultInt+"}");
		}
		catch (SQLException e)
		{
			logger.info("[DbLimitFeeManager.delRecord] [error] [cost:"+(System.currentTimeMillis()-startTime)+"] "+mobile, e);
			resultInt = -999;
		}
		finally
		{
			if (ps != null)
				try
				{
					ps.close();
				}
				catch (SQLException e)
				{
					logger.info("[DbLimitFeeManager.delRecord] [finally] is error!", e);
				}
			try
			{
				if (conn != null)
				{
					conn.close();
				}
			}
			catch (SQLException e)
			{
				logger.info("[DbLimitFeeManager.delRecord] [finally] is error!", e);
				// This overrides even a successful count: if 3 rows were deleted and conn.close()
				// then throws, the caller receives -9999.
				resultInt = -9999;
			}
		}

		return resultInt;
	}

	/**
	 * The synchronized keyword serializes updates made through this instance only; addRecord and
	 * delRecord are not synchronized against it.
	 */
	public synchronized void updateRecord ( LimitFee lf )
	{
		long startTime = System.currentTimeMillis();
		// Overwrites all four counters and the date of the row whose id matches lf.getId(), so lf
		// must carry the database id, such as one read back by getOneRecord or getRecord. Every
		// value is concatenated into the SQL text instead of being bound.
		String sql = "update " + tableName + " set daynum=" + lf.getDaynum() + ",monthnum=" + lf.getMonthnum() +
				",daymoney=" + lf.getDaymoney() + ",monthmoney=" + lf.getMonthmoney() + ",lfdate=to_date('"
				+ DateUtil.formatDate(lf.getLfdate(), "yyyy-MM-dd") + "','yyyy-MM-dd') where id=" + lf.getId();
		Connection conn = getConnection();
		if ( conn != null )
		{
			Statement stmt = null;
			try
			{
				// A plain Statement is enough here, because the SQL text already contains every
				// value.
				stmt = conn.createStatement();
				stmt.executeUpdate(sql);
				if (logger.isDebugEnabled())
					logger.debug("DbLimitFeeManager.updateRecord [tableName:"+tableName+"] [success] [cost:"+(System.currentTimeMillis()-startTime)+"] LimitFee{"+format(lf)+"}");
			}
			catch (Exception e)
			{
				logger.info("DbLimitFeeManager.updateRecord [tableName:"+tableName+"] [error] [cost:"+(System.currentTimeMillis()-startTime)+"] LimitFee{"+format(lf)+"}",e);
			}
			finally
			{
				if (stmt != null)
					try
					{
						stmt.close();
					}
					catch (SQLException e)
					{
						logger.info("DbLimitFeeManager.updateRecord [tableName:"+tableName+"] [finally] is error!",e);
					}
				if ((conn != null))
					try
					{
						conn.close();
					}
					catch (SQLException e)
					{
						logger.info("DbLimitFeeManager.updateRecord [tableName:"+tableName+"] [finally] is error!",e);
					}
			}
		}
	}

	/**
	 * Turns a SQLException into null, which callers treat as "do nothing" (addRecord,
	 * updateRecord), "return null" (the readers) or -99 (delRecord).
	 */
	private Connection getConnection()
	{
		try
		{
			return limitfeedbconn.getConnection();
		}
		catch (SQLException e)
		{
			logger.info("DbLimitFeeManager getConnection error! [tableName:"+tableName+"]", e);
			return null;
		}
	}

	public static void main ( String[] args )
	{

	}

	/**
	 * Builds the single-record log text used by the debug and error lines; a null record yields a
	 * fixed message instead of an exception.
	 */
	public static String format ( LimitFee lf )
	{
		StringBuffer sb = new StringBuffer();
		if (lf == null) {
			sb.append("LimitFee is null!");
			return sb.toString();
		}
		sb.append("[Id:").append(lf.getId()).append("]");
		sb.append(" [Mobile:").append(lf.getMobile()).append("]");
		sb.append(" [Spid:").append(lf.getSpid()).append("]");
		sb.append(" [Province:").append(lf.getProvince()).append("]");
		sb.append(" [Product:").append(lf.getProduct()).append("]");
		sb.append(" [Daynum:").append(lf.getDaynum()).append("]");
		sb.append(" [Monthnum:").append(lf.getMonthnum()).append("]");
		sb.append(" [Daymoney:").append(lf.getDaymoney()).append("]");
		sb.append(" [Monthmoney:").append(lf.getMonthmoney()).append("]");
		sb.append(" [Lfdate:").append(DateUtil.formatDate(lf.getLfdate(),"yyyy-MM-dd")).append("]");
		return sb.toString();
	}

	/**
	 * Prints the mobile once and then each record without its id; lfs must not be null, because
	 * the enhanced for loop dereferences it.
	 */
	public static String format ( LimitFee[] lfs,String mobile) {
		StringBuffer sb = new StringBuffer();
		boolean nofor = true;
		sb.append("[Mobile:").append(mobile+"]");
		for ( LimitFee lf : lfs ) {
			sb.append(" [Spid:").append(lf.getSpid()).append("]");
			sb.append(" [Province:").append(lf.getProvince()).append("]");
			sb.append(" [Product:").append(lf.getProduct()).append("]");
			sb.append(" [Daynum:").append(lf.getDaynum()).append("]");
			sb.append(" [Monthnum:").append(lf.getMonthnum()).append("]");
			sb.append(" [Daymoney:").append(lf.getDaymoney()).append("]");
			sb.append(" [Monthmoney:").append(lf.getMonthmoney()).append("]");
			sb.append(" [Lfdate:").append(DateUtil.formatDate(lf.getLfdate(),"yyyy-MM-dd")).append("]");
			nofor = false;
		}
		// The flag stays true only when the loop body never runs, so an empty array for mobile 123
		// gives "[Mobile:123][NoRecords]".
		if (nofor)
			sb.append("[NoRecords]");
		return sb.toString();
	}

	public DBPoolConnectionManager getLimitfeedbconn()
	{
		return limitfeedbconn;
	}

	/**
	 * Supplies the pool that getConnection draws from; every data method depends on this having
	 * been called first.
	 */
	public void setLimitfeedbconn(DBPoolConnectionManager limitfeedbconn)
	{
		this.limitfeedbconn = limitfeedbconn;
	}

	public String getTableName()
	{
		return tableName;
	}

	/**
	 * A new name takes effect on the next SQL string built, because each method reads tableName
	 * when it assembles its statement.
	 */
	public void setTableName(String tableName)
	{
		this.tableName = tableName;
	}
}
