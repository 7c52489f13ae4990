/*
 * Stores and updates per-mobile subscription records in two database tables: a monthly table and a
 * per-item table, chosen by an isMonth flag or by a fee category of "ITEM". The create,
 * update-status and sync methods all read the mobile's rows through querySubscribeItems, match one
 * row in memory, and then write it back with insertSubscribeItem or updateSubscribeItem. The
 * paging and counting methods run their own SELECTs on the monthly table with the same optional
 * province and fee-code OR-filters. Each database call borrows a pooled connection and closes it
 * in a finally block, so the pool manager and region manager must be set before any query. Written
 * items get a NOTIFY property only when the monthly table was the target.
 */
package com.brivavex.ms.server.logic.subscribe.concrete;

import com.brivavex.ms.authorize.MobileRegionManager;
import com.brivavex.ms.db.DBPoolConnectionManager;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.server.logic.subscribe.SubscribeItem;
import com.brivavex.ms.server.logic.subscribe.SubscribeManager;
import com.brivavex.tools.text.DateUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class SubscribeManagerImpl implements SubscribeManager {

	/**
	 * Every method logs timing and the full SQL text under this one category, mostly at debug
	 * level.
	 */
	protected Logger logger = Logger.getLogger("server.logic.subscribe.manager");
	
	/**
	 * Caps how many rows updateByProductAndFeecode migrates in one call; further matching rows are
	 * left untouched.
	 */
	protected final static int MAX_QUERY_NUM = 8192;
	
	/**
	 * Used only when a new row is inserted, to fill the province from the mobile number.
	 */
	MobileRegionManager mobileRegionManager;
	/**
	 * Monthly table. It is used whenever isMonth is true, and it is the only table the paging,
	 * count and sync methods touch.
	 */
	protected String sub_table = "USER_SUBSCRIBE";
	/**
	 * Per-item table, used when isMonth is false, which the create methods choose for a fee
	 * category of "ITEM".
	 */
	protected String item_table = "USER_SUBSCRIBE_ITEM_1";
	
	/**
	 * Oracle-style sequence whose nextval supplies the id of rows inserted into sub_table.
	 */
	protected String sub_seq = "sub_seq";
	
	/**
	 * Sequence paired with item_table in the same way; insertSubscribeItem always picks the table
	 * and its sequence together.
	 */
	protected String item_seq = "sub_item_seq";
	
	
	protected DBPoolConnectionManager poolmanger;
	
	/**
	 * Table and sequence names set here are concatenated into SQL as they are, without escaping,
	 * so they must be plain identifiers.
	 */
	public void setSubTable(String s){
		sub_table = s;
	}
	
	public void setItemTable(String i){
		item_table = i;
	}
	
	public void setSubSeq(String s){
		sub_seq = s;
	}
	
	public void setItemSeq(String i){
		item_seq = i;
	}
	
	public void setPoolConnectionManager(DBPoolConnectionManager pm){
		poolmanger = pm;
	}
	
	public void setMobileRegionManager(MobileRegionManager mgr){
		mobileRegionManager = mgr;
	}
	
	/**
	 * Shared instance. It stays null until init runs on some instance, and a later init call
	 * replaces it.
	 */
	protected static SubscribeManagerImpl m_self = null;
	public static SubscribeManagerImpl getInstance(){
		return m_self;
	}
	
	public void init(){
		m_self = this;
	}

	/**
	 * Every query borrows a connection here; poolmanger must already be set or this call fails.
	 */
	protected Connection getConnection() throws SQLException{
		return poolmanger.getConnection();
	}
	
	// Doubles single quotes so a value can be embedded in a quoted SQL literal.
	// A null value yields an empty literal, which Oracle stores as NULL.
	protected static String escapeSql(Object value){
		return value==null ? "" : String.valueOf(value).replace("'", "''");
	}
	
	/**
	 * Returns the first row whose spid and fee code both match, in the order the database returned
	 * them. Returns null when there is no match. isMonth picks the table as in
	 * querySubscribeItems.
	 */
	public SubscribeItemImpl queryUniqSubscribeItem(String mobile,String spid,String feeCode,boolean isMonth){
		SubscribeItemImpl[] items = querySubscribeItems(mobile,isMonth);
		for(int i=0;i<items.length;i++){
			if(items[i].getSpid().equals(spid) && items[i].getFeecode().equals(feeCode)){
				return items[i];
			}
		}
		return null;
	}
	/**
	 * Loads every row for one mobile from the table that isMonth selects. Columns 14 and 15
	 * (attr1, attr2) become the LINKID and CMDTOICP properties, and updateSubscribeItem writes
	 * those properties back to the same columns. An empty array means the mobile has no rows.
	 * Unlike most methods here, a failure is rethrown as IllegalStateException instead of being
	 * returned as an empty result.
	 */
	public SubscribeItemImpl[] querySubscribeItems(String mobile,boolean isMonth){
		long startTime = System.currentTimeMillis();
		String tableName = null;
		if(isMonth){
			tableName = sub_table;
		}else{
			tableName = item_table;
		}
		
		Connection conn = null;
		String sql = "select id,spid,mobile,product,status,oldstatus,laststatusmodify,channel,province,spcode,feecategory,feecode,remark,attr1,attr2 from "+tableName+" WHERE mobile='"+escapeSql(mobile)+"' ";
		try{
			conn = getConnection();
			Statement statment = conn.createStatement();
			ResultSet rs = statment.executeQuery(sql);
			ArrayList<SubscribeItemImpl> al = new ArrayList<SubscribeItemImpl>();
			while(rs.next()){
				SubscribeItemImpl subItem = new SubscribeItemImpl();
				subItem.setId(rs.getInt(1));
				subItem.setSpid(rs.getString(2));
				subItem.setMobile(rs.getString(3));
				subItem.setProduct(rs.getString(4));
				subItem.setStatus(rs.getInt(5));
				subItem.setOldstatus(rs.getInt(6));
				subItem.setLaststatusmodify(rs.getTimestamp(7));
				subItem.setChannel(rs.getString(8));
				subItem.setProvince(rs.getString(9));
				subItem.setSpcode(rs.getString(10));
				subItem.setFeecategory(rs.getString(11));
				subItem.setFeecode(rs.getString(12));
				subItem.setRemark(rs.getString(13));
				subItem.setProperty("LINKID", rs.getString(14));
				subItem.setProperty("CMDTOICP", rs.getString(15));
				al.add(subItem);
			}
			if(logger.isDebugEnabled()){
				logger.debug("[querySubscribeItems] [success] [sql:"+sql+"] [count:"+al.size()+"] ["+(System.currentTimeMillis()-startTime)+"ms]");
			}
			return al.toArray(new SubscribeItemImpl[0]);
		}catch(Exception e){
			logger.debug("[querySubscribeItems] [error] [sql:"+sql+"] [count:-] ["+(System.currentTimeMillis()-startTime)+"ms]",e);
			throw new IllegalStateException("querySubscribeItems failed for mobile ["+mobile+"]",e);
		}finally{
			if(conn!=null){
				try{
					conn.close();
				}catch(SQLException e){
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Same page query with no province or fee-code filter.
	 */
	public SubscribeItemImpl[] queryMonthSubscribeItemsByPage(String product,int status,int start,int len){
		return queryMonthSubscribeItemsByPage(product, status,start, len,null,null);
	}
	
	/**
	 * Returns one page of monthly rows for a product and exact status. Optional province and
	 * fee-code lists each become an OR-group, and the groups are ANDed with the base condition.
	 * start is a 1-based row number and len is the page size. Any failure is logged and gives an
	 * empty array.
	 */
	public SubscribeItemImpl[] queryMonthSubscribeItemsByPage(String product,int status,int start,int len,
			String[] provs,String[] feecodes){
		long startTime = System.currentTimeMillis();
		String tableName = sub_table;
		Connection conn = null;
		String extraProvinceCond = "";
		// For provs {"a","b"} this builds "(  province='a'  or  province='b'  )". A null or empty
		// array adds no condition at all, rather than a condition that matches nothing.
		if(provs!=null && provs.length>0){
			for(int i=0;i<provs.length;i++){
				if(i>0) extraProvinceCond += " or ";
				extraProvinceCond += " province='"+escapeSql(provs[i])+"' ";
			}
			extraProvinceCond = "( "+extraProvinceCond+" )";
		}
		String extraFeeCodeCond = "";
		if(feecodes!=null && feecodes.length>0){
			for(int i=0;i<feecodes.length;i++){
				if(i>0) extraFeeCodeCond += " or ";
				extraFeeCodeCond += " feecode='"+escapeSql(feecodes[i])+"' ";
			}
			extraFeeCodeCond = "( "+extraFeeCodeCond+" )";
		}
		// Oracle-style paging: t0 is ordered by id first, and rownum is taken in the enclosing
		// query, so the numbers follow id order. Filtering on r outside keeps the first page
		// reachable.
		String sql = "select * from (select t0.*,rownum as r from (select id,spid,mobile,product,status,oldstatus,laststatusmodify,channel,province,spcode,feecategory,feecode,remark,attr1 from "+tableName+" WHERE product='"+escapeSql(product)+"' and status="+status;
		if(extraProvinceCond.trim().length()>0){
			sql += (" and " + extraProvinceCond + " ");
		}
		if(extraFeeCodeCond.trim().length()>0){
			sql += (" and " + extraFeeCodeCond + " ");
		}
		// The range is half-open. start=1, len=200 gives r >= 1 and r < 201, which is rows 1
		// through 200.
		sql += " order by id) t0) T where r >="+start+" and r <"+(start+len);
		
		try{
			conn = getConnection();
			Statement statment = conn.createStatement();
			ResultSet rs = statment.executeQuery(sql);
			
			ArrayList<SubscribeItemImpl> al = new ArrayList<SubscribeItemImpl>();
			while(rs.next()){
				SubscribeItemImpl subItem = new SubscribeItemImpl();
				subItem.setId(rs.getInt(1));
				subItem.setSpid(rs.getString(2));
				subItem.setMobile(rs.getString(3));
				subItem.setProduct(rs.getString(4));
				subItem.setStatus(rs.getInt(5));
				subItem.setOldstatus(rs.getInt(6));
				subItem.setLaststatusmodify(rs.getTimestamp(7));
				
				String channel = rs.getString(8);
				// Null, blank or the literal text "NULL" are all read as the placeholder channel,
				// the same value the write methods store for a null channel.
				if(channel==null || channel.trim().length()==0 || channel.equalsIgnoreCase("NULL")){
					channel = "UNKNOWN_UNKNOWN_UNKNOWN";
				}
				subItem.setChannel(channel);
				subItem.setProvince(rs.getString(9));
				subItem.setSpcode(rs.getString(10));
				subItem.setFeecategory(rs.getString(11));
				subItem.setFeecode(rs.getString(12));
				subItem.setRemark(rs.getString(13));
				// attr2 is not selected here, so items from this query carry no CMDTOICP property.
				subItem.setProperty("LINKID", rs.getString(14));
				al.add(subItem);
			}
			if(logger.isDebugEnabled()){
				logger.debug("[queryMonthSubscribeItemsByPage] [success] [sql:"+sql+"] [count:"+al.size()+"] ["+(System.currentTimeMillis()-startTime)+"ms]");
			}
			
			return al.toArray(new SubscribeItemImpl[0]);
			
		}catch(Exception e){
			logger.error("[queryMonthSubscribeItemsByPage] [error] [sql:"+sql+"] [count:-] ["+(System.currentTimeMillis()-startTime)+"ms]",e);
		}finally{
			if(conn!=null){
				try{
					conn.close();
				}catch(SQLException e){
					e.printStackTrace();
				}
			}
		}
		return new SubscribeItemImpl[0];
	}
	
	/**
	 * Overwrites every mutable column of the row with si's id. spid, mobile and mobiletype are
	 * left unchanged. Returns true only when exactly one row changed, so a missing id or any
	 * exception gives false.
	 */
	protected boolean updateSubscribeItem(SubscribeItemImpl si,boolean isMonth){
		long startTime = System.currentTimeMillis();
		String tableName = null;
		if(isMonth){
			tableName = sub_table;
		}else{
			tableName = item_table;
		}
		
		Connection conn = null;
		// The Java pattern "yyyy-MM-dd HH:mm:ss" and the SQL pattern 'yyyy-MM-dd HH24:mi:SS'
		// describe the same 24-hour text, so the to_date round trip keeps the time to the second.
		// A null channel is stored as the placeholder so readers never see an empty channel.
		String sql = "update "+tableName
			+" set attr1='"+escapeSql(si.getProperty("LINKID", ""))
			+"',attr2='"+escapeSql(si.getProperty("CMDTOICP", ""))
			+"',product='"+escapeSql(si.getProduct())
			+"',status="+si.getStatus()
			+",oldstatus="+si.getOldstatus()
			+",laststatusmodify=to_date('"+DateUtil.formatDate(si.getLaststatusmodify(), "yyyy-MM-dd HH:mm:ss")+"','yyyy-MM-dd HH24:mi:SS')"
			+",channel='"+ escapeSql(si.getChannel()==null?"UNKNOWN_UNKNOWN_UNKNOWN":si.getChannel())
			+"',province='"+escapeSql(si.getProvince())
			+"',spcode='"+escapeSql(si.getSpcode())
			+"',feecategory='"+escapeSql(si.getFeecategory())
			+"',feecode='"+escapeSql(si.getFeecode())
			+"',remark='"+escapeSql(si.getRemark())
			+"' where id="+si.getId()
			;
		try{
			conn = getConnection();
			Statement statment = conn.createStatement();
			int rt = statment.executeUpdate(sql);
			if(logger.isDebugEnabled()){
				logger.debug("[updateSubscribeItem] [success] [sql:"+sql+"] [result:"+(rt==1)+"] ["+(System.currentTimeMillis()-startTime)+"ms]");
			}
			return rt==1;
		}catch(Exception e){
			logger.error("[updateSubscribeItem] [error] [sql:"+sql+"] [result:-] ["+(System.currentTimeMillis()-startTime)+"ms]",e);
			return false;
		}finally{
			if(conn!=null){
				try{
					conn.close();
				}catch(SQLException e){
					e.printStackTrace();
				}
			}
		}

	}
	
	/**
	 * Inserts si as a new row and takes its id from the sequence paired with the chosen table. The
	 * generated id is not read back into si. Returns true only when one row was inserted, and
	 * false on any exception.
	 */
	protected boolean insertSubscribeItem(SubscribeItemImpl si,boolean isMonth){
		long startTime = System.currentTimeMillis();
		String tableName = null;
		String seqName = null;
		if(isMonth){
			tableName = sub_table;
			seqName = sub_seq;
		}else{
			tableName = item_table;
			seqName = item_seq;
		}
		Connection conn = null;
		String sql = "insert into "+tableName+"(id,spid,mobile,product,status,oldstatus,"
			+"laststatusmodify,channel,province,spcode,feecategory,feecode,remark,mobiletype,attr1,attr2) values ("
			+seqName+".nextval,"
			+"'"+escapeSql(si.getSpid())+"',"
			+"'"+escapeSql(si.getMobile())+"',"
			+"'"+escapeSql(si.getProduct())+"',"
			+si.getStatus()+","
			+si.getOldstatus()+","
			+"to_date('"+(DateUtil.formatDate(si.getLaststatusmodify(), "yyyy-MM-dd HH:mm:ss"))+"','yyyy-MM-dd HH24:mi:SS'),"
			+"'"+ escapeSql(si.getChannel()==null?"UNKNOWN_UNKNOWN_UNKNOWN":si.getChannel())+"',"
			+"'"+escapeSql(si.getProvince())+"',"
			+"'"+escapeSql(si.getSpcode())+"',"
			+"'"+escapeSql(si.getFeecategory())+"',"
			+"'"+escapeSql(si.getFeecode())+"',"
			+"'"+escapeSql(si.getRemark())+"',"
			+si.getMobiletype()+","
			+"'"+escapeSql(si.getProperty("LINKID", ""))+"',"
			+"'"+escapeSql(si.getProperty("CMDTOICP", ""))+"'"
			+")"
			;
		try{
			conn = getConnection();
			Statement statment = conn.createStatement();
			int k = statment.executeUpdate(sql);
			if(logger.isDebugEnabled()){
				logger.debug("[insertSubscribeItem] [success] [sql:"+sql+"] [result:"+(k==1)+"] ["+(System.currentTimeMillis()-startTime)+"ms]");
			}
			return k==1;
		}catch(Exception e){
			logger.error("[insertSubscribeItem] [error] [sql:"+sql+"] [result:-] ["+(System.currentTimeMillis()-startTime)+"ms]",e);
			return false;
		}finally{
			if(conn!=null){
				try{
					conn.close();
				}catch(SQLException e){
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Changes the status of an existing monthly row matched by spid and fee code. It never inserts
	 * a row. Returns null when no row matches or when an exception occurs, and otherwise returns
	 * the item, changed or not.
	 */
	public SubscribeItem updateMonthItemStatus(String mobile,String spid,String feecode,int status,String remark){
		SubscribeItemImpl item = null;
		long startTime = System.currentTimeMillis();

		try{
			SubscribeItemImpl[] items = querySubscribeItems(mobile,true);

			if(items != null) {
				for(int i = 0 ; i < items.length ; i++) {
					if(items[i].getSpid().equals(spid) && items[i].getFeecode().equals(feecode)){
						item = items[i];
						break;
					}
				}
			}

			if(item == null) {
				if(logger.isDebugEnabled()) {
					logger.debug("[updateItem] [not-found-and-not-need-update] [mobile:"+mobile+"] " +
							"[spid:"+spid+"] [status:"+status+"] [feecode:"+feecode+"] " +
							"["+(System.currentTimeMillis()-startTime)+" ms]");
				}
				return null;
			} else {
				boolean needUpdate = false;
				// Statuses are compared by their tens digit. Moving from 11 to 13 (both 1) writes
				// nothing, while moving from 11 to 22 (1 against 2) records the old status, a new
				// timestamp and the status.
				if(status/10 != item.getStatus()/10) {
					Date laststatusmodify  = new Date(System.currentTimeMillis());
					item.setLaststatusmodify(laststatusmodify);
					
					item.setOldstatus(item.getStatus());
					item.setStatus(status);
					
					// An empty or null remark leaves the stored remark in place.
					if(remark!=null && remark.length()>0){
						item.setRemark(remark);
					}
							
					needUpdate = true;
				}	
				
				if(needUpdate) {
					boolean rt = updateSubscribeItem(item,true);
					item.setProperty("NOTIFY", "true");
					if(logger.isDebugEnabled()) {
						logger.debug("[update-sub-item] [found-and-need-update] [result:"+rt+"] " +
								"[mobile:"+mobile+"] [spid:"+spid+"] [status:"+status+"] " +
								"[feecode:"+feecode+"] ["+(System.currentTimeMillis()-startTime)+" ms]");
					}
				} else {
					if(logger.isDebugEnabled()) {
						logger.debug("[update-sub-item] [found-and-not-need-update] [mobile:"+mobile+"] " +
								"[spid:"+spid+"] [status:"+status+"] [feecode:"+feecode+"] " +
								"["+(System.currentTimeMillis()-startTime)+" ms]");
					}
				}
				
				return item;
			}						
		}catch(Exception e) {
			if(logger.isDebugEnabled()) {
				logger.debug("[updateItem] [catch-exception] [mobile:"+mobile+"] " +
						"[spid:"+spid+"] [status:"+status+"] [feecode:"+feecode+"] " +
						"["+(System.currentTimeMillis()-startTime)+" ms]",e);
			}
		}						
		return null;
	} 
	
	/**
	 * Same as the full form, with an empty link id.
	 */
	public SubscribeItem createItem(String mobile,String spid,String product,String channel,int status,String remark,String spcode,String feecate,String feecode){
		return createItem(mobile,spid,product,channel,status,remark,spcode,feecate,feecode,"");
	}
	/**
	 * Inserts or updates one subscription from its parts. A fee category of "ITEM" (any case)
	 * targets the item table, and any other value targets the monthly table. Returns null when the
	 * insert or update reports failure, when no row matches and the status does not allow an
	 * insert, or on an exception.
	 */
	public SubscribeItem createItem(String mobile,String spid,String product,String channel,int status,String remark,String spcode,String feecate,String feecode,String linkid){
		if(channel==null){
			channel = "UNKNOWN_UNKNOWN_UNKNOWN";
		}
		SubscribeItemImpl item = null;
		String oldChannel="UNKNOWN_UNKNOWN_UNKNOWN";
		long startTime = System.currentTimeMillis();
		try{
			SubscribeItemImpl[] items = null;
			// The same fee-category test picks the table again when writing, so reads and writes
			// always hit the same table.
			if(feecate.equalsIgnoreCase("ITEM")){
				items = querySubscribeItems(mobile,false);
			}else{
				items = querySubscribeItems(mobile,true);
			}
			
			boolean needInsert = false;
			if(items==null || items.length==0){
				needInsert = true;
			}else{
				// For any status except 22, a row matches only when fee code, spid and product are
				// all equal. The stored values are null-checked, so a row with a null column never
				// matches.
				if(status != 22){
					needInsert = true;
					for(int i=0;i<items.length;i++){
						if(items[i].getFeecode()!=null
								&& items[i].getFeecode().equals(feecode)
								&& items[i].getSpid()!=null
								&& items[i].getSpid().equals(spid)
								&& items[i].getProduct()!=null
								&& items[i].getProduct().equals(product)){
							item = items[i];
							needInsert = false;
							break;
						}
					}
				}else{
					// For status 22 the match is by product alone, and fee code also when one is
					// given. While scanning, any non-placeholder channel seen on a same-product
					// row is kept in oldChannel, so a new row can inherit it.
					needInsert = true;
					for(int i=0;i<items.length;i++){
						if(items[i].getProduct().equals(product)){
							if(items[i].getChannel()!=null
									&& !items[i].getChannel().equals("UNKNOWN_UNKNOWN_UNKNOWN")){
								oldChannel = items[i].getChannel();
							}
							
							// A null or blank feecode accepts the first row with the same product,
							// whatever its fee code.
							if(feecode==null 
									|| feecode.trim().length()==0 
									|| items[i].getFeecode().equals(feecode)){
								item = items[i];
								needInsert = false;
								break;
							}
						}
					}
				}
				
			}
			
			if(needInsert){
				// Only status 22 or a status from 10 to 19 may create a row. For example, 15
				// inserts, while 31 with no matching row returns null without writing.
				if(status == 22 || (status<20&&status>=10)){
					item = new SubscribeItemImpl();
					item.setMobile(mobile);
					
					// A caller that knows no channel gets the one remembered from an earlier row
					// of the same product, or the placeholder if there was none.
					if(channel.equals("UNKNOWN_UNKNOWN_UNKNOWN")){
						item.setChannel(oldChannel);
					}else{
						item.setChannel(channel);
					}
					
					item.setSpid(spid);
					item.setProduct(product);
					item.setStatus(status);
					item.setRemark(remark);
					item.setSpcode(spcode);
					item.setFeecategory(feecate);
					item.setFeecode(feecode);
					item.setProperty("LINKID", linkid);
					
					// -1 marks a row that has no previous status yet.
					item.setOldstatus(-1);
					item.setMobiletype(0);
					MobileRegionManager.RegionItem ri = mobileRegionManager.findRegion(mobile);
					if(ri!=null && ri.getProvince()!=null){
						item.setProvince(MobileRegionManager.ConvertProvChnNameToEnName(ri.getProvince())); 
					}
				
					Date laststatusmodify  = new Date(System.currentTimeMillis());
					item.setLaststatusmodify(laststatusmodify);
					if(feecate.equalsIgnoreCase("ITEM")){
						if(!insertSubscribeItem(item,false)) return null;
					}else{
						if(!insertSubscribeItem(item,true)) return null;
						item.setProperty("NOTIFY", "true");
					}
					if(logger.isDebugEnabled()){
						logger.debug("[insert-subitem] [success] "+item+" ["+(System.currentTimeMillis()-startTime)+" ms]");
					}
					
				}else{
					return null;
				}
			}else{
				boolean needUpdate = false;

				// The tens-digit status rule from updateMonthItemStatus. The checks below can also
				// force a write when only the channel, product or fee code changed.
				if(status/10 != item.getStatus()/10){
					Date laststatusmodify  = new Date(System.currentTimeMillis());
					item.setLaststatusmodify(laststatusmodify);
					
					item.setOldstatus(item.getStatus());
					item.setStatus(status);
					
					if(remark!=null && remark.length()>0){
						item.setRemark(remark);
					}
							
					needUpdate = true;
				}
				
				// Placeholder values (UNKNOWN_UNKNOWN_UNKNOWN, UNKNOWN_PRODUCT, UNKNOWN_FEECODE)
				// never overwrite stored data; only a real, different value does.
				if(!channel.equals("UNKNOWN_UNKNOWN_UNKNOWN") && !channel.equals(item.getChannel())){
					item.setChannel(channel);
					needUpdate = true;
				}
				
				if(!product.equals("UNKNOWN_PRODUCT") && !product.equals(item.getProduct())){
					item.setProduct(product);
					needUpdate = true;
				}

				if(feecode!=null 
						&& feecode.trim().length()>0 
						&& !feecode.equals("UNKNOWN_FEECODE") 
						&& !feecode.equals(item.getFeecode())){
					item.setFeecode(feecode);
					needUpdate = true;
				}
				
				if(needUpdate){
					// The link id is refreshed only when something else forces a write; it never
					// causes one by itself.
					item.setProperty("LINKID", linkid);
					if(feecate.equalsIgnoreCase("ITEM")){
						if(!updateSubscribeItem(item,false)) return null;
					}else{
						if(!updateSubscribeItem(item,true)) return null;
						item.setProperty("NOTIFY", "true");
					}
					
					if(logger.isDebugEnabled()){
						logger.debug("[update-subitem] [success] "+item+" ["+(System.currentTimeMillis()-startTime)+" ms]");
					}
				}
				
			}
			return item;
			
		}catch(Exception e){
			logger.error("[create-subitem] [error] [mobile:"+mobile+"] [spid:"+spid+"] [product:"+product+"] "
					+"["+(System.currentTimeMillis()-startTime)+" ms]",e);
		}
		return null;
	}
	
	/**
	 * Works like the String overload, with every field taken from the incoming message. It also
	 * stores the trimmed message content, a space and the toicp value as CMDTOICP. This overload
	 * does not check the results of the insert or update, so it returns the item either way.
	 * Exceptions are logged only at debug level.
	 */
	public SubscribeItem createItem(MOMessage message,int status,String remark){
		String mobile = message.getFromMobile().getUserMobile();
		String spid = message.getSpId();
		String product = message.getProduct();
		String channel = message.getChannel(); 
		String spcode = message.getSpCode();
		String feecate = message.getFeeType();
		String feecode = message.getFeeCode();
		String linkid = message.getLinkId();
		
		
		if(channel==null){
			channel = "UNKNOWN_UNKNOWN_UNKNOWN";
		}
		SubscribeItemImpl item = null;
		String oldChannel="UNKNOWN_UNKNOWN_UNKNOWN";
		long startTime = System.currentTimeMillis();
		try{
			SubscribeItemImpl[] items = null;
			if(feecate.equalsIgnoreCase("ITEM")){
				items = querySubscribeItems(mobile,false);
			}else{
				items = querySubscribeItems(mobile,true);
			}
			
			boolean needInsert = false;
			if(items==null || items.length==0){
				needInsert = true;
			}else{
				if(status != 22){
					needInsert = true;
					for(int i=0;i<items.length;i++){
						if(items[i].getFeecode()!=null
								&& items[i].getFeecode().equals(feecode)
								&& items[i].getSpid()!=null
								&& items[i].getSpid().equals(spid)
								&& items[i].getProduct()!=null
								&& items[i].getProduct().equals(product)){
							item = items[i];
							needInsert = false;
							break;
						}
					}
				}else{
					needInsert = true;
					for(int i=0;i<items.length;i++){
						if(items[i].getProduct().equals(product)){
							if(items[i].getChannel()!=null
									&& !items[i].getChannel().equals("UNKNOWN_UNKNOWN_UNKNOWN")){
								oldChannel = items[i].getChannel();
							}
							
							if(feecode==null 
									|| feecode.trim().length()==0 
									|| items[i].getFeecode().equals(feecode)){
								item = items[i];
								needInsert = false;
								break;
							}
						}
					}
				}
				
			}
			
			if(needInsert){
				if(status == 22 || (status<20&&status>=10)){
					item = new SubscribeItemImpl();
					item.setMobile(mobile);
					
					if(channel.equals("UNKNOWN_UNKNOWN_UNKNOWN")){
						item.setChannel(oldChannel);
					}else{
						item.setChannel(channel);
					}
					
					item.setSpid(spid);
					item.setProduct(product);
					item.setStatus(status);
					item.setRemark(remark);
					item.setSpcode(spcode);
					item.setFeecategory(feecate);
					item.setFeecode(feecode);
					item.setProperty("LINKID", linkid);
					// Saved to attr2 through the CMDTOICP property, on insert and on every forced
					// update.
					item.setProperty("CMDTOICP", message.getContentAsString().trim()+" "+message.getToicp());
					
					item.setOldstatus(-1);
					item.setMobiletype(0);
					MobileRegionManager.RegionItem ri = mobileRegionManager.findRegion(mobile);
					if(ri!=null && ri.getProvince()!=null){
						item.setProvince(MobileRegionManager.ConvertProvChnNameToEnName(ri.getProvince())); 
					}
				
					Date laststatusmodify  = new Date(System.currentTimeMillis());
					item.setLaststatusmodify(laststatusmodify);
					if(feecate.equalsIgnoreCase("ITEM")){
						insertSubscribeItem(item,false);
					}else{
						insertSubscribeItem(item,true);
						item.setProperty("NOTIFY", "true");
					}
					if(logger.isDebugEnabled()){
						logger.debug("[insert-subitem] [success] "+item+" ["+(System.currentTimeMillis()-startTime)+" ms]");
					}
					
				}else{
					return null;
				}
			}else{
				boolean needUpdate = false;

				if(status/10 != item.getStatus()/10){
					Date laststatusmodify  = new Date(System.currentTimeMillis());
					item.setLaststatusmodify(laststatusmodify);
					
					item.setOldstatus(item.getStatus());
					item.setStatus(status);
					
					if(remark!=null && remark.length()>0){
						item.setRemark(remark);
					}
							
					needUpdate = true;
				}
				
				if(!channel.equals("UNKNOWN_UNKNOWN_UNKNOWN") && !channel.equals(item.getChannel())){
					item.setChannel(channel);
					needUpdate = true;
				}
				
				if(!product.equals("UNKNOWN_PRODUCT") && !product.equals(item.getProduct())){
					item.setProduct(product);
					needUpdate = true;
				}

				if(feecode!=null 
						&& feecode.trim().length()>0 
						&& !feecode.equals("UNKNOWN_FEECODE") 
						&& !feecode.equals(item.getFeecode())){
					item.setFeecode(feecode);
					needUpdate = true;
				}
				
				if(needUpdate){
					item.setProperty("LINKID", linkid);
					item.setProperty("CMDTOICP", message.getContentAsString().trim()+" "+message.getToicp());
					if(feecate.equalsIgnoreCase("ITEM")){
						updateSubscribeItem(item,false);
					}else{
						updateSubscribeItem(item,true);
						item.setProperty("NOTIFY", "true");
					}
					
					
					if(logger.isDebugEnabled()){
						logger.debug("[update-subitem] [success] "+item+" ["+(System.currentTimeMillis()-startTime)+" ms]");
					}
				}
				
			}
			return item;
			
		}catch(Exception e){
			if(logger.isDebugEnabled()){
				logger.debug("[create-subitem] [error] [mobile:"+mobile+"] [spid:"+spid+"] [product:"+product+"] "
						+"["+(System.currentTimeMillis()-startTime)+" ms]",e);
			}
		}
		return null;
	}
	
	/**
	 * Public entry point. It never changes the product of an existing row.
	 */
	public SubscribeItem syncSubscribeItem(String mobile,String spid,String product,String channel,int status,String remark,
			String spcode,String feecate,String feeCode,String date,String linkid){
		return syncSubscribeItem(mobile,spid,product,channel,status,remark,spcode,feecate,feeCode,date,linkid,false);
	}
	/**
	 * Matches the monthly row by spid and fee code alone and either inserts it or brings it up to
	 * date. A given date (yyyy-MM-dd HH:mm:ss) becomes the modify time. With isUpdateProduct true,
	 * a different non-null product is overwritten. Returns the item, or null after an exception.
	 */
	protected SubscribeItem syncSubscribeItem(String mobile,String spid,String product,String channel,int status,String remark,
			String spcode,String feecate,String feeCode,String date,String linkid,boolean isUpdateProduct){
		SubscribeItemImpl item = null;
		long startTime = System.currentTimeMillis();
		try{
			item = queryUniqSubscribeItem(mobile,spid,feeCode,true);
			if(item==null){
				item = new SubscribeItemImpl();
				item.setMobile(mobile);
				item.setChannel(channel);
				item.setSpid(spid);
				item.setProduct(product);
				int s = status;
				// A status from 10 to 19 for a spid starting with "cmcc-" is stored as 62. Status
				// 12 with such a spid inserts 62; with any other spid it inserts 12.
				if(s<20&&s>=10 && spid.startsWith("cmcc-")){
					s=62;
				}
				item.setStatus(s);
				item.setRemark(remark);
				item.setSpcode(spcode);
				item.setFeecategory(feecate);
				item.setFeecode(feeCode);
				
				item.setOldstatus(-1);
				item.setMobiletype(0);
				MobileRegionManager.RegionItem ri = mobileRegionManager.findRegion(mobile);
				if(ri!=null && ri.getProvince()!=null){
					item.setProvince(MobileRegionManager.ConvertProvChnNameToEnName(ri.getProvince())); 
				}
			
				Date laststatusmodify  = new Date(System.currentTimeMillis());
				if(date != null){
					laststatusmodify = DateUtil.parseDate(date,"yyyy-MM-dd HH:mm:ss");
				}
				item.setLaststatusmodify(laststatusmodify);
				item.setProperty("LINKID", linkid);
				insertSubscribeItem(item,true);
				item.setProperty("NOTIFY", "true");
				
				if(logger.isDebugEnabled()){
					logger.debug("[syncSubscribeItem] [insert-subitem] [success] "+item+" ["+(System.currentTimeMillis()-startTime)+" ms]");
				}
				
			}else{
				boolean needUpdate = false;
				// The stored status and time are kept before any change, so oldstatus and the date
				// check below use the values that were in the row.
				int oldstatus = item.getStatus();
				Date storedModify = item.getLaststatusmodify();

				int s = status;
				// The tens test runs twice. The first uses the raw status; the second runs after
				// the cmcc- remap. Stored 61 with incoming 12 from a cmcc- spid becomes 62, both
				// tens digits are 6, and nothing is written.
				if(status/10 != item.getStatus()/10){
					if(s<20&&s>=10 && spid.startsWith("cmcc-")){
						s=62;
					}
					if(s/10 != item.getStatus()/10){
						Date laststatusmodify  = new Date(System.currentTimeMillis());
						if(date != null){
							laststatusmodify = DateUtil.parseDate(date,"yyyy-MM-dd HH:mm:ss");
						}
						item.setLaststatusmodify(laststatusmodify);
						
						item.setStatus(s);
						if(remark!=null && remark.length()>0){
							item.setRemark(remark);
						}
								
						needUpdate = true;
					}
				}
				
				if(isUpdateProduct && product!=null && !product.equals(item.getProduct())){
					item.setProduct(product);
					needUpdate = true;
				}
				// A supplied date always replaces the item's modify time. If it is earlier than
				// the stored time, every pending write is cancelled, so older sync data cannot
				// overwrite newer data.
				if(date != null){
					Date laststatusmodify = DateUtil.parseDate(date,"yyyy-MM-dd HH:mm:ss");
					item.setLaststatusmodify(laststatusmodify);
					if(laststatusmodify.before(storedModify)){
						needUpdate = false;
					}
				}
				
				if(needUpdate){
					// oldstatus is changed only when the row is actually written.
					item.setOldstatus(oldstatus);
					updateSubscribeItem(item,true);
					item.setProperty("NOTIFY", "true");
					if(logger.isDebugEnabled()){
						logger.debug("[syncSubscribeItem] [update-subitem] [success] "+item+" ["+(System.currentTimeMillis()-startTime)+" ms]");
					}
				}
			}
			return item;
			
		}catch(Exception e){
			if(logger.isDebugEnabled()){
				logger.debug("[syncSubscribeItem] [error] ["+mobile+"] ["+spid+"] ["+product+"] ["+(System.currentTimeMillis()-startTime)+" ms]",e);
			}
			
		}
		return null;
	}
	
	
	/**
	 * Counts monthly rows for a product, regardless of status. Returns 0 both when there are none
	 * and on error.
	 */
	protected int getMonthUserAmount(String product){
		long startTime = System.currentTimeMillis();
		String tableName = sub_table;
		Connection conn = null;
		String sql= "select count(1) from "+tableName+" where product='"+escapeSql(product)+"'";
		try{
			conn = getConnection();
			Statement statment = conn.createStatement();
			ResultSet rs = statment.executeQuery(sql);
			int count = 0;
			
			if(rs.next()){
				count = rs.getInt(1);
			}
			if(logger.isDebugEnabled()){
				logger.debug("[getMonthUserAmount] [success] [sql:"+sql+"] [result:"+count+"] ["+(System.currentTimeMillis()-startTime)+"ms]");
			}
			return count;
		}catch(Exception e){
			logger.error("[getMonthUserAmount] [error] [sql:"+sql+"] [result:-] ["+(System.currentTimeMillis()-startTime)+"ms]",e);
		}finally{
			if(conn!=null){
				try{
					conn.close();
				}catch(SQLException e){
					e.printStackTrace();
				}
			}
		}
		return 0;
	}
	
	/**
	 * Counts monthly rows with the same product, status, province and fee-code filters as the
	 * paging query, so the count matches the pages that query returns. Returns 0 on error.
	 */
	protected int getMonthUserAmount(String product,int status,String[] provs,String[] feecodes){
		long startTime = System.currentTimeMillis();
		String tableName = sub_table;
		Connection conn = null;
		String sql= "select count(1) from "+tableName+" where product='"+escapeSql(product)+"' and status="+status;
		String extraProvinceCond = "";
		if(provs!=null && provs.length>0){
			for(int i=0;i<provs.length;i++){
				if(i>0) extraProvinceCond += " or ";
				extraProvinceCond += " province='"+escapeSql(provs[i])+"' ";
			}
			extraProvinceCond = "( "+extraProvinceCond+" )";
		}
		String extraFeeCodeCond = "";
		if(feecodes!=null && feecodes.length>0){
			for(int i=0;i<feecodes.length;i++){
				if(i>0) extraFeeCodeCond += " or ";
				extraFeeCodeCond += " feecode='"+escapeSql(feecodes[i])+"' ";
			}
			extraFeeCodeCond = "( "+extraFeeCodeCond+" )";
		}
		if(extraProvinceCond.trim().length()>0){
			sql += (" and " + extraProvinceCond + " ");
		}
		if(extraFeeCodeCond.trim().length()>0){
			sql += (" and " + extraFeeCodeCond + " ");
		}
		
		try{
			conn = getConnection();
			Statement statment = conn.createStatement();
			ResultSet rs = statment.executeQuery(sql);
			int count = 0;
			
			if(rs.next()){
				count = rs.getInt(1);
			}
			if(logger.isDebugEnabled()){
				logger.debug("[getMonthUserAmount] [success] [sql:"+sql+"] [result:"+count+"] ["+(System.currentTimeMillis()-startTime)+"ms]");
			}
			return count;
		}catch(Exception e){
			logger.error("[getMonthUserAmount] [error] [sql:"+sql+"] [result:-] ["+(System.currentTimeMillis()-startTime)+"ms]",e);
		}finally{
			if(conn!=null){
				try{
					conn.close();
				}catch(SQLException e){
					e.printStackTrace();
				}
			}
		}
		return 0;
	}
	
	/**
	 * Moves matching monthly rows to changeProduct by calling syncSubscribeItem once per row with
	 * isUpdateProduct true. Each row's own status is passed, so the status and remark stay as they
	 * are and only the product changes. Returns null on error.
	 */
	protected SubscribeItem[] updateByProductAndFeecode(String product,String spid,String province,String feecode,String changeProduct,String mobile){
		long startTime = System.currentTimeMillis();
		String tableName = sub_table;
		Connection conn = null;
		ResultSet rs = null;
		String sql = "select mobile,channel,status,spcode from "+tableName+
			" where product='"+escapeSql(product)+"' and spid='"+escapeSql(spid)+"' and feecode='"+escapeSql(feecode)+"' ";
		// A non-blank mobile or province narrows the selection, and a blank one is ignored.
		if(mobile!=null && mobile.trim().length()>0){
			sql += (" and mobile='"+escapeSql(mobile)+"' ");
		}
		if(province!=null && province.trim().length()>0){
			sql += (" and province='"+escapeSql(province)+"'");
		}
		try{
			conn = getConnection();
			Statement statment = conn.createStatement();
			rs = statment.executeQuery(sql);
			List<SubscribeItem> l = new ArrayList<SubscribeItem>();
			// Each sync call borrows its own connection while this result set is still open, so
			// two pooled connections are held at once for each row.
			while(rs.next() && l.size()<MAX_QUERY_NUM){
				SubscribeItem sub = syncSubscribeItem(rs.getString(1)
						,spid
						,changeProduct
						,rs.getString(2)
						,rs.getInt(3)
						,"migrate product"
						,rs.getString(4)
						,"MONTH"
						,feecode
						,DateUtil.formatDate(new Date(),"yyyy-MM-dd HH:mm:ss")
						,"",true);
				l.add(sub);
				
				if(logger.isDebugEnabled()){
					logger.debug("[updateByProductAndFeecode] [" + sub + "] [notify:" + sub.getProperty("NOTIFY", "") + "]");
				}
			}
			if(logger.isDebugEnabled()){
				logger.debug("[updateByProductAndFeecode] [success] [sql:"+sql+"] [result:"+l.size()+"] ["
						+(System.currentTimeMillis()-startTime)+"ms]");
			}
			return l.toArray(new SubscribeItem[0]);
			
		}catch(Exception e){
			logger.error("[updateByProductAndFeecode] [error] [sql:"+sql+"] [result:-] ["+(System.currentTimeMillis()-startTime)+"ms]",e);
		}finally{
			if(rs!=null){
				try{
					rs.close();
				}catch(SQLException e){
					e.printStackTrace();
				}
			}
			if(conn!=null){
				try{
					conn.close();
				}catch(SQLException e){
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	/**
	 * Counts monthly rows matching product, spid and fee code, with province added only when it is
	 * not blank. Returns 0 on error.
	 */
	public int getMonthAcountByProductAndFeecode(String product,String spid,String province,String feecode){
		long startTime = System.currentTimeMillis();
		String tableName = sub_table;
		Connection conn = null;

		String sql = "select count(1) from "+tableName+" where product='"+escapeSql(product)+"' " +
			"and spid='"+escapeSql(spid)+"' and feecode='"+escapeSql(feecode)+"' ";
		if(province!=null && province.trim().length()>0){
			sql += (" and province='"+escapeSql(province)+"'");
		}
		try{
			conn = getConnection();
			Statement statment = conn.createStatement();
			ResultSet rs = statment.executeQuery(sql);
			
			int count = 0;
			if(rs.next()){
				count = rs.getInt(1);
			}
			if(logger.isDebugEnabled()){
				logger.debug("[getMonthAcountByProductAndFeecode] [success] [sql:"+sql+"] [result:"+count+"] ["
						+(System.currentTimeMillis()-startTime)+"ms]");
			}
			return count;
			
		}catch(Exception e){
			logger.error("[getMonthAcountByProductAndFeecode] [error] [sql:"+sql+"] [result:-] ["+(System.currentTimeMillis()-startTime)+"ms]",e);
		}finally{
			if(conn!=null){
				try{
					conn.close();
				}catch(SQLException e){
					e.printStackTrace();
				}
			}
		}

		return 0;
	}
	
	/**
	 * Counts every province and fee code for the given status.
	 */
	public int getProductMonthUserAmount(String product,int status){
		return getMonthUserAmount(product,status,null,null);
	}
	
	public int getProductMonthUserAmount(String product,int status,String[] provs,String[] feecodes){
		return getMonthUserAmount(product,status,provs,feecodes);
	}
	
	/**
	 * Returns a page of monthly rows using the numbering rule of queryMonthSubscribeItemsByPage.
	 */
	public SubscribeItem[] getProductMonthItems(String product,int status,int start,int len){
		return queryMonthSubscribeItemsByPage(product,status,start,len);
	}
	
	
	
	/**
	 * Wires a manager by hand, outside any container. It never calls init, so getInstance still
	 * returns null here.
	 */
	public static void main(String[] args) throws Exception{
		SubscribeManagerImpl smgr = new SubscribeManagerImpl();
		MobileRegionManager mrmgr = new MobileRegionManager();
		smgr.setMobileRegionManager(mrmgr);
		// The region file path can be overridden with the mobile.region.file system property.
		mrmgr.setConfigFileName(System.getProperty("mobile.region.file", "conf/mobile-region-file.txt"));
		// the server's database, as jdbc.properties on the class path names it
		Properties jdbc = new Properties();
		// Reads the keys driver, url, username and password; the file must be on the class path.
		jdbc.load(SubscribeManagerImpl.class.getResourceAsStream("/jdbc.properties"));
		DBPoolConnectionManager pool = new DBPoolConnectionManager();
		pool.setDriver(jdbc.getProperty("driver"));
		pool.setUrl(jdbc.getProperty("url"));
		pool.setUser(jdbc.getProperty("username"));
		pool.setPassword(jdbc.getProperty("password"));
		pool.init();
		smgr.setPoolConnectionManager(pool);
		try{
			// A failure to load regions is printed and the run goes on, so province lookups may
			// come back empty.
			mrmgr.init();
		}catch(Exception e){
			e.printStackTrace();
		}
		

		// Prints rows 1 to 200 of the given product with status 11.
		SubscribeItem[] items = smgr.getProductMonthItems("dycjhb", 11, 1, 200);
		for(SubscribeItem item:items){
			System.out.println(item.getMobile()+","+item.getProduct()+","+item.getFeecode());
		}
		
	}
	
}
