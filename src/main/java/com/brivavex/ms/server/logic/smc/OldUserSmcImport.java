/*
 * Reads subscription rows from a configurable table over plain JDBC and turns each qualifying row
 * into an SmcItem that is passed to SmcManager.addSmcRecord. The manager and the connection
 * settings are injected through setters. init stores the instance as the static value that
 * getInstance returns, so getInstance yields null until init has run. Each smcSend call starts its
 * own thread running smcImport, and each import opens its own connection.
 */
package com.brivavex.ms.server.logic.smc;

import com.brivavex.tools.text.DateUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

public class OldUserSmcImport {
	private SmcManager smcmgr;
	private String driverName;
	private String connectUrl;
	private String dbUser;
	private String dbPass;
	private String subTableName;
	private Logger logger = Logger.getLogger("server.ms.smc");

	/**
	 * Set only by init; if several instances call init, the last one wins.
	 */
	private static OldUserSmcImport m_self;
	
	public static OldUserSmcImport getInstance(){
	    return m_self;
	}
	
	public void init(){
	    m_self = this;
	}
	
	public void setSmcMananger(SmcManager mgr){
		smcmgr = mgr;
	}

	public void setDriverName(String driver){
		driverName = driver;
	}
	
	public void setConnectUrl(String url){
		connectUrl = url;
	}
	
	public void setDbUser(String user){
		dbUser = user;
	}
	
	public void setDbPass(String pass){
		dbPass = pass;
	}

	public void setSubTableName(String name){
		subTableName = name;
	}
	/**
	 * 在独立线程中执行导入
	 */
	private static class ImporterThread extends Thread {
		OldUserSmcImport m_importer;
		boolean isPause = false;
		String spid;
		public ImporterThread(OldUserSmcImport importer,boolean isPause,String spid) {
			m_importer = importer;
			this.isPause = isPause;
			this.spid = spid;
		}
	
		public void run() {
		    m_importer.smcImport(isPause,spid);
		}
	}
	
	/**
	 * Returns at once, and the import runs on a new thread, so its count and any failure only
	 * reach the log.
	 */
	public void smcSend(String spId,boolean isPause) {
		ImporterThread it = new ImporterThread(this,isPause,spId);
		it.start();
	}
	
	/**
	 * isPause picks the status band: true selects rows with status 60 to 69, and false selects 10
	 * to 19. A null or blank send_spid takes every spid in the band; otherwise the query is
	 * limited to that spid.
	 */
	protected void smcImport(boolean isPause,String send_spid) {
		Connection con = null;
		long startTime = System.currentTimeMillis();
		int cnt = 0;
		if(logger.isInfoEnabled()){
			logger.info("smcImport [start]");
		}
		try {
			// A missing driver class or a failed connection lands in the catch below, so nothing
			// is imported and cnt stays 0.
			Class.forName(driverName);
			con = DriverManager.getConnection(connectUrl, dbUser, dbPass);
			String chargedate = DateUtil.formatDate(Calendar.getInstance().getTime(),"yyyy-MM-01");//获得本月一号
			// subTableName is joined into the SQL text rather than bound; if it was never set, the
			// text reads "from null" and the query fails into the catch.
			String sql = "select product,spid,mobile,channel,feecode,province from " + subTableName+" where ";
			if(isPause){
				sql+="(status<70 and status>=60) ";
			}
			else {
				sql+="(status<20 and status>=10) ";
			}
			
			// Whitespace-only counts as blank, so " " gives bySpid false; a non-blank value is
			// bound exactly as given, without trimming.
			boolean bySpid = send_spid!=null && send_spid.trim().length()>0;
			if(bySpid){
				sql+=" and  spid =?";
			}
			
			PreparedStatement stmt = con.prepareStatement(sql);
			if(bySpid){
				stmt.setString(1, send_spid);
			}
			ResultSet rs = stmt.executeQuery();
			while(rs.next()){
				String product = rs.getString(1);
				String spid = rs.getString(2);
				String mobile = rs.getString(3);
				String channel = rs.getString(4);
				String feecode = rs.getString(5);
				String province = rs.getString(6);
				
				SmcItem si = new SmcItem();
				si.product = product;
				si.spid = spid;
				si.mobile = mobile;
				// 跳过江苏的133/153号段用户
				if(mobile!=null && (mobile.startsWith("133")||mobile.startsWith("153") )&& "jiangsu".equals(province)){
						if(logger.isDebugEnabled()){
		    				logger.debug("smcImport ignore-item [terminate] [" + si +  "]");
		    			}
						continue;
				}
				/**
				 * 给channel指定默认值
				 */
				
				if(channel==null||channel.trim().length()==0||channel.equalsIgnoreCase("NULL")){
					channel="UNKNOWN_UNKNOWN_UNKNOWN";
				}
				
				si.channel = channel;
				si.feecode = feecode;
				// Sets real to 1 when the manager reports that a real record is needed for this
				// spid and province, and 0 otherwise.
				si.real=(smcmgr.needRealSmc(spid,province))?1:0;
				si.sendtime = new Date();
				// Every imported record gets status 3 and the current time as sendtime, whatever
				// the status of its source row.
				si.status = 3;
				smcmgr.addSmcRecord(si);
				if(logger.isDebugEnabled()){
					logger.debug("smcImport addSmcItem [success] [" + si +  "]");
				}
				cnt++;
			}
		}	
		catch(Exception e){
			logger.warn(e);
		}
		finally {
			try {
				if(con != null) con.close();
			}
			catch(Exception e){
				logger.warn(e);
			}
		}
		if(logger.isInfoEnabled()){
			logger.info("smcImport [finish] [cnt:" + cnt + "] [" + (System.currentTimeMillis() - startTime) + "ms]");
		}
	}
	
	/**
	 * Prints command-line usage to standard output; it lists the user and password options as
	 * required.
	 */
	public static void printHelp(){
        System.out.println("Usage: java -cp . com.brivavex.ms.smc.OldUserSmcImport [options]");
        System.out.println("version: 1.0.0");
        System.out.println("author: devuser");
        System.out.println("options:");
        System.out.println("        -driver driver 驱动描述，可选项，默认为mysql");
        System.out.println("        -connecturl connecturl JDBC链接串，可选项，默认为jdbc:mysql://203.0.113.10:3306/message");
		System.out.println("        -subtable subtable 定制用户表表名，可选项，默认为USER_SUBSCRIBE");
		System.out.println("        -smctable smctable 话单表表名，可选项，默认为SMC_ITEM");
        System.out.println("        -user user 数据库用户名，必填");
        System.out.println("        -pass pass 数据库密码，必填");
        System.out.println("注:此脚本手动将定制关系表中的上月沉淀用户导入话单表,安排发送.要求在每月1日执行");
	}
		
}
