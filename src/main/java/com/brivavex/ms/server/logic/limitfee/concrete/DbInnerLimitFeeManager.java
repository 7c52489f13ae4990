/*
 * Stores and reads per-mobile limit records in one database table whose name defaults to
 * LIMITFEEDO and can be changed through setTableName. Each public data method gets a connection
 * from the injected pool manager through getConnection, runs one SQL statement, maps any rows to
 * LimitFee objects, and closes the connection in a finally block. setLimitfeedbconn must be called
 * before any data method, because getConnection uses that manager directly. Failures are logged at
 * info level and become null, a silent no-op or a negative return code instead of an exception,
 * and the two format helpers build the bracketed text for the debug lines.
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

public class DbInnerLimitFeeManager {

	/**
	 * Every SQL string is built from this name, so setTableName points all statements at another
	 * table, which must have the same columns.
	 */
	protected String tableName = "LIMITFEEDO";

	protected static Logger logger = Logger.getLogger(DbInnerLimitFeeManager.class);

	
	/**
	 * Package-private and set only through the setter; getConnection calls it without a null
	 * check.
	 */
	DBPoolConnectionManager limitfeedbconn;

	/**
	 * Inserts one row and takes its id from the sequence ltd_seq. The five string fields are bound
	 * as parameters, while the four counters and the date are written into the SQL text. Errors
	 * are logged and swallowed, so the caller can't tell whether the row was written, and with no
	 * connection nothing runs at all.
	 */
	public void addRecord(LimitFee lf) {
		long startTime = System.currentTimeMillis();
		// The date is formatted as yyyy-MM-dd and read back with to_date, so any time of day in
		// lfdate is dropped and the row stores midnight of that day.
		String sql = "insert into " + tableName + " (id,mobile,spid,province,product,feecode,daynum,monthnum,daymoney,monthmoney,lfdate)"
				+ " values (ltd_seq.nextval,?,?,?,?,?,"
				+ lf.getDaynum() + "," + lf.getMonthnum() + "," + lf.getDaymoney() + "," + lf.getMonthmoney() + ",to_date('" + DateUtil.formatDate(lf.getLfdate(), "yyyy-MM-dd")
				+ "','yyyy-MM-dd'))";
		Connection conn = getConnection();
		if (conn != null) {
			PreparedStatement stmt = null;
			try {
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, lf.getMobile());
				stmt.setString(2, lf.getSpid());
				stmt.setString(3, lf.getProvince());
				stmt.setString(4, lf.getProduct());
				stmt.setString(5, lf.getFeecode());
				stmt.execute();
				if(logger.isDebugEnabled())
				{
					logger.debug("DbInnerLimitFeeManager.addRecord [tableName:" + tableName + "] [success] [cost:"
							+ (System.currentTimeMillis() - startTime) +"] LimitFee{"+format(lf)+"}");
				}
			} catch (Exception e) {
				logger.info("DbInnerLimitFeeManager.addRecord [tableName:" + tableName + "] [error] [cost:"
						+ (System.currentTimeMillis() - startTime) +"] LimitFee{"+format(lf)+"}", e);
			} finally {
				// The statement is closed before the connection, and each close has its own try,
				// so a failure closing the statement still lets the connection close.
				if (stmt != null) {
					try {
						stmt.close();
					} catch (SQLException e) {
						logger.info("DbInnerLimitFeeManager.addRecord [tableName:" + tableName + "] [finally] is error!", e);
					}
				}
				if (conn != null) {
					try {
						conn.close();
					} catch (SQLException e) {
						logger.info("DbInnerLimitFeeManager.addRecord [tableName:" + tableName + "] [finally] is error!", e);
					}
				}
			}
		}
	}

	/**
	 * Returns the first row that matches mobile and spid, with Oracle's rownum=1 keeping at most
	 * one. There are three outcomes: a filled LimitFee when a row exists, a new LimitFee with
	 * unset fields when none does, and null only when the connection or the query fails. A missing
	 * record is therefore not shown by null.
	 */
	public LimitFee getOneRecord(String mobile, String spid) {
		long startTime = System.currentTimeMillis();
		String sql = "select * from " + tableName + " where mobile=? and spid=? and rownum=1";
		Connection conn = getConnection();
		if (conn != null) {
			try {
				PreparedStatement stmt = conn.prepareStatement(sql);
				stmt.setString(1, mobile);
				stmt.setString(2, spid);
				ResultSet rs = stmt.executeQuery();
				LimitFee lf = new LimitFee();
				if (rs.next()) {
					lf.setId(rs.getInt("id"));
					lf.setMobile(rs.getString("mobile"));
					lf.setSpid(rs.getString("spid"));
					lf.setProvince(rs.getString("province"));
					// A null product or feecode column is replaced by
					// XmlLimitFeeManager.product_all, so callers see that constant instead of null
					// for rows stored without these values.
					lf.setProduct(rs.getString("product") == null ? XmlLimitFeeManager.product_all : rs.getString("product"));
					lf.setFeecode(rs.getString("feecode") == null ? XmlLimitFeeManager.product_all : rs.getString("feecode"));
					lf.setDaynum(rs.getInt("daynum"));
					lf.setMonthnum(rs.getInt("monthnum"));
					lf.setDaymoney(rs.getInt("daymoney"));
					lf.setMonthmoney(rs.getInt("monthmoney"));
					lf.setLfdate(rs.getDate("lfdate"));
					rs.close();
					stmt.close();
					if(logger.isDebugEnabled())
					{
						logger.debug("DbInnerLimitFeeManager.getRecord [tableName:" + tableName + "] [success] [cost:"
								+ (System.currentTimeMillis() - startTime) +"] LimitFee{"+format(lf)+"}");
					}
				} else {
					rs.close();
					stmt.close();
					if(logger.isDebugEnabled())
					{
						logger.debug("DbInnerLimitFeeManager.getRecord [tableName:" + tableName + "] [NoRecord] [cost:"
								+ (System.currentTimeMillis() - startTime) +"] [mobile:"+mobile+"] [spid:"+spid+"]");
					}
				}
				// Reached for both the found and the not-found case; the finally block still
				// closes the connection after this return value is set.
				return lf;
			} catch (Exception e) {
				logger.info("DbInnerLimitFeeManager.getRecord [tableName:" + tableName + "] [error] [cost:"
						+ (System.currentTimeMillis() - startTime) + "] [mobile:"+mobile+"] [spid:"+spid+"]", e);
			} finally {
				if (conn != null) {
					try {
						conn.close();
					} catch (SQLException e) {
						logger.info("DbInnerLimitFeeManager.getRecord [tableName:" + tableName + "] [finally] is error!", e);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns every row for the mobile and spid pair as an array. The array is empty when no row
	 * matches, and the method returns null only when the connection or the query fails.
	 */
	public LimitFee[] getRecord(String mobile, String spid) {

		long startTime = System.currentTimeMillis();
		String sql = "select * from " + tableName + " where mobile=? and spid=?";
		Connection conn = getConnection();
		List<LimitFee> list = new ArrayList<LimitFee>();
		if (conn != null) {
			try {
				PreparedStatement stmt = conn.prepareStatement(sql);
				stmt.setString(1, mobile);
				stmt.setString(2, spid);
				ResultSet rs = stmt.executeQuery();

				LimitFee lf = null;
				while (rs.next()) {
					lf = new LimitFee();
					lf.setId(rs.getInt("id"));
					lf.setMobile(rs.getString("mobile"));
					lf.setSpid(rs.getString("spid"));
					lf.setProvince(rs.getString("province"));
					lf.setProduct(rs.getString("product") == null ? XmlLimitFeeManager.product_all : rs.getString("product"));
					lf.setFeecode(rs.getString("feecode") == null ? XmlLimitFeeManager.product_all : rs.getString("feecode"));
					lf.setDaynum(rs.getInt("daynum"));
					lf.setMonthnum(rs.getInt("monthnum"));
					lf.setDaymoney(rs.getInt("daymoney"));
					lf.setMonthmoney(rs.getInt("monthmoney"));
					lf.setLfdate(rs.getDate("lfdate"));
					list.add(lf);
				}
				// With no rows the else branch still logs success, and format(LimitFee[],String)
				// appends [NoRecords] to mark the empty result.
				if(list == null){
					if (logger.isDebugEnabled()) {
						logger.debug("DbInnerLimitFeeManager.getRecord [tableName:" + tableName + "] [NoRecord] [cost:"
								+ (System.currentTimeMillis() - startTime) + "] [mobile:" + mobile + "] [spid:" + spid + "]");
					}	
				}else if(logger.isDebugEnabled()){
					logger.debug("DbInnerLimitFeeManager.getRecord [tableName:" + tableName + "] [success] [cost:"
							+ (System.currentTimeMillis() - startTime) + "] LimitFee{" + format(list.toArray(new LimitFee[0]),mobile) + "}");
				}
				rs.close();
				stmt.close();
		
				return (LimitFee[]) list.toArray(new LimitFee[0]);
			} catch (Exception e) {
				logger.info("DbInnerLimitFeeManager.getRecord [tableName:" + tableName + "] [error] [cost:"
						+ (System.currentTimeMillis() - startTime) + "] [mobile:"+mobile+"] [spid:"+spid+"]", e);
			} finally {
				if (conn != null) {
					try {
						conn.close();
					} catch (SQLException e) {
						logger.info("DbInnerLimitFeeManager.getRecord [tableName:" + tableName + "] [finally] is error!", e);
					}
				}
			}
		}
		return null;
	}


	/**
	 * Works like getOneRecord with the same three outcomes, but also matches product and feecode.
	 * The SQL compares with =, so passing null for either matches no row. Passing product_all does
	 * not find rows whose column is actually null, even though reads show such rows with that
	 * constant.
	 */
	public LimitFee getRecordByMulti(String mobile, String spid, String product, String feecode) {
		long startTime = System.currentTimeMillis();
		String sql = "select * from " + tableName + " where mobile=? and spid=? and product=? and feecode=? and rownum=1";
		Connection conn = getConnection();
		if (conn != null) {
			try {
				PreparedStatement stmt = conn.prepareStatement(sql);
				stmt.setString(1, mobile);
				stmt.setString(2, spid);
				stmt.setString(3, product);
				stmt.setString(4, feecode);
				ResultSet rs = stmt.executeQuery();
				LimitFee lf = new LimitFee();
				if (rs.next()) {
					lf.setId(rs.getInt("id"));
					lf.setMobile(rs.getString("mobile"));
					lf.setSpid(rs.getString("spid"));
					lf.setProvince(rs.getString("province"));
					lf.setProduct(rs.getString("product") == null ? XmlLimitFeeManager.product_all : rs.getString("product"));
					lf.setFeecode(rs.getString("feecode") == null ? XmlLimitFeeManager.product_all : rs.getString("feecode"));
					lf.setDaynum(rs.getInt("daynum"));
					lf.setMonthnum(rs.getInt("monthnum"));
					lf.setDaymoney(rs.getInt("daymoney"));
					lf.setMonthmoney(rs.getInt("monthmoney"));
					lf.setLfdate(rs.getDate("lfdate"));
					rs.close();
					stmt.close();
					if(logger.isDebugEnabled())
					{
						logger.debug("DbInnerLimitFeeManager.getRecordByMulti [tableName:" + tableName + "] [success] [cost:"
								+ (System.currentTimeMillis() - startTime) + "] [mobile:"+mobile+"] [spid:"+spid+"] [product:"+product+"] [feecode:"+feecode+"] LimitFee:"+format(lf));
					}
				} else {
					rs.close();
					stmt.close();
					if(logger.isDebugEnabled())
					{
						logger.debug("DbInnerLimitFeeManager.getRecordByMulti [tableName:" + tableName + "] [NoRecord] [cost:"
								+ (System.currentTimeMillis() - startTime)+"] [mobile:"+mobile+"] [spid:"+spid+"] [product:"+product+"] [feecode:"+feecode+"]");
					}
				}
				return lf;
			} catch (Exception e) {
				logger.info("DbInnerLimitFeeManager.getRecordByMulti [tableName:" + tableName + "] [error] [cost:"
						+ (System.currentTimeMillis() - startTime) + "] [mobile:"+mobile+"] [spid:"+spid+"] [product:"+product+"] [feecode:"+feecode+"]", e);
			} finally {
				if (conn != null) {
					try {
						conn.close();
					} catch (SQLException e) {
						logger.info("DbInnerLimitFeeManager.getRecordByMulti [tableName:" + tableName + "] [finally] is error!", e);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Deletes every row for the mobile, whatever its spid, and returns the number of rows deleted,
	 * or a negative code: -99 when there is no connection and -999 when the delete throws
	 * SQLException.
	 */
	public int delRecord(String mobile){
		long startTime = System.currentTimeMillis();
		int resultInt = -9;
		Connection conn = getConnection();
		if (conn == null) {
			logger.info("[DbInnerLimitFeeManager.delRecord] [connNull]");
			return -99;
		}
		try {
			PreparedStatement ps = conn.prepareStatement("delete from " + tableName + " where mobile=?");
			ps.setString(1, mobile);
			resultInt = ps.executeUpdate();
			if(logger.isDebugEnabled())
			{
				logger.debug("DbInnerLimitFeeManager.delRecord [tableName:" + tableName + "] [success] [cost:"
						+ (System.currentTimeMillis() - startTime) +"] LimitFee{"+ resultInt +"}");
			}
		} catch (SQLException e) {
			logger.info("[DbInnerLimitFeeManager.delRecord] [error] [cost:"
					+ (System.currentTimeMillis() - startTime) +"] "+mobile, e);
			resultInt = -999;
		}finally{
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					logger.info("[DbInnerLimitFeeManager.delRecord] [finally] is error!", e);
					// This overwrites even a successful count: if three rows are deleted and
					// closing the connection then fails, the method returns -9999.
					resultInt = -9999;
				}
			}
		}
		return resultInt;
	}

	/**
	 * Overwrites the four counters and lfdate of the row with the matching id and leaves mobile,
	 * spid, province, product and feecode as they are. The id must come from an earlier read,
	 * since an id that matches no row updates nothing and is still logged as success. synchronized
	 * only orders calls on this instance; reads and inserts do not take the lock.
	 */
	public synchronized void updateRecord(LimitFee lf) {
		long startTime = System.currentTimeMillis();
		// lfdate goes through the same yyyy-MM-dd round trip as in addRecord, so its time of day
		// is lost.
		String sql = "update " + tableName + " set daynum=" + lf.getDaynum() + ",monthnum=" + lf.getMonthnum() 
				+ ",daymoney=" + lf.getDaymoney() + ",monthmoney=" + lf.getMonthmoney()
				+ ",lfdate=to_date('" + DateUtil.formatDate(lf.getLfdate(), "yyyy-MM-dd") + "','yyyy-MM-dd')"
				+ " where id=" + lf.getId();
		
		Connection conn = getConnection();
		if (conn != null) {
			Statement stmt = null;
			try {
				stmt = conn.createStatement();
				stmt.executeUpdate(sql);
				if(logger.isDebugEnabled())
				{
					logger.debug("DbInnerLimitFeeManager.updateRecord [tableName:" + tableName + "] [success] [cost:"
							+ (System.currentTimeMillis() - startTime) +"] LimitFee{"+format(lf)+"}");
				}
			} catch (Exception e) {
				logger.info("DbInnerLimitFeeManager.updateRecord [tableName:" + tableName + "] [error] [cost:"
						+ (System.currentTimeMillis() - startTime) +"] LimitFee{"+format(lf)+"}", e);
			} finally {
				if (stmt != null) {
					try {
						stmt.close();
					} catch (SQLException e) {
						logger.info("DbInnerLimitFeeManager.updateRecord [tableName:" + tableName + "] [finally] is error!", e);
					}
				}
				if (conn != null) {
					try {
						conn.close();
					} catch (SQLException e) {
						logger.info("DbInnerLimitFeeManager.updateRecord [tableName:" + tableName + "] [finally] is error!", e);
					}
				}
			}
		}
	}

	
	
	/**
	 * Returns a pooled connection, or logs the SQLException and returns null. Each caller checks
	 * for null and closes the connection itself when done.
	 */
	private Connection getConnection() {
		Connection conn = null;

		try {
			conn = limitfeedbconn.getConnection();
		} catch (SQLException e) {
			logger.info("DbInnerLimitFeeManager getConnection error! [tableName:" + tableName + "]", e);
			return null;
		}

		return conn;
	}

	public static void main(String[] args) {}

	/**
	 * Builds one bracketed line with all fields, id included, for log messages. A null record
	 * gives the text "LimitFee is null!" instead of an exception.
	 */
	public static String format(LimitFee lf){
		StringBuffer sb = new StringBuffer();
		if(lf == null){
			sb.append("LimitFee is null!");
			return sb.toString();
		}
		sb.append("[Id:");
		sb.append(lf.getId());
		sb.append("] [Mobile:");
		sb.append(lf.getMobile());
		sb.append("] [Spid:");
		sb.append(lf.getSpid());
		sb.append("] [Province:");
		sb.append(lf.getProvince());
		sb.append("] [Product:");
		sb.append(lf.getProduct());
		sb.append("] [Feecode:");
		sb.append(lf.getFeecode());
		sb.append("] [Daynum:");
		sb.append(lf.getDaynum());
		sb.append("] [Monthnum:");
		sb.append(lf.getMonthnum());
		sb.append("] [Daymoney:");
		sb.append(lf.getDaymoney());
		sb.append("] [Monthmoney:");
		sb.append(lf.getMonthmoney());
		sb.append("] [Lfdate:");
		sb.append(DateUtil.formatDate(lf.getLfdate(), "yyyy-MM-dd"));
		sb.append("]");
		return sb.toString();
	}
	/**
	 * Writes the mobile once, then the fields of each record without id or mobile. For example,
	 * two records give "[Mobile:m]" followed by two " [Spid:...]...[Lfdate:...]" groups. nofor
	 * stays true only when the array is empty, which adds [NoRecords].
	 */
	public static String format(LimitFee[] lfs,String mobile){
		StringBuffer sb = new StringBuffer();
		boolean nofor = true;
		sb.append("[Mobile:");
		sb.append(mobile+"]");
		for(LimitFee lf : lfs){
			sb.append(" [Spid:");
			sb.append(lf.getSpid());
			sb.append("] [Province:");
			sb.append(lf.getProvince());
			sb.append("] [Product:");
			sb.append(lf.getProduct());
			sb.append("] [Feecode:");
			sb.append(lf.getFeecode());
			sb.append("] [Daynum:");
			sb.append(lf.getDaynum());
			sb.append("] [Monthnum:");
			sb.append(lf.getMonthnum());
			sb.append("] [Daymoney:");
			sb.append(lf.getDaymoney());
			sb.append("] [Monthmoney:");
			sb.append(lf.getMonthmoney());
			sb.append("] [Lfdate:");
			sb.append(DateUtil.formatDate(lf.getLfdate(), "yyyy-MM-dd"));
			sb.append("]");
			nofor = false;
		}
		if(nofor){
			sb.append("[NoRecords]");
		}
		return sb.toString();
	}

	public DBPoolConnectionManager getLimitfeedbconn() {
		return limitfeedbconn;
	}

	/**
	 * Must be called before any data method, because getConnection reads this manager without
	 * checking it.
	 */
	public void setLimitfeedbconn(DBPoolConnectionManager limitfeedbconn) {
		this.limitfeedbconn = limitfeedbconn;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	
}
