/*
 * Reads and writes ChannelLimitFee rows in an Oracle table, CHLLIMITFEE unless setTableName
 * changes it, using a sequence for new ids and to_date and rownum in its SQL. Each public method
 * borrows a connection through getConnection, runs one statement, and closes the statement and
 * connection in finally, so nothing is held between calls. Failures are logged, not thrown: writes
 * just return, reads return null and delRecord returns -1. setLimitfeedbconn must be called before
 * any database method.
 */
package com.brivavex.ms.server.logic.limitfee.concrete;

import com.brivavex.ms.db.DBPoolConnectionManager;
import com.brivavex.ms.server.logic.limitfee.ChannelLimitFee;
import com.brivavex.tools.text.DateUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ChannelDbLimitFeeManager {
	/**
	 * It is concatenated into every SQL string, so it must be a bare table name.
	 */
	protected String tableName = "CHLLIMITFEE";
	/**
	 * Its nextval supplies the id in addRecord. It has no setter, so only subclasses or classes in
	 * this package can change it.
	 */
	protected  String seqName = "clf_seq";
	protected static Logger logger = Logger.getLogger(ChannelDbLimitFeeManager.class);
	
	DBPoolConnectionManager limitfeedbconn;
	
	public ChannelDbLimitFeeManager(){
		super();
	}
	
	/**
	 * Inserts one row whose id comes from the sequence, not from lf, and lf is not given that id.
	 * The four counters are written into the SQL text and the date is cut to day precision, while
	 * mobile, spid, province and channel are bound as parameters. For daynum 3, monthnum 10,
	 * daymoney 200 and monthmoney 900, the values list reads
	 * clf_seq.nextval,?,?,?,?,3,10,200,900,to_date(...).
	 */
	public void addRecord(ChannelLimitFee lf) {
		long startTime = System.currentTimeMillis();
		String sql = "insert into "+tableName+" (id,mobile,spid,province,channel,daynum,monthnum,daymoney,monthmoney,lfdate) values ("
			+ seqName + ".nextval,?,?,?,?,"
			+ lf.getDaynum() + ","
			+ lf.getMonthnum() + ","
			+ lf.getDaymoney() + ","
			+ lf.getMonthmoney() + ","
			+"to_date('"+ DateUtil.formatDate(lf.getLfdate(),"yyyy-MM-dd") + "','yyyy-MM-dd'))";
		
		Connection conn = getConnection();
		if (conn != null) {
			PreparedStatement stmt = null;
			try {
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, lf.getMobile());
				stmt.setString(2, lf.getSpid());
				stmt.setString(3, lf.getProvince());
				stmt.setString(4, lf.getChannel());
				stmt.execute();
				if(logger.isDebugEnabled()){
					logger.debug("[add-record] [table:"+tableName+"] [success] [cost:"+(System.currentTimeMillis()-startTime)+"] ["+format(lf)+"]");
				}
			}catch(Exception e){
				// Errors are logged at info level with the SQL and then swallowed, so the caller
				// cannot tell a failed insert from a successful one.
				logger.info("[add-record] [table:"+tableName+"] [error] [cost:"+(System.currentTimeMillis()-startTime)+"] [sql:"+sql+"]",e);
				
			}finally {
				closeQuietly(null, stmt);
				if (conn != null) {
					try {
						conn.close();
					} catch (SQLException e) {
						logger.info("[add-record] [table:"+tableName+"] [finally-error]",e);
					}
				}
			}
			
		}
		return;
	}

	/**
	 * rownum=1 makes the database return at most one matching row, in no set order. Returns an
	 * empty ChannelLimitFee (id 0, null fields) when nothing matches, and null on a query error or
	 * when no connection is available, so callers must tell these cases apart.
	 */
	public ChannelLimitFee getOneRecord(String mobile,String spid) {
		long startTime = System.currentTimeMillis();
		String sql = "select * from "+tableName+" where mobile=? and spid=? and rownum=1";
		ResultSet rs = null;
		ChannelLimitFee lf = null;
		Connection conn = getConnection();
		if (conn != null) {
			PreparedStatement stmt = null;
			try {
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, mobile);
				stmt.setString(2, spid);
				rs = stmt.executeQuery();
				lf = new ChannelLimitFee();
				if (rs.next()) {
					lf.setId(rs.getInt("id"));
					lf.setMobile(rs.getString("mobile"));
					lf.setSpid(rs.getString("spid"));
					lf.setProvince(rs.getString("province"));
					// A null channel column is replaced by XmlLimitFeeManager.product_all, so a
					// record built from a row never carries a null channel.
					lf.setChannel(rs.getString("channel")==null?XmlLimitFeeManager.product_all:rs.getString("channel"));
					lf.setDaynum(rs.getInt("daynum"));
					lf.setMonthnum(rs.getInt("monthnum"));
					lf.setDaymoney(rs.getInt("daymoney"));
					lf.setMonthmoney(rs.getInt("monthmoney"));
					lf.setLfdate(rs.getDate("lfdate"));
					rs.close();
					stmt.close();
					if(logger.isDebugEnabled()){
						logger.debug("[get-record] [table:"+tableName+"] [success] [cost:"+(System.currentTimeMillis()-startTime)+"] ["+format(lf)+"]");
					}
				} else {
					rs.close();
					stmt.close();
					if(logger.isDebugEnabled()){
						logger.debug("[get-record] [table:"+tableName+"] [no-record] [cost:"+(System.currentTimeMillis()-startTime)+"] [mobile:"+mobile+"] [spid:"+spid+"]");
					}
				}
				
			}catch(Exception e){
				logger.info("[get-record] [table:"+tableName+"] [error] [cost:"+(System.currentTimeMillis()-startTime)+"] [sql:"+sql+"]",e);
				return null;
			}finally {
				closeQuietly(rs, stmt);
				if (conn != null) {
					try {
						conn.close();
					} catch (SQLException e) {
						logger.info("[get-record] [table:"+tableName+"] [error] [cost:"+(System.currentTimeMillis()-startTime)+"] [finnally-is-error]",e);
					}
				}
			}
			return lf;
		}
		return null;
	}
	
	/**
	 * Returns every row for the mobile and spid: an empty array when none match, and null on error
	 * or when there is no connection.
	 */
	public ChannelLimitFee[] getRecord(String mobile,String spid) {
		long startTime = System.currentTimeMillis();
		String sql = "select * from "+tableName+" where mobile=? and spid=?";
		ResultSet rs = null;
		Connection conn = getConnection();
		if (conn != null) {
			PreparedStatement stmt = null;
			try {
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, mobile);
				stmt.setString(2, spid);
				rs = stmt.executeQuery();
				ChannelLimitFee lf = null;
				List<ChannelLimitFee> list = new ArrayList<ChannelLimitFee>();
				while (rs.next()) {
					lf = new ChannelLimitFee();
					lf.setId(rs.getInt("id"));
					lf.setMobile(rs.getString("mobile"));
					lf.setSpid(rs.getString("spid"));
					lf.setProvince(rs.getString("province"));
					lf.setChannel(rs.getString("channel")==null?XmlLimitFeeManager.product_all:rs.getString("channel"));
					lf.setDaynum(rs.getInt("daynum"));
					lf.setMonthnum(rs.getInt("monthnum"));
					lf.setDaymoney(rs.getInt("daymoney"));
					lf.setMonthmoney(rs.getInt("monthmoney"));
					lf.setLfdate(rs.getDate("lfdate"));
					list.add(lf);
				}
				
				if(list==null || list.size()==0){
					if(logger.isDebugEnabled()){
						logger.debug("[get-records] [table:"+tableName+"] [no-record] [cost:"+(System.currentTimeMillis()-startTime)+"] [mobile:"+mobile+"] [spid:"+spid+"]");
					}
				} else {
					if(logger.isDebugEnabled()){
						logger.debug("[get-records] [table:"+tableName+"] [success] [cost:"+(System.currentTimeMillis()-startTime)+"] [size:"+list.size()+"] [mobile:"+mobile+"] [spid:"+spid+"]");
					}
				}
				rs.close();
				stmt.close();
				return (ChannelLimitFee[]) list.toArray(new ChannelLimitFee[0]);
			}catch(Exception e){
				logger.error("[get-records] [table:"+tableName+"] [error] [cost:"+(System.currentTimeMillis()-startTime)+"] [sql:"+sql+"]",e);
				return null;
			}finally {
				closeQuietly(rs, stmt);
				if (conn != null) {
					try {
						conn.close();
					} catch (SQLException e) {
						logger.error("[get-record] [table:"+tableName+"] [error] [cost:"+(System.currentTimeMillis()-startTime)+"] [finnaly] [mobile:"+mobile+"] [spid:"+spid+"]",e);
					}
				}
			}
			
		}
		return null;
	}
	
	/**
	 * Deletes all rows for the mobile across every spid and returns the count from executeUpdate,
	 * so 0 means nothing matched. Returns -1 when there is no connection, on an SQL error, or when
	 * closing the connection fails; in that last case the delete has already run.
	 */
	public int delRecord(String mobile) {
		long startTime = System.currentTimeMillis();
		int resultInt = -1;
		Connection conn = getConnection();
		if(conn==null){
			logger.info("[del-record] [conn-is-null]");
			return resultInt;
		}
		
		String sql = "delete from "+tableName+" where mobile=?";
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, mobile);
			resultInt = ps.executeUpdate();
			if(logger.isDebugEnabled()){
				logger.debug("[del-record] [table:"+tableName+"] [success] [cost:"+(System.currentTimeMillis()-startTime)+"] [mobile:"+mobile+"]");
			}
		}catch(SQLException e){
			logger.error("[del-record] [error] [cost:"+(System.currentTimeMillis()-startTime)+"] [mobile:"+mobile+"] [sql:"+sql+"]",e);
			resultInt = -1;
		}finally{
			closeQuietly(null, ps);
			if(conn!=null){
				try{
					conn.close();
				}catch(SQLException e){
					logger.error("[del-record] [error] [cost:"+(System.currentTimeMillis()-startTime)+"] [finally] [mobile:"+mobile+"]",e);
					resultInt = -1;
				}
			}
		}
		return resultInt;
	}
	
	/**
	 * synchronized locks only this instance, and only against other updateRecord calls. Rewrites
	 * the four counters and lfdate of the row whose id equals lf.getId(), so lf should come from a
	 * read. Mobile, spid, province and channel are left unchanged.
	 */
	public synchronized void updateRecord(ChannelLimitFee lf) {
		long startTime = System.currentTimeMillis();
		
			// All values are built into the SQL text. lfdate is formatted as yyyy-MM-dd, so any
			// time of day is dropped.
			String sql = "update "+tableName+" set daynum="+lf.getDaynum()+",monthnum="+lf.getMonthnum()+",daymoney="+lf.getDaymoney()+",monthmoney="+lf.getMonthmoney()
				+",lfdate=to_date('"+DateUtil.formatDate(lf.getLfdate(),"yyyy-MM-dd") + "','yyyy-MM-dd')"
				+" where id="+lf.getId();
		Connection conn = getConnection();
		if (conn != null) {
			Statement stmt = null;
			try {
				stmt = conn.createStatement();
				stmt.executeUpdate(sql);
				if(logger.isDebugEnabled()){
					logger.debug("[update-record] [table:"+tableName+"] [success] [cost:"+(System.currentTimeMillis()-startTime)+"] LimitFee{"+format(lf)+"}");
				}
			} catch(Exception e) {
				logger.error("[update-record] [table:"+tableName+"] [error] [cost:"+(System.currentTimeMillis()-startTime)+"] [sql:"+sql+"]",e);
			}finally{
				closeQuietly(null, stmt);
				if(conn!=null) {
					try {
						conn.close();
					} catch (SQLException e) {
						logger.error("[update-record] [table:"+tableName+"] [error] [cost:"+(System.currentTimeMillis()-startTime)+"] [finally] [sql:"+sql+"]",e);
					}
				}
			}
		}
	}

	/**
	 * Closes the result set and the statement in separate try blocks, so a failure on one still
	 * lets the other close. Either may be null, and errors are only logged.
	 */
	private static void closeQuietly(ResultSet rs, Statement stmt) {
		try {
			if (rs != null) rs.close();
		} catch (SQLException e) {
			logger.error("[close-resultset] [error]", e);
		}
		try {
			if (stmt != null) stmt.close();
		} catch (SQLException e) {
			logger.error("[close-statement] [error]", e);
		}
	}

	/**
	 * Returns null when the pool throws SQLException, and every caller checks for that. Any other
	 * exception propagates, including the NullPointerException thrown when no pool was set.
	 */
	private Connection getConnection(){
		Connection conn = null;
		try {
			conn = limitfeedbconn.getConnection();
		}catch(SQLException e){
			logger.error("[get-connection-is-null]",e);
		}
		return conn;
	}

	/**
	 * Builds the single-line text used in log messages, such as [id:5] [mobile:...] ... [daynum:3]
	 * ... [date:yyyy-MM-dd], or limitfee-is-null for a null record.
	 */
	public static String format(ChannelLimitFee lf){
		StringBuffer sb = new StringBuffer();
		if(lf==null) {
			sb.append("limitfee-is-null");
			return sb.toString();
		}

		sb.append("[id:").append(lf.getId());
		sb.append("] [mobile:").append(lf.getMobile());
		sb.append("] [spid:").append(lf.getSpid());
		sb.append("] [province:").append(lf.getProvince());
		sb.append("] [channel:").append(lf.getChannel());
		sb.append("] [daynum:").append(lf.getDaynum());
		sb.append("] [monthnum:").append(lf.getMonthnum());
		sb.append("] [daymoney:").append(lf.getDaymoney());
		sb.append("] [monthmoney:").append(lf.getMonthmoney());
		sb.append("] [date:").append(DateUtil.formatDate(lf.getLfdate(), "yyyy-MM-dd"));
		sb.append("]");
		return sb.toString();
	}

	public DBPoolConnectionManager getLimitfeedbconn() {
		return limitfeedbconn;
	}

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
