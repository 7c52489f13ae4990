/*
 * Holds product rule items grouped by spid in a map from spid to a list, filled from an XML file
 * of operator and stamp elements or through addStamp, and offers lookup, removal, conflict search
 * and saving back to XML. loadFrom builds a fresh map and swaps it in whole, so readers see either
 * the old rules or the new ones. In watchdog mode (the default), init registers this object for
 * file-change events, fileChanged reloads, and both save paths refuse to write. getInstance builds
 * an instance with no config file set, so its init loads nothing; loading a file needs
 * setConfigFile and then init or load.
 */
package com.brivavex.ms.server.logic.stamp.concrete;

import com.brivavex.ms.authorize.MobileRegionManager;
import com.brivavex.ms.exception.IllegalArguException;
import com.brivavex.ms.server.logic.stamp.StampItem;
import com.brivavex.ms.server.logic.stamp.StampManager;
import com.brivavex.tools.configuration.Configuration;
import com.brivavex.tools.configuration.DefaultConfiguration;
import com.brivavex.tools.configuration.DefaultConfigurationBuilder;
import com.brivavex.tools.configuration.DefaultConfigurationSerializer;
import com.brivavex.tools.watchdog.ConfigFileChangedAdapter;
import com.brivavex.tools.watchdog.ConfigFileChangedListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

import org.apache.log4j.Logger;

public class ProductStampManagerImpl implements StampManager, ConfigFileChangedListener {

	// map spid -> array of ProductStampItem
	protected HashMap<String, ArrayList<ProductStampItemImpl>> stampMap = new HashMap<String, ArrayList<ProductStampItemImpl>>();

	// 标识配置文件名称
	protected String configFile;
	
	// 是否在文件发生变化之后自动更新配置文件
	protected boolean watchdogModel = true;

	// 日志
	protected Logger logger = Logger.getLogger("server.logic.stamp");
	
	
	public void setWatchdogModel(boolean watchdog) {
		watchdogModel = watchdog;
	}

	public void setConfigFile(String filename) {
		this.configFile = filename;
	}
	
	/**
	 * Volatile, so the double-checked read in getInstance sees a fully initialised instance; it is
	 * assigned only after init returns.
	 */
	private static volatile ProductStampManagerImpl m_self = null;
	public static ProductStampManagerImpl getInstance() 
	{
		if( m_self != null) return m_self;
		synchronized(ProductStampManagerImpl.class) 
		{
			if( m_self == null )
			{
				ProductStampManagerImpl inst = new ProductStampManagerImpl();
				inst.init();
				m_self = inst;
			}
			return m_self;
		}
	}

	/**
	 * Any instance that runs init replaces the shared instance, so getInstance afterwards returns
	 * the last object initialised. A failed load is only logged at info level and leaves stampMap
	 * as it was.
	 */
	public void init() {
		long time = System.currentTimeMillis();
		if (configFile != null) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(configFile);
				if (in != null)
					loadFrom(in);
			} catch (Exception e) {
				if (logger.isInfoEnabled())
					logger.info("load from configFile failure");
			} finally {
				if (in != null) {
					try { in.close(); } catch (IOException e) { }
				}
			}
			// The listener is registered even when the first load failed, so a later corrected
			// file is still picked up by fileChanged.
			if (this.watchdogModel) {
				ConfigFileChangedAdapter watchdogAdapter = ConfigFileChangedAdapter
						.getInstance();
				watchdogAdapter.addListener(new File(configFile), this);
			}
		}
		if (logger.isInfoEnabled())
			logger.info("load from configFile success");
		
		m_self = this;
		
		time = System.currentTimeMillis()-time;		
		
		System.out.println( this.getClass().getName() +	" Init cost:" + time + "ms");
	}
	
	
	/**
	 * 根据两个disptach规则条目的优先级, 如果stamp1的优先级高于stamp2,返回1
	 * 
	 * 如果stamp1的优先级低于stamp2,返回-1
	 * 
	 * 如果stamp1与stamp2的优先级相同，返回0
	 * 
	 * @param stamp1
	 * @param stamp2
	 * @return
	 */
	public int comparePrio(StampItem stamp1, StampItem stamp2){
		// Items of any other type tie at 0. Criteria are checked in order and the first difference
		// decides: exact province, exact toicp, exact cmd, longer toicp, longer cmd, positive
		// cmdLen, then case-sensitive over ignore-case.
		if( stamp1 instanceof ProductStampItemImpl && stamp2 instanceof ProductStampItemImpl){
			ProductStampItemImpl pstamp1 = (ProductStampItemImpl)stamp1;
			ProductStampItemImpl pstamp2 = (ProductStampItemImpl)stamp2;
			//首先比较省份的精确度
			if( pstamp1.isProvExact() ){
				if( pstamp2.isProvExact() == false){
					return 1;	
				}
			} else {
				if( pstamp2.isProvExact() ){
					return -1;
				}
			}
			//其次比较目标号码的精确度
			if( pstamp1.isToicpExact() ){
				if( pstamp2.isToicpExact() == false){
					return 1;
				}
			} else {
				if( pstamp2.isToicpExact()){
					return -1;
				}
			}
			//再次比较指令内容的精确度
			if( pstamp1.isCmdExact() ){
				if( pstamp2.isCmdExact() == false){
					return 1;
				}
			} else {
				if( pstamp2.isCmdExact()){
					return -1;
				}
			}
			if( pstamp1.getToicp().length() > pstamp2.getToicp().length() ){
				return 1;
			}
			if( pstamp1.getToicp().length()<pstamp2.getToicp().length()){
				return -1;
			}
			//再次比较指令内容的长度，长度长的规则优先级高
			if( pstamp1.getCmd().length()>pstamp2.getCmd().length() ){
				return 1;
			}
			
			if( pstamp1.getCmd().length() <pstamp2.getCmd().length() ){
				return -1;
			}
			
			//有随机串的优先级高
			if( pstamp1.cmdLen == 0 && pstamp2.cmdLen > 0){
				return -1;
			}
			if( pstamp1.cmdLen > 0 && pstamp2.cmdLen == 0){
				return 1;
			}
			
			// Case-sensitive items outrank ignore-case ones; two items equal on every criterion
			// give 0.
			if( !pstamp1.isIgnoreCase()){
				if( pstamp2.isIgnoreCase()){
					return 1;
				} else {
					return 0;
				}
			} else {
				if( !pstamp2.isIgnoreCase()){
					return -1;
				} else {
					return 0;
				}
			}
		}
		return 0;
	}

	/**
	 * 添加指定的计费规则项
	 * 
	 * @param rawStampid
	 * @param rawDesc 描述信息
	 * @param rawSpid
	 * @param rawProv
	 * @param rawCmd
	 * @param rawToicp
	 * @param ignoreCase
	 * @return
	 */
	public ProductStampItemImpl addStamp(String rawStampid, String rawDesc, String rawSpid,
			String rawProv, String rawCmd, String rawToicp, boolean ignoreCase) {
		// Every field except the description is trimmed, so the duplicate check and the stored
		// item both use the trimmed values.
		String stampid = null;
		if (rawStampid != null) {
			stampid =  rawStampid.trim();
		}
		String spid = null;
		if (rawSpid != null) {
			spid =  rawSpid.trim();
		}
		String prov = null;
		if (rawProv != null) {
			prov =  rawProv.trim();
		}
		String cmd = null;
		if (rawCmd != null) {
			cmd = rawCmd.trim();
		}
		String toicp = null;
		if (rawToicp != null) {
			toicp = rawToicp.trim();
		}		

		// A duplicate is matched on stampid, province, shown cmd and shown toicp; the existing
		// item is returned and nothing is added or logged.
		ProductStampItemImpl olditem = getStamp(stampid, spid, prov, cmd, toicp);
		if (olditem != null) {
			return olditem;
		}
		ProductStampItemImpl newitem = null;
		// Invalid arguments are rejected by the item constructor; that is logged at debug level
		// and reported to the caller only as null.
		try{
			newitem = new ProductStampItemImpl(stampid, rawDesc, spid, prov, cmd, toicp, ignoreCase);
		}catch(IllegalArguException e){
			if(logger.isDebugEnabled()) logger.debug(e.getMessage());
			return null;
		}
		
		ArrayList<ProductStampItemImpl> list = this.stampMap.get(spid);
		if (list == null) {
			list = new ArrayList<ProductStampItemImpl>();
			this.stampMap.put(spid, list);
		}
		list.add(newitem);
		if (logger.isInfoEnabled())
			logger.info(new StringBuilder("add product stampitem [spid:")
					.append(spid).append("] [product:").append(stampid)
					.append("] [cmd:").append(cmd).append("] [toicp:")
					.append(toicp).append("] [ignoreCase:").append(ignoreCase).append("]").toString());

		return newitem;
	}
	
	
	/**
	 * 查询指定的比较灵活的StampItem,比如/01234*， 它的cmdlen >0，可以对应任意一个为/01234指令的StampItem
	 */
	public ProductStampItemImpl[] getConflictStamps(String spid, String cmd, String toicp){
		// Returns null for an unknown spid and an empty array when the spid is known but nothing
		// matches.
		ArrayList<ProductStampItemImpl> list = this.stampMap.get(spid);
		if (list == null) { return null;	}
		LinkedList<ProductStampItemImpl> tmplist = new LinkedList<ProductStampItemImpl>();
		for(ProductStampItemImpl item: list){
			// Ignore-case items compare upper-cased copies, with a null cmd treated as the empty
			// string.
			if(item.isIgnoreCase()){
				String upperCmd = cmd != null ? cmd.toUpperCase(): "";
				String itemupperCmd = item.getCmd() != null ? item.getCmd().toUpperCase():"";
				if( item.isCmdExact() ){
					// A trailing star in the query makes it a prefix: query "AB*" matches an exact
					// item "ABC" because "ABC" starts with "AB".
					if( upperCmd.endsWith("*") ){
						if( itemupperCmd.startsWith(upperCmd.substring(0, upperCmd.length()-1))){
							//a conflicted item.
						} else {
							continue;
						}
					} else {
						if(upperCmd.equals(itemupperCmd)){
							//a conflicted item.
						} else {
							continue;
						}
					}
				} else {
					// For a non-exact item, a starred query matches when either prefix covers the
					// other, so query "AB*" matches item "A" and item "ABCD"; a plain query "ABC"
					// matches item "A" only through its own prefix.
					if( upperCmd.endsWith("*")){
						if( !itemupperCmd.startsWith(upperCmd.substring(0, upperCmd.length() -1)) &&
								!upperCmd.startsWith(itemupperCmd) ){
							continue;
						}
					} else {
						if( !upperCmd.startsWith(itemupperCmd) ){
							continue;
						}
					}
				}
			}else{
				// This rewrites the parameter, so a null cmd stays empty for every later item in
				// the loop as well.
				if( cmd == null ) cmd = "";
				if( item.isCmdExact() ){
					if( cmd.endsWith("*") ){
						if( item.getCmd().startsWith(cmd.substring(0, cmd.length()-1))){
							//a conflicted item.
						} else {
							continue;
						}
					} else {
						if( cmd.equals(item.getCmd())){
							//a conflicted item.
						} else {
							continue;
						}
					}
				} else {
					if( cmd.endsWith("*")){
						if( !item.getCmd().startsWith(cmd.substring(0, cmd.length()-1)) &&
								!cmd.startsWith(item.getCmd()) ) {
							continue;
						}
					} else {
						if( !cmd.startsWith(item.getCmd()) ){
							continue;
						}
					}
				}
			}
			
			// toicp is dereferenced here and below, so callers must pass a non-null toicp; the
			// matching rules are the same as for cmd, without any case folding.
			if( item.isToicpExact()){
				if( toicp.endsWith("*")){
					if(  item.getToicp().startsWith(toicp.substring(0, toicp.length()-1)) ){
						//a conflicted item.
					} else {
						continue;
					}
				} else {
					if( toicp.equals(item.getToicp())){
						//a conflicted item.
					} else {
						continue;
					}
				}
			} else {
				if( toicp.endsWith("*")){
					if( !item.getToicp().startsWith(toicp.substring(0, toicp.length()-1)) &&
							!toicp.startsWith(item.getToicp())){
						continue;
					}
				} else {
					if( !toicp.startsWith(item.getToicp())){
						continue;
					}
				}				
			}
			//find a conflict item add it to the list according to the priority;
			ListIterator<ProductStampItemImpl> it = tmplist.listIterator();
			// Insertion keeps tmplist in descending priority: with [A, B] where comparePrio(A, C)
			// is at least 0 and comparePrio(B, C) is below 0, C lands between them as [A, C, B];
			// ties go after existing equals.
			boolean insert = false;
			while(it.hasNext()){
				ProductStampItemImpl conflictitem = it.next();
				// Stepping back with previous() makes ListIterator.add put item directly before
				// conflictitem, the first entry that comparePrio ranks below item.
				if( comparePrio(conflictitem, item) <0 ){
					it.previous();
					it.add(item);
					insert = true;
					break;
				}
			}
			// No entry ranked below item, so it is appended at the end.
			if( insert == false){
				it.add(item);
			}
			
		}
		return tmplist.toArray(new ProductStampItemImpl[0]);
		
	}

	/**
	 * 判定是否存在一个相同的计费规则项.
	 * 
	 * @param spid
	 * @param prov 省份
	 * @param cmd  指令内容
	 * @param toicp 目标号码
	 * @return
	 */
	public boolean isStampExists(String spid, String prov, String cmd, String toicp) {
		// Province is not part of this check, and cmd and toicp are compared with the stored
		// getCmd and getToicp values rather than the shown forms.
		ArrayList<ProductStampItemImpl> list = this.stampMap.get(spid);
		if (list == null) return false;

		for (ProductStampItemImpl item : list) {
			if (item.getCmd().equals(cmd) && item.getToicp().equals(toicp))
				return true;
		}
		return false;
	}

	/**
	 * 移除指定的计费规则项
	 * 
	 * @param stampid
	 * @param spid
	 * @param prov
	 * @param cmd
	 * @param toicp
	 */
	public void removeStamp(String stampid, String spid, String prov, String cmd, String toicp) {
		if ( logger.isDebugEnabled() ) {
			logger.debug(new StringBuilder("[remove stamp] [").append(cmd)
					.append("] [").append(toicp).append("] [").append(spid)
					.append("] [").append(stampid).append("]").toString());
		}

		ArrayList<ProductStampItemImpl> list = this.stampMap.get(spid);
		if (list == null) return;

		for (int i = 0; i < list.size(); i++) {
			ProductStampItemImpl item = list.get(i);

			// Provinces match when both are non-blank and equal, or when both are null or blank;
			// cmd and toicp are compared in their shown forms, the ones saveTo writes.
			if (((prov != null && prov.trim().length() > 0 && prov.equals(item.prov)) || ((prov == null || prov
					.trim().length() == 0) && (item.prov == null || item.prov
					.trim().length() == 0)))
					&& (item.getShowCmd().equals(cmd))
					&& (item.getShowToicp().equals(toicp))) {
				// Only the first matching item is removed; stampid takes no part in the match and
				// is only logged.
				list.remove(i);
				if (logger.isInfoEnabled()) {
					logger.info(new StringBuilder(
							"remove product stampitem [spid:").append(spid)
							.append("] [product:").append(stampid).append(
									"] [cmd:").append(cmd).append(
									"] [toicp:").append(toicp).append("]").toString());
				}

				return;
			}
		}
	}

	/**
	 * 获取所有Spid
	 */
	public String[] getSpid() {
		// The keys may include an empty spid, since loadFrom uses "" for an operator element
		// without an id.
		return stampMap.keySet().toArray(new String[0]);
	}

	public ProductStampItemImpl[] getStampByStampid(String stampid){
		// Scans every spid list; returns null rather than an empty array when nothing matches.
		if(stampid == null) return null;
		ArrayList<ProductStampItemImpl> res = new ArrayList<ProductStampItemImpl>();
		for(ArrayList<ProductStampItemImpl> al: stampMap.values()) {
			for(ProductStampItemImpl psi : al) {
				if(stampid.equals(psi.getStampId()) ) {
					res.add(psi);
				}
			}
		}
		if(res.size() == 0) return null;
		
		return res.toArray(new ProductStampItemImpl[0]);
		
	}
	
	/**
	 * 根据SPID取得ProductStampItem
	 */
	public ProductStampItemImpl[] getStampBySpid(String spid) {
		if (spid == null) return null;
		
		ArrayList<ProductStampItemImpl> list = this.stampMap.get(spid);
		if (list == null) return null;

		return list.toArray(new ProductStampItemImpl[0]);
	}

	/**
	 * 根据Stampid及Spid取ProductStampItem
	 */
	public ProductStampItemImpl[] getStampByStampid(String spid, String stampid) {
		// Returns null for an unknown spid but an empty array when the spid is known and no
		// stampid matches.
		ArrayList<ProductStampItemImpl> list = this.stampMap.get(spid);
		if (list == null) return null;

		ArrayList<ProductStampItemImpl> returnlist = new ArrayList<ProductStampItemImpl>();
		for (ProductStampItemImpl item : list) {
			if (item.getStampId().equals(stampid)) returnlist.add(item);
		}

		return returnlist.toArray(new ProductStampItemImpl[0]);
	}
	
	/**
	 * 取得所有ProductStampItem
	 */
	public ProductStampItemImpl[] getStamps() {
		// Concatenates the lists spid by spid; the order follows the HashMap key order, not file
		// order.
		String[] spids = getSpid();
		
		ArrayList<ProductStampItemImpl> returnlist = new ArrayList<ProductStampItemImpl>();
		for(int i=0;i<spids.length;i++){
			ArrayList<ProductStampItemImpl> l = stampMap.get(spids[i]);
			if(l!=null){
				returnlist.addAll(l);
			}
		}
		
		return returnlist.toArray(new ProductStampItemImpl[0]);
	}	

	/**
	 * 根据Stampid,Spid,Prov,Cmd,Toicp取ProductStampItem
	 * 
	 * @param stampid
	 * @param spid
	 * @param prov
	 * @param cmd
	 * @param toicp
	 * @return
	 */
	public ProductStampItemImpl getStamp(String stampid, String spid, String prov, String cmd, String toicp) {
		ArrayList<ProductStampItemImpl> list = this.stampMap.get(spid);
		if (list == null) return null;

		for (ProductStampItemImpl item : list) {
			// An item is skipped when either province is non-blank and the two differ; if both are
			// null or blank the province check passes, so a blank query never matches an item with
			// a province.
			if ((((prov != null) && (prov.trim().length() != 0)) || ((item
					.getProvince() != null) && (item.getProvince().trim()
					.length() != 0)))
					&& ((prov == null) || !prov.equals(item.getProvince())))
				continue;
			if ((item.getStampId().equals(stampid))
					&& (item.getShowCmd().equals(cmd))
					&& (item.getShowToicp().equals(toicp))) {
				return item;
			}
		}

		return null;
	}

	/**
	 * 从一个xml文件输入流中载入配置信息
	 * 
	 * @param input
	 * @throws Exception
	 */
	public void loadFrom(InputStream input) throws Exception {
		long startTime = System.currentTimeMillis();
		DefaultConfigurationBuilder builder = new DefaultConfigurationBuilder();
		Configuration root = builder.build(input);

		HashMap<String,ArrayList<ProductStampItemImpl>> tmp_stampMap = new HashMap<String, ArrayList<ProductStampItemImpl>>();

		Configuration[] opConfs = root.getChildren("operator");
		// With no operator elements the method returns early and the current map stays in place.
		if (opConfs == null) return;
		
		int cnt = 0;
		for (int i = 0; i < opConfs.length; i++) {
			String spid = opConfs[i].getAttribute("id", "");
			ArrayList list = new ArrayList<ProductStampItemImpl>();
			// A repeated operator id replaces the earlier list, so only the stamps of the last
			// element with that id survive.
			tmp_stampMap.put(spid, list);

			Configuration[] stampsConfs = opConfs[i].getChildren("stamp");
			for (int j = 0; j < stampsConfs.length; j++) {
				String stampid = stampsConfs[j].getAttribute("id", "").trim();
				String cmd = stampsConfs[j].getAttribute("cmd", "").trim();
				String toicp = stampsConfs[j].getAttribute("toicp", "").trim();
				String desc = stampsConfs[j].getAttribute("desc");
				String prov = stampsConfs[j].getAttribute("prov", "").trim();
				boolean ignoreCase = stampsConfs[j].getAttributeAsBoolean("ignoreCase",true);
				// A province not accepted by MobileRegionManager is stored as blank, turning the
				// item into one that applies to every province.
				if (!MobileRegionManager.isValidProvinceId(prov)) {
					prov = "";
				}
				String len = stampsConfs[j].getAttribute("cmdlen","0");
				int cmdlen = 0;
				try{
					// A cmdlen that is not a number is logged and leaves cmdlen at 0.
					cmdlen = Integer.parseInt(len);
				}catch(Exception e){
					logger.error(e);
				}

				// The constructor's exception is not caught here, so one bad stamp aborts the
				// whole load and the old map is kept.
				ProductStampItemImpl item = new ProductStampItemImpl(stampid, desc, spid, prov, cmd,
						toicp, ignoreCase);
				item.cmdLen = cmdlen;

				list.add(item);
				if (logger.isDebugEnabled()) logger.debug("[loadFromFile] [product:" + stampid+ "] [spid:" + spid + "] [prov:" + prov + "] [cmd:" + cmd+ "] [toicp:" + toicp + "] [ignoreCase:" + ignoreCase +"]");
				cnt++;
			}
		}
		// An operator element with no stamps still counts, so a file whose operators hold no
		// stamps clears all rules.
		if (tmp_stampMap.size() > 0) stampMap = tmp_stampMap;
		if (logger.isDebugEnabled()) { logger.debug(configFile + " [loadFromFile] [finish] [stampCount:" + cnt+ "] [" + (System.currentTimeMillis() - startTime)+ "ms]"); }
	}

	/**
	 * 将配置信息写到指定的xml文件输出流中
	 * 
	 * @param output
	 * @throws IOException
	 */
	public void saveTo(OutputStream output) throws IOException {
		// Writing is refused in watchdog mode, since a write would trigger the watchdog and reload
		// the file that was just written.
		if( watchdogModel ) {
			//在watchdog model下，不支持save操做
			if(logger.isDebugEnabled()) logger.debug("watchdog model cant save configure");
			return;
		}
		long startTime = System.currentTimeMillis();
		DefaultConfigurationSerializer serializer = new DefaultConfigurationSerializer();
		DefaultConfiguration conf = new DefaultConfiguration("stamplists", "-");

		for (String spid : stampMap.keySet()) {
			DefaultConfiguration opConf = new DefaultConfiguration("operator",
					"-");
			conf.addChild(opConf);

			opConf.setAttribute("id", spid);
			// The operator desc is always written empty; loadFrom never reads it.
			opConf.setAttribute("desc", "");

			ArrayList<ProductStampItemImpl> list = stampMap.get(spid);
			for (ProductStampItemImpl si : list) {
				DefaultConfiguration stampConf = new DefaultConfiguration(
						"stamp", "-");
				stampConf.setAttribute("id", si.getStampId());
				stampConf.setAttribute("cmd", si.getShowCmd());
				stampConf.setAttribute("toicp", si.getShowToicp());
				stampConf.setAttribute("desc", si.getDesc());
				stampConf.setAttribute("ignoreCase", String.valueOf(si
						.isIgnoreCase()));
				stampConf.setAttribute("cmdlen", si.getCmdLen()+"");
				if (si.getProvince() != null && si.getProvince().trim().length() > 0) {
					stampConf.setAttribute("prov", si.getProvince());
				} else {
					stampConf.setAttribute("prov", "");
				}
				opConf.addChild(stampConf);
			}
		}
		// Serialisation errors are printed and not rethrown, so the caller does not learn that the
		// write failed.
		try{
			serializer.serialize(output, conf);
		}catch(Exception e){
			if( logger.isDebugEnabled()) logger.debug(e.getMessage());
			e.printStackTrace();
		}
		if( logger.isDebugEnabled()) {
			logger.debug(configFile +" saved [finish] ["
					+ (System.currentTimeMillis() - startTime) + "ms]");
		}
	}

	/**
	 * 将配置写入到指定的配置文件中
	 */
	public void save() {
		if (this.configFile == null) {
			if( logger.isDebugEnabled())logger.debug("config file is null,cant save");
			return;
		}
		if( watchdogModel ) {
			if( logger.isDebugEnabled()) logger.debug("watchdog model cant save configure");
			return;
		}

		try {
			File f = new File(this.configFile);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHH");
			// The current file is renamed to a backup named with the hour, such as
			// rules.xml.bak2024010112 for a save in that hour.
			f.renameTo(new File(this.configFile + ".bak"
					+ formatter.format((new Date()))));

			// The XML is built in memory first, so the config file is only opened once the whole
			// document exists.
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			saveTo(bout);

			FileOutputStream out = new FileOutputStream(configFile);
			out.write(bout.toByteArray());
			out.close();
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug("saveTo " + configFile + " error! " +e);
			}
			e.printStackTrace();
		}
	}

	/**
	 * 将配置文件导入(相对于save)
	 */
	public void load() {
		if (this.configFile == null) {
			if( logger.isDebugEnabled()) logger.debug("config file is null,cant load");
			return;
		}

		FileInputStream in = null;
		try {
			in = new FileInputStream(this.configFile);
			// Errors are logged and printed but not rethrown; after a failure the rules loaded
			// before stay in use.
			loadFrom(in);
		} catch (Exception e) {
			if (logger.isDebugEnabled())
				logger.debug("loadfrom " + configFile + " error! " + e);
			e.printStackTrace();
		} finally {
			if (in != null) {
				try { in.close(); } catch (IOException e) { }
			}
		}
	}

	/**
	 * 当文件发生变化之后自动load
	 */
	public void fileChanged(File file) {
		if (logger.isDebugEnabled())
			logger.debug("file changged " + configFile + " ,load");
		// The file argument is ignored; the configured file is reloaded, and only in watchdog
		// mode.
		if( watchdogModel ) this.load();
	}
	
	public static void main(String[] args){
		ProductStampManagerImpl psmgr = new ProductStampManagerImpl();
		StampItem stamp1 = null;
		try {
			stamp1 = new ProductStampItemImpl("123","","cmcc-8088",null,"37*","12");
		} catch (IllegalArguException e) {
			e.printStackTrace();
		}
		StampItem stamp2 = null;
		try {
			stamp2 = new ProductStampItemImpl("123","","cmcc-8088",null,"3*","12");
		} catch (IllegalArguException e) {
			e.printStackTrace();
		}
		// Passes the "3*" item as stamp1 and the "37*" item as stamp2, so the printed value is the
		// rank of the shorter pattern against the longer one.
		int i = psmgr.comparePrio(stamp2, stamp1);
		System.out.println(i);
	}
}
