/*
 * Puts a second confirmation step in front of charged MO messages. doFilter picks the first
 * matching rule from an ordered in-memory list, and secondConfirm keeps one state row per mobile,
 * SP id and rule in a monthly database table, moving it between CONFIRMING and CONFIRMED. A first
 * or expired request stores the MO content, sends a free MT prompt built by produceTip and marks
 * the MO STATUS_ONLY; a valid reply replays the stored content through the receiver manager as a
 * simulated MO. Rules come from a configuration file through init and loadFrom, are written back
 * by save and saveTo, and are edited by addConfig and removeConfig. The pool, gateway, receiver
 * and operator managers are injected through setters before messages are filtered.
 */
package com.brivavex.ms.server.mo.core.filter;

import com.brivavex.ms.client.mt.MTGateway;
import com.brivavex.ms.db.DBPoolConnectionManager;
import com.brivavex.ms.exception.TruncationException;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.message.sms.mt.MTTextMessage;
import com.brivavex.ms.server.logic.operator.FeeCode;
import com.brivavex.ms.server.logic.operator.OperatorNodeManager;
import com.brivavex.ms.server.logic.product.FeeCategory;
import com.brivavex.ms.server.mo.core.MOFilter;
import com.brivavex.ms.server.mo.core.concrete.DefaultReceiverManager;
import com.brivavex.tools.configuration.Configuration;
import com.brivavex.tools.configuration.DefaultConfiguration;
import com.brivavex.tools.configuration.DefaultConfigurationBuilder;
import com.brivavex.tools.configuration.DefaultConfigurationSerializer;
import com.brivavex.tools.text.DateUtil;
import com.brivavex.tools.text.StringUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SecondConfirmFilter implements MOFilter {

	protected static Logger logger = Logger.getLogger("server.mo.core.filter.secondconfirm");
	/**
	 * Rules in priority order, built by addConfig and loadFrom. doFilter takes the first match, so
	 * position decides which rule wins when several match.
	 */
	protected ArrayList<SecondConfirmItem> list = new ArrayList<SecondConfirmItem>();
	
	
	private String configFile;
	/**
	 * Set at the end of init, so getInstance returns null until init has run, even when loading
	 * failed.
	 */
	private static SecondConfirmFilter self = null;

	private MTGateway mtgw;
	private DefaultReceiverManager rcvmgr;
	private OperatorNodeManager opndmgr;
	
	/**
	 * Maps an MO's spId to the text that replaces $COMPANY$ in prompts; spIds not listed here
	 * leave the token as written.
	 */
	static Map<String,String> spidMap = new HashMap<String,String>();
	static{
		spidMap.put("cmcc-9393", "示例企业");
		spidMap.put("unicom-9393", "示例企业");
		spidMap.put("telcom-9393", "示例企业");
		spidMap.put("unicom-lcl-93930", "示例企业");
	}
	
	public void setConfigFile(String f) {
		this.configFile = f;
	}
	
	public void setMTGateway(MTGateway gw) {
		this.mtgw = gw;
	}
	
	public static SecondConfirmFilter getInstance() {
		return self;
	}

	public void setDefaultReceiverManager(DefaultReceiverManager m) {
		this.rcvmgr = m;
	}
	
	public void setOperatorNodeManager(OperatorNodeManager m) {
		this.opndmgr = m;
	}

	/**
	 * 通过ID来获取配置。
	 * @param id
	 */
	public SecondConfirmItem getConfig(String id) {
		// Linear search on the trimmed id. It returns a clone, so callers can edit the result
		// without changing the rule used for matching. A null id or no match gives null.
		if (id == null) return null;
		Iterator<SecondConfirmItem> it = list.iterator();
		while (it.hasNext()) {
			SecondConfirmItem item = (SecondConfirmItem) it.next();
			if (item.getId().equals(id.trim())) {
				return item.clone();
			}
		}
		return null;
	}
	
	/**
	 * 获得所有二次确认的配置。
	 * @return List<SecondConfirmItem> list
	 */
	public List<SecondConfirmItem> getConfigList() {
		// Returns the live list, not a copy, so callers that change it change matching order and
		// what saveTo writes.
		return list;
	}
	
	/**
	 * Removes only the first item whose id equals the trimmed argument and reports whether
	 * anything was removed.
	 */
	public boolean removeConfig(String cfgID) {
		if (cfgID == null) return false;
		Iterator<SecondConfirmItem> it = list.iterator();
		while (it.hasNext()) {
			SecondConfirmItem item = (SecondConfirmItem) it.next();
			if (item.getId().equals(cfgID.trim())) {
				it.remove();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 增加二次确认配置
	 * @param id 规则ID
	 * @param product, spid, feecode, channeltype, channelgroup, 
	 * channelitem, province, city 及其对应的 xxxEqual
	 * @param confirmTime : everytime, everytime2/每天/每月
	 * @param confirmType : code(回复指定码)/replyany(回复任意字符)/second
	 * @param confirmContent: 二次确认的内容
	 * @param errTip:确认错误后回复的内容
	 * @param toicp
	 * @param useLastLinkid: 是否使用原始消息的linkid
	 * @return
	 */
	public SecondConfirmItem addConfig(String id,
			String product, boolean productEqual, 
			String spid, boolean spidEqual, 
			String feecode, boolean feecodeEqual, 
			String channelType, boolean channelTypeEqual, 
			String channelGroup, boolean channelGroupEqual, 
			String channelItem, boolean channelItemEqual, 
			String province, boolean provinceEqual, 
			String city, boolean cityEqual, 
			String confirmTime, 
			String confirmType, 
			String confirmContent, 
			String errTip, 
			String toicp, 
			boolean useLastLinkid) {

		// Removing first makes a repeated id replace the old rule instead of adding a second entry
		// that would shadow or be shadowed by it.
		removeConfig(id);
		SecondConfirmItem item = 
			new SecondConfirmItem(
					id, 
					product, productEqual, 
					spid, spidEqual, 
					feecode, feecodeEqual, 
					channelType, channelTypeEqual, 
					channelGroup, channelGroupEqual, 
					channelItem, channelItemEqual, 
					province, provinceEqual, 
					city, cityEqual, 
					confirmTime, 
					confirmType, 
					confirmContent, 
					errTip, 
					toicp, 
					useLastLinkid);
		boolean isInsert = false;
		// The new item goes in front of the first existing item for which
		// comparePriority(existing, new) is negative. Example: with A then B, if A compares at
		// zero or above and B below zero, the list becomes A, new, B. If no item compares below
		// zero, the item is appended.
		for (int m = 0; !isInsert && m< list.size(); m++) {
			SecondConfirmItem citem = (SecondConfirmItem) list.get(m);
			if(SecondConfirmItem.comparePriority(citem, item) < 0) {
				list.add(m, item);
				isInsert = true;
			}
		}
		if (!isInsert) {
			list.add(item);
		}
		return item;
		
	}
	
	/**
	 * Prefix of the state tables. secondConfirm appends the current year and month as yyyy_MM, so
	 * each month has its own table and the first message in a new month finds no row and starts a
	 * fresh confirmation.
	 */
	String tableName = "T_SECONDCONFIRM_";
	
	private DBPoolConnectionManager poolmanger;
	
	/**
	 * confirmTime values: everytime and everytime2 re-confirm on every message after confirmation,
	 * day and month keep a confirmation valid within that calendar day or month, and everytime2
	 * also restarts a pending confirmation left from an earlier day.
	 */
	public static final String CONFIRM_EVERYTIME = "everytime";
	public static final String CONFIRM_EVERYTIME2 = "everytime2";
	public static final String CONFIRM_DAY = "day";
	public static final String CONFIRM_MONTH = "month";
	/**
	 * confirmType values: code needs the stored code as the reply, replyany takes any reply, and
	 * second takes the second message itself as the request.
	 */
	public static final String CONFIRM_CODE = "code";
	public static final String CONFIRM_REPLYANY = "replyany";
	public static final String CONFIRM_SECOND = "second";
	
	/**
	 * Values written to the status column of the state row.
	 */
	public static int CONFIRMING = 1;
	public static int CONFIRMED = 2;
	
	/**
	 * Product name carried by replies to a confirmation prompt; doFilter matches these by toicp
	 * instead of by isMatch.
	 */
	public static String confirmProduct = "secondconfirm";
	
	/**
	 * Result of produceTip: the prompt with placeholders replaced and the random code it produced,
	 * or null when no code was produced.
	 */
	static class TipInfo {
		protected String content;
		protected String randCode;
	}
	
	/**
	 * Replaces each supported placeholder in tipStr using the MO's data. lastRand is the code
	 * stored for this mobile, used for $LASTRAND$. A non-empty randCode in the result tells
	 * callers to store that code in the state row.
	 */
	protected TipInfo produceTip(String tipStr, MOMessage mo,String lastRand) {
		
		TipInfo ret = new TipInfo();
		ret.content = tipStr;
		
		//替换 $COMPANY$ , $SPCODE$ , $FEECODENAME$ , $FEEPRICE$
		if ( spidMap.get(mo.getSpId()) != null) {
			ret.content = ret.content.replace("$COMPANY$", spidMap.get(mo.getSpId()));
		}
		ret.content = ret.content.replace("$SPCODE$", mo.getSpCode());
		
		int feeprice = mo.getFeePrice();
		String feecode = mo.getFeeCode();
		FeeCode fc = null;
		// $FEECODENAME$ is replaced only when the MO has a fee code and the operator manager knows
		// it; otherwise the token stays in the text.
		if (feecode != null) {
			fc = opndmgr.getFeeCode(mo.getSpId(), mo.getNode(), feecode);
		}
		if (fc != null) {
			String name = fc.getDisplayName();
			ret.content = ret.content.replace("$FEECODENAME$", name);
		}
		// Treats feePrice as hundredths of a yuan and drops trailing zero decimals. Examples: 5
		// gives 0.05, 50 gives 0.5, 150 gives 1.5, 125 gives 1.25, 200 gives 2. Values below 10
		// are not trimmed, so 0 gives 0.00.
		String priceStr = Integer.toString(feeprice);
		if ( feeprice < 10 ) {
			priceStr = "0.0" + feeprice;
		} else if ( feeprice < 100 ) {
			priceStr = "0."  + feeprice;
			if (priceStr.endsWith("0")) {
				priceStr = priceStr.substring(0, priceStr.length() - 1);
			}
		} else {
			// Whole amounts drop the decimal part entirely.
			if (priceStr.endsWith("00")) {
				priceStr = priceStr.substring(0, priceStr.length() - 2);
			} else {
				priceStr = priceStr.substring(0, priceStr.length() - 2) + "." + priceStr.substring(priceStr.length() - 2);
				if (priceStr.endsWith("0")) {
					priceStr = priceStr.substring(0, priceStr.length() - 1);
				}
			}
		}
		priceStr += "元";
		ret.content = ret.content.replace("$FEEPRICE$", priceStr);
		
		//替换 $CMD$
		if ( tipStr.indexOf("$CMD$") >= 0 ) {

			String cmdStr = mo.getContentAsString();
			// 5 is the length of "$CMD$"; the arguments are read from the first occurrence only.
			String tmpStr = tipStr.substring( tipStr.indexOf("$CMD$") + 5 );
			String subStr = "";
			if ( tmpStr.startsWith("(") && tmpStr.indexOf(")") > 0 ) {
				//$CMD$(1,3)
				subStr = tmpStr.substring( 1 ,tmpStr.indexOf(")"));
				if ( subStr != null ) {
					String[] subs = StringUtil.split(subStr,',');
					if ( subs!=null && subs.length == 2 ) {
						try {
							int start = Integer.parseInt(subs[0]);
							if ( start < 1 ) start = 1;
							int len = Integer.parseInt(subs[1]);
							if ( len < 1 ) len = 1;

							if ( start < cmdStr.length() ) {
								if ( (start-1+len) <= cmdStr.length() ) {
									cmdStr = cmdStr.substring(start-1,start-1+len);
								} else {
									cmdStr = cmdStr.substring(start-1);
								}
							}
						} catch ( Exception e )  {}
					}
				}
			}
			// The parentheses are put back so replace removes the whole token, arguments included,
			// rather than only "$CMD$".
			if ( subStr.length() > 0 ) {
				subStr = "(" + subStr + ")";
			}
			ret.content = ret.content.replace("$CMD$" + subStr, cmdStr);
		}

		//替换$RAND5$,$RAND10$,......: 产生指定长度的随机码。
		if ( tipStr.indexOf("$RAND") >= 0 ) {
			
			String tmpStr = tipStr.substring( tipStr.indexOf("$RAND") + 5 );
			String lenStr = tmpStr.substring( 0 , tmpStr.indexOf("$") );
			int len = 8; 
			try {
				len = Integer.parseInt(lenStr);
			} catch ( Exception e ) {
				logger.error("[product-tip] [error]",e);
			}
			
			ret.randCode = produceRand(len);
			ret.content = ret.content.replace("$RAND"+lenStr+"$",  ret.randCode );
		}
		
		//替换 $LASTRAND$
		if ( ret.content.indexOf("$LASTRAND$") >= 0 ) {
			if ( lastRand!=null && lastRand.trim().length() > 0 ) {
				ret.content = ret.content.replace("$LASTRAND$", lastRand);
			} else {
				//没有上次的随机码时，使用本次产生的随机码，或者重新产生一个。
				if ( ret.randCode != null && ret.randCode.trim().length() > 0 ) {
					ret.content = ret.content.replace("$LASTRAND$", ret.randCode );
				} else {
					ret.randCode = produceRand(8);
					ret.content = ret.content.replace("$LASTRAND$", ret.randCode );
				}
			}
		}

		return ret;
	}
	
	/**
	 * Produces a decimal string of a random non-negative long, cut to len characters. It can be
	 * shorter when the number has fewer digits. With len 0 it returns an empty string, which
	 * callers treat as no code.
	 */
	String produceRand(int len) {
		SecureRandom myRand = new SecureRandom();
		//产生一个在 -1 到 9223372036854775806 之间的长整型数字
		long l = (myRand.nextLong() /2 + 4611686018427387903L);
		String lStr = Long.toString(l);
		if ( lStr.length() > len ) {
			lStr = lStr.substring(0,len);
		}
		return lStr;
	}
	
	/**
	 * Runs the confirmation state machine for a matched rule and returns the same MO. Database
	 * changes, prompt sending and replay happen as side effects, and the STATUS_ONLY property
	 * tells later stages whether the message itself should be treated as a status update only.
	 */
	MOMessage secondConfirm(SecondConfirmItem item ,MOMessage mo) {
		
		long startTime = System.currentTimeMillis();
		
		//date format: yyyy_MM
		String tableName = this.tableName + StringUtil.formatDate(new Date(),"yyyy_MM");
		Connection conn = null;
		// The product column holds the rule id, so each mobile keeps a separate state per SP id
		// and rule. Only the first row found is used.
		String sql = "select autoid,lastmotime,status,toicp,content,code,linkid,feecode from "
			+ tableName + " where mobile=? and spid=? and product=?";
		try {

			conn = poolmanger.getConnection();
			PreparedStatement statment = conn.prepareStatement(sql);
			statment.setString(1, String.valueOf(mo.getFromMobile().getUserMobile()));
			statment.setString(2, String.valueOf(mo.getSpId()));
			statment.setString(3, String.valueOf(item.id));
			ResultSet rs = statment.executeQuery();
			if ( rs.next()) {
				//查询到了记录，接下来判断手机的状态
				if ( rs.getInt("status") == CONFIRMING ) {
					//状态为确认中
					String lastDayStr = StringUtil.formatDate(rs.getTimestamp("lastmotime"),"yyyy-MM-dd");
					String currentDayStr = StringUtil.formatDate(new Date(),"yyyy-MM-dd");
					
					//处理CONFIRM_EVERYTIME2：确认中但上次消息不是今天发来的，重新发送确认提示
					if ( CONFIRM_EVERYTIME2.equals(item.confirmTime) && ( !lastDayStr.equals(currentDayStr) ) ) {
						
						TipInfo info = produceTip(item.confirmContent,mo,rs.getString("code"));
						// The stored code is kept unless the new prompt produced a random code.
						String code = rs.getString("code");
						if ( info.randCode != null && info.randCode.trim().length() > 0 ) {
							code = info.randCode;
						}
						// The prompt is a free MT sent back to the sending mobile. The rule's
						// toicp, when set, overrides the MO's.
						MTTextMessage mt = new MTTextMessage(mo.getSpId() , mo.getToicp() , mo.getProduct() ,FeeCategory.FREE.toString(), mo.getChannel(),mo.getFromMobile(),mo.getFromMobile(),info.content);
						if (item.toicp != null && item.toicp.trim().length() > 0 ) {
							mt.setToicp(item.toicp);
						}
						
						// Resets the row to CONFIRMING and stores this MO's content, toicp, linkid
						// and fee code, so a later confirming reply replays this message.
						sql = "update "+tableName+" set code=?,status='"+CONFIRMING+"',lastmotime=to_date('"+ 
							DateUtil.formatDate(mo.getCreateDate() ,"yyyy-MM-dd HH:mm:ss") +"','yyyy-MM-dd HH24:mi:SS'),content=?" +
							",toicp=?,linkid=?,feecode=? where autoid="+rs.getInt("autoid");
						PreparedStatement update = conn.prepareStatement(sql);
						update.setString(1, String.valueOf(code));
						update.setString(2, String.valueOf(mo.getContentAsString()));
						update.setString(3, String.valueOf(mo.getToicp()));
						update.setString(4, mo.getLinkId());
						update.setString(5, String.valueOf(mo.getFeeCode()));
						update.executeUpdate();
					
						// The connection is closed and set to null before the gateway call, so it
						// is not held during sending and the finally block does not close it
						// again.
						if ( conn != null ) {
							try {
								conn.close();
							} catch (Exception e) {
								logger.error("[conn-close]",e);
							}
							conn = null;
						}
						
						//发送下发消息
						if ( info.content!=null && info.content.trim().length() > 0 && mtgw != null ) {
							// A TruncationException from the gateway is ignored without logging;
							// other send errors are logged and the flow continues.
							try {
								mtgw.sendDirectly(mt);
							} catch (TruncationException te) {
								
							} catch (Exception e) {
								logger.error("[send-mt] [error]",e);
							}
						}
						//Filter's before stamp为false返回之前，标记MO为只更新状态
						mo.setProperty("STATUS_ONLY", "true");
						
						if (logger.isDebugEnabled()) {
							logger.debug("[reply-confirm-expired] [id:"+item.id+"] [status:confirmed->ing] [type:"+item.confirmType+"] [time:"+item.confirmTime+"] [lastday:"+lastDayStr+"] [confirm:"+mt+"] [cost:"+(System.currentTimeMillis()-startTime)+"]");
						}
						
						return mo;
					}
					
					if ( item.confirmType.equals(CONFIRM_CODE) ) {
						//确认方式为让用户输入特定的代码
						String codeStr = rs.getString("code");
						// A missing code counts as empty, so with no stored code only a reply that
						// is blank after trimming confirms.
						if (codeStr == null) codeStr = "";
						
						if (mo.getContentAsString().trim().equals(codeStr) ) {
							
							//获取到了用户的确认， 进行处理
							MOMessage simulate_mo = new MOMessage(
									mo.getSpId()
									, rs.getString("toicp"), mo.getFromMobile(), "UNKNOWN_UNKNOWN_UNKNOWN"
									,null, "",true, "TEXT","GB2312",rs.getString("content").getBytes("GB2312"),"",mo.getSpCode(),"UNKNOWN_FEECODE");
							
							//根据配置看使用原来的相关信息或者该用户目前的信息
							if ( item.useLastLinkid ) {
								String linkid = rs.getString("linkid");
								if ( linkid != null) {
									simulate_mo.setLinkId(linkid);
								}
								simulate_mo.setFeeCode(rs.getString("feecode"));
							} else {
								simulate_mo.setLinkId(mo.getLinkId());
								simulate_mo.setFeeCode(mo.getFeeCode());
							}
							
							//修改数据库记录为已确认状态
							sql = "update "+tableName+" set status='"+CONFIRMED+"',lastmotime=to_date('"+ 
								DateUtil.formatDate(mo.getCreateDate() ,"yyyy-MM-dd HH:mm:ss") +"','yyyy-MM-dd HH24:mi:SS') where autoid="+rs.getInt("autoid");
							conn.prepareStatement(sql).executeUpdate();

							if ( conn != null ) {
								try {
									conn.close();
								} catch (Exception e) {
									logger.error("[conn-close]",e);
								}
								conn = null;
							}
							
							// The replay happens after the connection is released; with no
							// receiver manager, the row is confirmed but nothing is replayed.
							if ( rcvmgr != null ) {
								rcvmgr.simulate(simulate_mo);
							}
							
							//Filter's before stamp为false返回之前，标记MO为只更新状态
							mo.setProperty("STATUS_ONLY", "true");
							
							if (logger.isDebugEnabled()) {
								logger.debug("[do-confirm] [id:"+item.id+"] [status:confirming->ed] [type:code] [time:"+item.confirmTime+"] [simulate:"+simulate_mo+"] [cost:"+(System.currentTimeMillis()-startTime)+"]");
							}
						} else {

							//错误提示
							TipInfo info = produceTip( item.errTip ,mo,rs.getString("code"));
							String err_tip = info.content;
							MTTextMessage mt = new MTTextMessage(mo.getSpId() , mo.getToicp() , mo.getProduct() ,FeeCategory.FREE.toString(), mo.getChannel(),mo.getFromMobile(),mo.getFromMobile(),err_tip);
							if (item.toicp != null && item.toicp.trim().length() > 0 ) {
								mt.setToicp(item.toicp);
							}
							// The error tip carries the reply's linkid only when the rule does not
							// reuse the stored linkid.
							if ( ! item.useLastLinkid ) {
								mt.setLinkId(mo.getLinkId());
							}
							
							//修改数据库里面的随机码
							if ( info.randCode != null && info.randCode.trim().length() > 0 ) {
								sql = "update "+tableName+" set code='"+info.randCode+"',lastmotime=to_date('"+ 
									DateUtil.formatDate(mo.getCreateDate() ,"yyyy-MM-dd HH:mm:ss") +"','yyyy-MM-dd HH24:mi:SS') where autoid="+rs.getInt("autoid");
								conn.prepareStatement(sql).executeUpdate();
							}
							
							if ( conn != null ) {
								try {
									conn.close();
								} catch (Exception e) {
									logger.error("[conn-close]",e);
								}
								conn = null;
							}
							
							//发送下发消息
							if ( err_tip!=null && err_tip.trim().length() > 0 && mtgw != null ) {
								try {
									mtgw.sendDirectly(mt);
								} catch (TruncationException te) {
									
								} catch (Exception e) {
									logger.error("[send-mt] [error]",e);
								}
							}
							
							//Filter's before stamp为false返回之前，标记MO为只更新状态
							mo.setProperty("STATUS_ONLY", "true");
							
							if (logger.isDebugEnabled()) {
								logger.debug("[do-confirm] [id:"+item.id+"] [status:confirming->ing] [type:code] [time:"+item.confirmTime+"] [err_tip:"+mt+"]");
							}
							
						}

						return mo;
					} else if ( item.confirmType.equals(CONFIRM_REPLYANY) ) {
						//获取到了用户的确认， 进行处理
						MOMessage simulate_mo = new MOMessage(mo.getSpId(), rs.getString("toicp"), mo.getFromMobile(), mo.getChannel(),null, "",true, "TEXT","GB2312",rs.getString("content").getBytes("GB2312"),"",mo.getSpCode(),"UNKNOWN_FEECODE");
						
						//根据配置看使用原来的相关信息或者该用户目前的信息
						if ( item.useLastLinkid && (!rs.getString("feecode").equals(mo.getFeeCode() ))) {
							String linkid = rs.getString("linkid");
							if ( linkid != null ) {
								simulate_mo.setLinkId(linkid);
							}
							simulate_mo.setFeeCode(rs.getString("feecode"));
						} else {
							simulate_mo.setLinkId(mo.getLinkId());
							simulate_mo.setFeeCode(mo.getFeeCode());
						}
						
						//修改数据库记录为已确认状态
						sql = "update "+tableName+" set status='"+CONFIRMED+"',lastmotime=to_date('"+ 
							DateUtil.formatDate(mo.getCreateDate() ,"yyyy-MM-dd HH:mm:ss") +"','yyyy-MM-dd HH24:mi:SS') where autoid="+rs.getInt("autoid");
						conn.prepareStatement(sql).executeUpdate();
					
						if ( conn != null ) {
							try {
								conn.close();
							} catch (Exception e) {
								logger.error("[conn-close]",e);
							}
							conn = null;
						}
						
						if ( rcvmgr != null ) {
							rcvmgr.simulate(simulate_mo);
						}
						
						//Filter's before stamp为false返回之前，标记MO为只更新状态
						mo.setProperty("STATUS_ONLY", "true");
						
						if (logger.isDebugEnabled()) {
							logger.debug("[do-confirm] [id:"+item.id+"] [status:confirming->ed] [type:replyany] [time:"+item.confirmTime+"] [simulate:"+simulate_mo+"] [cost:"+(System.currentTimeMillis()-startTime)+"]");
						}
						return mo;
					} else if ( item.confirmType.equals(CONFIRM_SECOND) ) {

						//修改数据库记录为已确认状态
						sql = "update "+tableName+" set status='"+CONFIRMED+"',lastmotime=to_date('"+ 
							DateUtil.formatDate(mo.getCreateDate() ,"yyyy-MM-dd HH:mm:ss") +"','yyyy-MM-dd HH24:mi:SS') where autoid="+rs.getInt("autoid");
						conn.prepareStatement(sql).executeUpdate();
					
						if ( conn != null ) {
							try {
								conn.close();
							} catch (Exception e) {
								logger.error("[conn-close]",e);
							}
							conn = null;
						}
						if (logger.isDebugEnabled()) {
							logger.debug("[do-confirm] [id:"+item.id+"] [status:confirming->ed]  [type:second] [time:"+item.confirmTime+"] [mo:"+mo+"] [cost:"+(System.currentTimeMillis()-startTime)+"]");
						}
						
						return mo;
					} else {
						logger.warn("[do-confirm] [warn] [id:"+item.id+"] [type:unknown] [return-mo] [mo:"+mo+"] [cost:"+(System.currentTimeMillis()-startTime)+"]");
						return mo;
					}
				} else {
					//以前查询的状态为二次确认已确认状态，本次需要判断该状态是否有效。若有效，直接返回原消息。
					String lastDayStr="";
					String currentDayStr="";
					
					if ( item.confirmTime.equals(CONFIRM_DAY) ) {
						lastDayStr  = StringUtil.formatDate(rs.getTimestamp("lastmotime"),"yyyy-MM-dd");
						currentDayStr = StringUtil.formatDate(new Date(),"yyyy-MM-dd");
					
						if ( lastDayStr.equals(currentDayStr) ) {
							//这个状态还有效
							if ( conn != null ) {
								try {
									conn.close();
								} catch (Exception e) {
									logger.error("[conn-close]",e);
								}
								conn = null;
							}
							if (logger.isDebugEnabled()) {
								logger.debug("[check-confirm-expired] [id:"+item.id+"] [status:confirmed->ed] [type:"+item.confirmType +"] [time:day] [lastday:"+lastDayStr+"] [mo:"+mo+"] [cost:"+(System.currentTimeMillis()-startTime)+"]");
							}
							return mo;
						} 
					} else if ( item.confirmTime.equals(CONFIRM_MONTH) ){
						lastDayStr  = StringUtil.formatDate(rs.getTimestamp("lastmotime"),"yyyy-MM");
						currentDayStr = StringUtil.formatDate(new Date(),"yyyy-MM");

						if ( lastDayStr.equals(currentDayStr) ) {
							//这个状态还有效
							if ( conn != null ) {
								try {
									conn.close();
								} catch (Exception e) {
									logger.error("[conn-close]",e);
								}
								conn = null;
							}
							if (logger.isDebugEnabled()) {
								logger.debug("[check-confirm-expired] [id:"+item.id+"] [status:confirmed->ed] [type:"+item.confirmType +"] [time:month] [lastday:"+lastDayStr+"] [mo:"+mo+"] [cost:"+(System.currentTimeMillis()-startTime)+"]");
							}
							return mo;
						}
					}
										
					//这个状态不再是有效了，再次进行二次确认
					TipInfo info = produceTip(item.confirmContent,mo, rs.getString("code"));
					String code = rs.getString("code");
					if (info.randCode != null && info.randCode.trim().length() > 0 ) {
						code = info.randCode;
					}

					MTTextMessage mt = new MTTextMessage(mo.getSpId() , mo.getToicp() , mo.getProduct() ,FeeCategory.FREE.toString(), mo.getChannel(),mo.getFromMobile(),mo.getFromMobile(),info.content);
					if (item.toicp != null && item.toicp.trim().length() > 0 ) {
						mt.setToicp(item.toicp);
					}
					
					sql = "update "+tableName+" set code=?,status='"+CONFIRMING+"',lastmotime=to_date('"+ 
						DateUtil.formatDate(mo.getCreateDate() ,"yyyy-MM-dd HH:mm:ss") +"','yyyy-MM-dd HH24:mi:SS'),content=?" +
						",toicp=?,linkid=?,feecode=? where autoid="+rs.getInt("autoid");
					PreparedStatement update = conn.prepareStatement(sql);
					update.setString(1, String.valueOf(code));
					update.setString(2, String.valueOf(mo.getContentAsString()));
					update.setString(3, String.valueOf(mo.getToicp()));
					update.setString(4, mo.getLinkId());
					update.setString(5, String.valueOf(mo.getFeeCode()));
					update.executeUpdate();
				
					if ( conn != null ) {
						try {
							conn.close();
						} catch (Exception e) {
							logger.error("[conn-close]",e);
						}
						conn = null;
					}
					
					//发送下发消息
					if ( info.content!=null && info.content.trim().length() > 0 && mtgw != null ) {
						try {
							mtgw.sendDirectly(mt);
						} catch (TruncationException te) {
							
						} catch (Exception e) {
							logger.error("[send-mt] [error]",e);
						}
					}
					
					//Filter's before stamp为false返回之前，标记MO为只更新状态
					mo.setProperty("STATUS_ONLY", "true");
					if (logger.isDebugEnabled()) {
						logger.debug("[check-confirm-expired] [id:"+item.id+"] [status:confirmed->ing] [type:"+item.confirmType+"] [time:"+item.confirmTime+"] [lastday:"+lastDayStr+"] [confirm:"+mt+"] [cost:"+(System.currentTimeMillis()-startTime)+"]");				
					}
					return mo;
				}
			} else {
				
				//第一次发来消息，新增进行二次确认
				//此时的code应为随机码或者空
				
				//根据配置生成流水号
				TipInfo info =  produceTip(item.confirmContent,mo,"");
				String code = "";
				if (info.randCode != null && info.randCode.trim().length() > 0 ) {
					code = info.randCode;
				}

				MTTextMessage mt = new MTTextMessage(mo.getSpId() , mo.getToicp() , mo.getProduct() ,FeeCategory.FREE.toString(), mo.getChannel(),mo.getFromMobile(),mo.getFromMobile(),info.content);
				if (item.toicp != null && item.toicp.trim().length() > 0 ) {
					mt.setToicp(item.toicp);
				}
				// The first prompt carries this MO's linkid only when the rule does not reuse
				// stored linkids.
				if ( ! item.useLastLinkid ) {
					mt.setLinkId(mo.getLinkId());
				}

				// autoid comes from the SC_SEQ sequence, and the row starts in CONFIRMING with
				// this MO as the stored request.
				sql = "insert into "+tableName+"(autoid,spid,product,lastmotime,status,code,mobile,content,toicp,linkid,feecode) values(SC_SEQ.nextval,?,?,to_date('"+ 
					DateUtil.formatDate(mo.getCreateDate() ,"yyyy-MM-dd HH:mm:ss") +"','yyyy-MM-dd HH24:mi:SS'),"+
					CONFIRMING+",'"+code+"',?,?,?,?,?)";
				PreparedStatement insert = conn.prepareStatement(sql);
				insert.setString(1, String.valueOf(mo.getSpId()));
				insert.setString(2, String.valueOf(item.id));
				insert.setString(3, String.valueOf(mo.getFromMobile().getUserMobile()));
				insert.setString(4, String.valueOf(mo.getContentAsString()));
				insert.setString(5, String.valueOf(mo.getToicp()));
				insert.setString(6, mo.getLinkId());
				insert.setString(7, String.valueOf(mo.getFeeCode()));
				insert.executeUpdate();
				
				if ( conn != null ) {
					try {
						conn.close();
					} catch (Exception e) {
						logger.error("[conn-close]",e);
					}
					conn = null;
				}
				
				//发送下发消息
				if ( info.content!=null && info.content.trim().length() > 0 && mtgw != null ) {
					try {
						mtgw.sendDirectly(mt);
					} catch (TruncationException te) {
						
					} catch (Exception e) {
						logger.error("[send-mt] [error]",e);
					}
				}
				
				//Filter's before stamp为false返回之前，标记MO为只更新状态
				mo.setProperty("STATUS_ONLY", "true");
				
				if (logger.isDebugEnabled()) {
					logger.debug("[no-record] [id:"+item.id + "] [status:->confirming] [type:"+item.confirmType +"] [time:"+item.confirmTime +"] [confirm:"+mt+"] [cost:"+(System.currentTimeMillis()-startTime)+"]");
				}

				return mo;
			}

		} catch (Exception e) {
			logger.error("[query-table] [error] [sql:"+sql+"]",e);
		} finally {
			// Closes the connection only when a branch has not already closed it and set it to
			// null.
			if ( conn != null ) {
				try {
					conn.close();
				} catch (SQLException e) {
					logger.error("[conn-close] [error]",e);
				}
			}
		}
		return mo;

	}

	public void setPoolConnectionManager(DBPoolConnectionManager pm) {
		this.poolmanger = pm;
	}
	
	/**
	 * 备份原来的配置文件，然后将当前内存中的配置信息存入到文件中
	 *
	 */
	public void save() {
		if (configFile == null) {
			logger.debug("[save] [error] [configfile-is-null]");
			return;
		}
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			saveTo(bout);
			
			File tmp = new File(configFile + ".tmp");
			FileOutputStream out = new FileOutputStream(tmp);
			out.write(bout.toByteArray());
			out.close();
			bout.close();
			File f = new File(configFile);
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMddHH");
			f.renameTo(new File(configFile+".bak"+formatter.format(new Date())));
			f.delete();
			tmp.renameTo(f);
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug("[save] [error] ",e);
			}
		}
	}
	
	/**
	 * Writes one config element per non-null rule in list order. The attribute names are the ones
	 * loadFrom reads, so a saved file loads back into the same rules.
	 */
	public void saveTo(OutputStream output) throws Exception {
		long startTime = System.currentTimeMillis();
		DefaultConfigurationSerializer serializer = new DefaultConfigurationSerializer();
		DefaultConfiguration root = new DefaultConfiguration("configs","-");
		for (int i = 0; i < list.size(); i++) {
			SecondConfirmItem item = list.get(i);
			if (item == null) {
				continue;
			}
			DefaultConfiguration cfg = new DefaultConfiguration("config","-");
			cfg.setAttribute("id", item.id);
			cfg.setAttribute("product", item.product);
			cfg.setAttribute("productequal", item.productEqual?"true":"false");
			cfg.setAttribute("spid", item.spid);
			cfg.setAttribute("spidequal", item.spidEqual?"true":"false");
			cfg.setAttribute("feecode", item.feecode);
			cfg.setAttribute("feecodeequal", item.feecodeEqual?"true":"false");
			cfg.setAttribute("channeltype", item.channelType);
			cfg.setAttribute("channeltypeequal", item.channelTypeEqual?"true":"false");
			cfg.setAttribute("channelgroup", item.channelGroup);
			cfg.setAttribute("channelgroupequal", item.channelGroupEqual?"true":"false");
			cfg.setAttribute("channelitem", item.channelItem);
			cfg.setAttribute("channelitemequal", item.channelItemEqual?"true":"false");
			cfg.setAttribute("province", item.province);
			cfg.setAttribute("provinceequal", item.provinceEqual?"true":"false");
			cfg.setAttribute("city", item.city);
			cfg.setAttribute("cityequal", item.cityEqual?"true":"false");
			cfg.setAttribute("confirmtime", item.confirmTime);
			cfg.setAttribute("confirmtype", item.confirmType);
			cfg.setAttribute("confirmcontent", item.confirmContent);
			cfg.setAttribute("errtip", item.errTip);
			cfg.setAttribute("toicp", item.toicp);
			cfg.setAttribute("uselastlinkid", item.useLastLinkid?"true":"false");
			root.addChild(cfg);
		}
		serializer.serialize(output,root);
		if (logger.isDebugEnabled()) {
			logger.debug("[save] [success] [cnt:"+list.size()+"] [cost:"+(System.currentTimeMillis()-startTime)+"ms]");
		}
	}


	/**
	 * Reads each config element into a rule. Missing flags default to true, confirmtime to day and
	 * confirmtype to replyany, and matching fields are trimmed while prompt texts are not. Items
	 * are added to the current list without clearing it or removing equal ids, so repeated ids or
	 * a second load give duplicate entries; getConfig and removeConfig then act on the first in
	 * list order.
	 */
	protected void loadFrom(InputStream input) throws Exception {
		long startTime = System.currentTimeMillis();
		DefaultConfigurationBuilder builder = new DefaultConfigurationBuilder();
		Configuration root = builder.build(input);
		Configuration[] configs = root.getChildren("config");
		for (int i = 0; i < configs.length; i++) {
			String id = configs[i].getAttribute("id", "").trim();

			String product = configs[i].getAttribute("product", "").trim();
			boolean productEqual = configs[i].getAttributeAsBoolean("productequal", true);
			
			String spid = configs[i].getAttribute("spid", "").trim();
			boolean spidEqual = configs[i].getAttributeAsBoolean("spidequal", true);
			
			String feecode = configs[i].getAttribute("feecode", "").trim();
			boolean feecodeEqual = configs[i].getAttributeAsBoolean("feecodeequal", true);
			
			String channelType = configs[i].getAttribute("channeltype", "").trim();
			boolean channelTypeEqual = configs[i].getAttributeAsBoolean("channeltypeequal", true);
			
			String channelGroup = configs[i].getAttribute("channelgroup", "").trim();
			boolean channelGroupEqual = configs[i].getAttributeAsBoolean("channelgroupequal", true);
			
			String channelItem = configs[i].getAttribute("channelitem", "").trim();
			boolean channelItemEqual = configs[i].getAttributeAsBoolean("channelitemequal", true);
			
			String province = configs[i].getAttribute("province", "").trim();
			boolean provinceEqual = configs[i].getAttributeAsBoolean("provinceequal", true);
			
			String city = configs[i].getAttribute("city", "").trim();
			boolean cityEqual = configs[i].getAttributeAsBoolean("cityequal", true);
			
			String confirmTime = configs[i].getAttribute("confirmtime", "day");
			String confirmType = configs[i].getAttribute("confirmtype", "replyany");
			String confirmContent = configs[i].getAttribute("confirmcontent", "");
			String errTip = configs[i].getAttribute("errtip", "");
			String toicp = configs[i].getAttribute("toicp", "");
			boolean useLastLinkid = configs[i].getAttributeAsBoolean("uselastlinkid", true);
			
			SecondConfirmItem item = new SecondConfirmItem(id
					,product, productEqual,spid, spidEqual,feecode, feecodeEqual
					,channelType, channelTypeEqual,channelGroup, channelGroupEqual,channelItem, channelItemEqual
					,province, provinceEqual,city, cityEqual,confirmTime, confirmType, confirmContent, errTip,toicp,useLastLinkid);

			// Same priority insertion as addConfig.
			boolean isInsert = false;
			for (int m = 0; !isInsert && m<list.size(); m++) {
				SecondConfirmItem citem = (SecondConfirmItem) list.get(m);
				if(SecondConfirmItem.comparePriority(citem, item) < 0){
					list.add(m, item);
					isInsert = true;
				}
			}
			if (!isInsert) {
				list.add(item);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("[loadFromFile] [product:"+product+"] [channeltype:"+channelType+"] [channelgroup:"+channelGroup+"] [channelitem:"+channelItem+"] [province:"+province+"] [city:"+city+"] [confirmTime:"+confirmTime+"] [confirmType:"+confirmType+"] [content:"+confirmContent+"]");
			}
		}	
		if (logger.isDebugEnabled()) {
			logger.debug("[loadFromFile] [finish] [cost:"+(System.currentTimeMillis()-startTime)+"ms]");
		}
	}
	
	/**
	 * Loads rules from configFile. A missing or unreadable file is logged by the catch and leaves
	 * the list as it was, and self is published in either case.
	 */
	public void init() {
		try {
			BufferedReader br = new BufferedReader(new FileReader(this.configFile));
			if (br == null) {
				logger.error("[init] [error] [file:" + this.configFile
						+ "] [not-exist]");
				return;
			}
			br.close();
			FileInputStream in = new FileInputStream(configFile);
			try {
				this.loadFrom(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			logger.error("[init] [error] ", e);
		}
		self = this;
	}

	
	
	/**
	 * Acts only after the stamp, when beforeStamp is false. It skips simulated messages and those
	 * already marked STATUS_ONLY. Any exception is logged and the message is returned unchanged.
	 */
	public MOMessage doFilter(MOMessage message, boolean beforeStamp) {
		try {
			
			if ( beforeStamp ) return message;
			
			if ( message.isSimulate() ) return message;
			
			if ( message.getProperty( "STATUS_ONLY","").equals("true") ) return message;
			
			SecondConfirmItem matchOne = null;
			// Replies to a prompt are matched by exact toicp equality against each rule, first in
			// list order, since prompts are sent with the rule's toicp.
			if ( message.getProduct().equals(confirmProduct) ) {
				//查询的是二次发送的确认，根据Toicp来选择规则
				Iterator it = list.iterator();
				while ( it.hasNext() ) {
					SecondConfirmItem item = (SecondConfirmItem)it.next();
					if ( message.getToicp().equals(item.toicp) ) {
						//找到了
						matchOne = item;
						break;
					}
					
				}
			} else {
				// Other messages are checked only when FeeCategory.isItem accepts their fee type;
				// the rest pass through unconfirmed.
				if (! FeeCategory.isItem(message.getFeeType())) {
					return message;
				}
				for (SecondConfirmItem item : list) {
					if (item.isMatch(message)) {
						matchOne = item;
						break;
					}
				}
			}
			if (matchOne == null) {
				return message;
			}
			logger.debug("[do-filter] [match] " + message);
			message = secondConfirm(matchOne,message);
			return message;
		} catch (Exception e) {
			logger.error("[do-filter] [error] " + message, e);
			return message;
		}
	}

	public String getName() {
		return "SecondConfirmFilter";
	}
	
}
