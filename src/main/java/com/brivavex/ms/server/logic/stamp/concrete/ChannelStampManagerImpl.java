/*
 * Keeps stamp items per spid in an in-memory map, loads them from an XML-style configuration of
 * operator and stamp elements, and can write them back to the same file. addStamp inserts each new
 * item into its spid list using comparePrio, so those lists run from highest to lowest priority.
 * getConflictStamps matches a query against one spid's items, treating a trailing '*' as "any
 * rest" and '?' as "any one character", and returns the overlapping items in the same priority
 * order. setConfigFile and setWatchdogModel only take effect for init, load and save if they are
 * called before them. With watchdog mode on, file changes trigger a reload and saving is skipped.
 */
package com.brivavex.ms.server.logic.stamp.concrete;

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

public class ChannelStampManagerImpl implements StampManager,ConfigFileChangedListener {
	
	/**
	 * Key:spid
	 * value:stampitem
	 */
	protected HashMap<String, ArrayList<ChannelStampItemImpl>> stampMap = 
		new HashMap<String, ArrayList<ChannelStampItemImpl>>();
	
	protected Logger logger = Logger.getLogger("server.logic.stamp");
	
	protected String configFile;
	/**
	 * When true, init registers this object for file-change callbacks, fileChanged reloads, and
	 * saveTo writes nothing, so save then leaves the file untouched.
	 */
	protected boolean  watchdogModel = true;
	
	public void setWatchdogModel(boolean b){this.watchdogModel = b;}
	public void setConfigFile(String filename){configFile = filename;}
	
	/**
	 * Volatile so that the unsynchronised read in getInstance sees a fully initialised instance;
	 * init also assigns it, so any instance whose init runs becomes the one getInstance returns.
	 */
	private static volatile ChannelStampManagerImpl m_self;
	public static ChannelStampManagerImpl getInstance(){
		if( m_self != null){
			return m_self;
		}else{
			synchronized(ChannelStampManagerImpl.class){
				if(m_self == null){
					// The new instance has no configFile yet, so this init loads nothing; a caller
					// must set the file and call load afterwards.
					ChannelStampManagerImpl inst = new ChannelStampManagerImpl();
					inst.init();
					m_self = inst;
				}
				return m_self;
			}
		}
	}
	
	/**
	 * Loads from configFile only when one was set beforehand, then subscribes to changes of that
	 * file if watchdog mode is on.
	 */
	public void init(){
		long time = System.currentTimeMillis();
		//	XXX: 从配置文件装载
		if(configFile != null){
			try{
				FileInputStream in = new FileInputStream(configFile);
				if(in != null){
					try{
						loadFrom(in);	
					}finally{
						in.close();
					}
				}
			}catch(Exception e){
				logger.error("channel stamp load from configFile failure",e);
			}
			if (logger.isInfoEnabled()) {
				logger.info("channel stamp load from configFile success");
			}
			if(this.watchdogModel){
				ConfigFileChangedAdapter watchdogAdapter = ConfigFileChangedAdapter.getInstance();
				watchdogAdapter.addListener(new File(configFile), this);
				
			}
		}
		m_self = this;
		time = System.currentTimeMillis() - time;
		System.out.println(this.getClass().getName()+" Init cost:"+time+"ms");
	}
	
	/**
	 * Trims every key before use, so " X " and "X" are the same stamp. Returns the existing item
	 * when stampid, spid, prov, cmd and toicp all match, even if desc or ignoreCase differ.
	 * Returns null when the item constructor rejects the arguments.
	 */
	public ChannelStampItemImpl addStamp(String rawStampid, String rawDesc, String rawSpid,String rawProv, String rawCmd, String rawToicp,
			boolean ignoreCase) {
		
		String stampid = null;
		if(rawStampid != null) stampid = rawStampid.trim();
		
		
		String spid = null;
		if(rawSpid != null) spid = rawSpid.trim();
		
		String prov = null;
		if(rawProv != null) prov = rawProv.trim();
		
		String cmd = null;
		if(rawCmd != null) cmd = rawCmd.trim();
		
		String toicp = null;
		if(rawToicp != null) toicp = rawToicp.trim();
		
		
		
		ChannelStampItemImpl olditem = getStamp(stampid, spid,prov, cmd, toicp);
		if (olditem != null) {
			return olditem;
		}

		ChannelStampItemImpl newitem = null;
		try{
			newitem = new ChannelStampItemImpl(stampid, rawDesc, spid, prov, cmd, toicp, ignoreCase);
		}catch(IllegalArguException e){
			if (logger.isDebugEnabled()) {
				logger.debug(e);
			}
			return null;
			
		}
		
		
		
		//裁决优先级
		ArrayList<ChannelStampItemImpl> list = stampMap.get(spid);
		if(list == null){
			list = new ArrayList<ChannelStampItemImpl>();
			stampMap.put(spid, list);
		}
		

		boolean isInsert = false;
		// Walks the list from the top and puts newitem just before the first item it outranks; an
		// item of equal priority stays ahead of it, so ties keep insertion order.
		for (int i = 0; !isInsert && i < list.size(); i++) {
			ChannelStampItemImpl cstamp = list.get(i);

			if (comparePrio(cstamp, newitem) < 0) {
				//newitem is wightable
				list.add(i, newitem);
				isInsert = true;
			}
		}
		if (!isInsert) {
			list.add(newitem);
		}

		if (logger.isInfoEnabled()) {
			logger.info("add channel stampitem [" + spid + "] [" + stampid + "] [" + cmd + "] ["
					+toicp+"] [" + ignoreCase + "]");
		}
		return newitem;
	}

	/**
	 * Matches on cmd and toicp only, compared exactly with no wildcard or case handling.
	 */
	public boolean isStampExists(String spid, String prov, String cmd, String toicp) {
		ArrayList<ChannelStampItemImpl> list = stampMap.get(spid);
		if (list == null) {
			return false;
		}
		for (ChannelStampItemImpl item : list) {
			if (item.getCmd().equals(cmd) && item.getToicp().equals(toicp)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An item is removed only if all six values match exactly; only the first match is removed.
	 */
	public boolean removeStamp(String stampid,String spid,String prov, String cmd, String toicp, boolean ignoreCase) {
		ArrayList<ChannelStampItemImpl> list = stampMap.get(spid);
		if (list == null) {
			return false;
		}
		for (int i = 0; i < list.size(); i++) {
			ChannelStampItemImpl item = list.get(i);
			if ((item.getCmd().equals(cmd)) && item.getToicp().equals(toicp)
					&& item.getStampId().equals(stampid)
					&& (spid != null && item.getSpid() != null && item.getSpid().equals(spid))
					&& item.isIgnoreCase() == ignoreCase) {
				
				list.remove(i);
				if (logger.isInfoEnabled()) {
					logger.info("remove channel stampitem [spid:"+spid+"] [product:"+stampid+"] [cmd:" + cmd + "] [toicp:"
							+ toicp + "] [ignoreCase:" + ignoreCase + "]");
				}
				return true;
			}
		}
		return false;
	}

	public String[] getSpid() {
		return stampMap.keySet().toArray(new String[0]);
	}

	/**
	 * Returns null for an unknown spid but an array copy otherwise, so changing the array does not
	 * change the map.
	 */
	public ChannelStampItemImpl[] getStampBySpid(String spid) {
		ArrayList<ChannelStampItemImpl> list = stampMap.get(spid);
		if (list == null) {
			return null;
		}
		return list.toArray(new ChannelStampItemImpl[0]);
	}
	
	/**
	 * Returns null for an unknown spid, but an empty array when the spid is known and no stampid
	 * matches.
	 */
	public ChannelStampItemImpl[] getStampByStampid(String spid,String stampid){
		
		ArrayList<ChannelStampItemImpl> list = stampMap.get(spid);
		if (list == null) {
			return null;
		}
		ArrayList<ChannelStampItemImpl> returnlist = new ArrayList<ChannelStampItemImpl>();
		for(ChannelStampItemImpl item:list){
			if(item.getStampId().equals(stampid)){
				returnlist.add(item);
			}
		}
		
		return returnlist.toArray(new ChannelStampItemImpl[0]);
	}
	public ChannelStampItemImpl[] getStamps() {
		String[] spids = this.getSpid();
		ArrayList<ChannelStampItemImpl> returnlist = new ArrayList<ChannelStampItemImpl>();
		for (int i = 0; i < spids.length; i++) {
			ArrayList<ChannelStampItemImpl> l = stampMap.get(spids[i]);
			if (l != null) {
				returnlist.addAll(l);
			}
		}
		return returnlist.toArray(new ChannelStampItemImpl[0]);
	}

	public ChannelStampItemImpl getStamp(String stampid, String spid,String prov, String cmd, String toicp) {
		
		ArrayList<ChannelStampItemImpl> list = stampMap.get(spid);
		if (list == null) {
			return null;
		}
		for (ChannelStampItemImpl item : list) {
			if (item.getStampId().equals(stampid)
					&& item.getProvince().equals(prov) && item.getCmd().equals(cmd) && item.getToicp().equals(toicp)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Builds a fresh map and swaps it in only at the end. A constructor exception from a bad stamp
	 * therefore aborts the load and keeps the old map intact.
	 */
	public void loadFrom(InputStream input) throws Exception {

		long startTime = System.currentTimeMillis();
		if (logger.isDebugEnabled()) {
			logger.debug("[" + configFile + "] [loadFromFile] [start]");
		}
		DefaultConfigurationBuilder builder = new DefaultConfigurationBuilder();
		Configuration root = builder.build(input);
		
		HashMap<String, ArrayList<ChannelStampItemImpl>> tmp_stampMap = new HashMap<String, ArrayList<ChannelStampItemImpl>>();
		

		Configuration[] opConfs = root.getChildren("operator");
		if (opConfs == null) {
			return;
		}
		int cnt = 0;
		for (int i = 0; i < opConfs.length; i++) {
			
			// An operator without an id is stored under the empty-string spid.
			String spid = opConfs[i].getAttribute("id", "");
			ArrayList<ChannelStampItemImpl> l = new ArrayList<ChannelStampItemImpl>();
			tmp_stampMap.put(spid, l);
			
			Configuration[] stampsConfs = opConfs[i].getChildren("stamp");
			for (int j = 0; j < stampsConfs.length; j++) {
				String stampid = stampsConfs[j].getAttribute("id", "UNKNOWN_UNKNOWN_UNKNOWN").trim();
				String cmd = stampsConfs[j].getAttribute("cmd", "").trim();
				String toicp = stampsConfs[j].getAttribute("toicp", "").trim();
				String desc = stampsConfs[j].getAttribute("desc", "").trim();
				String prov = stampsConfs[j].getAttribute("prov", "").trim();
				
				// ignoreCase defaults to true when the attribute is absent.
				boolean ignoreCase = stampsConfs[j].getAttributeAsBoolean("ignoreCase", true);
				
				ChannelStampItemImpl item = new ChannelStampItemImpl(stampid, desc, spid, prov, cmd,
						toicp, ignoreCase);

				

				boolean isInsert = false;
				if (!isInsert) {
					l.add(item);
				}

				if (logger.isDebugEnabled()) {
					logger.debug("[loadFromFile] [channel:" + stampid
							+ "] [spid:"+spid+"] [prov:" + prov+"] [cmd:" + cmd + "] [toicp:" + toicp + "] [ignoreCase:"
							+ ignoreCase + "]");
				}
				cnt++;
			}
		}

		// A file with no operator elements leaves the current map in place. An operator with zero
		// stamps still counts and clears everything else.
		if(tmp_stampMap.size()>0) this.stampMap = tmp_stampMap;

		if (logger.isDebugEnabled()) {
			logger.debug("[" + configFile + "] [loadFromFile] [finish] [stampCount:"
					+ cnt + "] [" + (System.currentTimeMillis() - startTime) + "ms]");
		}
	}

	/**
	 * Writes one operator element per spid with its stamps as children. Null list entries are
	 * skipped, and a blank province is written as an empty prov attribute.
	 */
	public void saveTo(OutputStream filename) throws IOException {
		if(watchdogModel){
			if(logger.isDebugEnabled()){
				logger.debug("watchdog model cant save configure");
			}
			return;
		}
		long startTime = System.currentTimeMillis();
		DefaultConfigurationSerializer serializer = new DefaultConfigurationSerializer();
		DefaultConfiguration conf = new DefaultConfiguration("stamplists", "-");

		for (String spid : stampMap.keySet()) {

			DefaultConfiguration opConf = new DefaultConfiguration("operator", "-");
			conf.addChild(opConf);
			opConf.setAttribute("id", spid);
			opConf.setAttribute("desc", "");
			for (ChannelStampItemImpl si : stampMap.get(spid)) {
				DefaultConfiguration stampConf = new DefaultConfiguration("stamp", "-");
				if (si == null)
					continue;
				stampConf.setAttribute("id", si.getStampId());
				stampConf.setAttribute("cmd", si.getCmd());
				stampConf.setAttribute("toicp", si.getToicp());
				stampConf.setAttribute("desc", si.getDesc());
				stampConf.setAttribute("ignoreCase", String.valueOf(si.isIgnoreCase()));
				if(si.getProvince()!=null && si.getProvince().trim().length()>0){
					stampConf.setAttribute("prov", si.getProvince());
				}else{
					stampConf.setAttribute("prov", "");
				}

				opConf.addChild(stampConf);
			}
		}
		// Serialisation errors are caught here, so callers such as save see only whatever bytes
		// reached the stream.
		try {
			serializer.serialize(filename, conf);
		} catch (Exception e) {
			if(logger.isDebugEnabled()){
				logger.debug(e.getMessage());
			}
			e.printStackTrace();
		}

		if (logger.isDebugEnabled()) {
			logger.debug(configFile + " saved [finish] [" + (System.currentTimeMillis() - startTime) + "ms]");
		}
	}

	/**
	 * Returns null when the spid is unknown. Otherwise returns every item whose toicp and cmd
	 * patterns could both match one common value, sorted highest priority first.
	 */
	public StampItem[] getConflictStamps(String spid, String cmd, String toicp) {

		ArrayList<ChannelStampItemImpl> list = stampMap.get(spid);
		if (list == null) {
			logger.info("[get-conflict-stamps] [no-spid] [spid:" + spid + "]");
			return null;
		} else {
			logger.debug(list.size());
		}
		LinkedList<ChannelStampItemImpl>tmplist = new LinkedList<ChannelStampItemImpl>();

		for (ChannelStampItemImpl item : list) {
			
			// There are four toicp cases. If both end in '*', their prefixes must be equal. If
			// only the item does, e.g. item "1065*", then query "106588" must start with "1065".
			// If only the query does, e.g. query "106*", then item "10658" must start with "106".
			// Otherwise the two must be equal.
			if (item.getToicp().endsWith("*")) {
				if(toicp.endsWith("*")){
					if (!toicp.subSequence(0, toicp.length() - 1).equals(item.getToicp().substring(0, item.getToicp().length() - 1))) {
						continue;
					}
				}else{
					if (!toicp.startsWith(item.getToicp().substring(0, item.getToicp().length() - 1))) {
						continue;
					}
				}
			} else {
				if(toicp.endsWith("*")){
					if (!item.getToicp().startsWith(toicp.substring(0, toicp.length() - 1))) {
						continue;
					}
				}else{
					if (!toicp.equals(item.getToicp())) {
						continue;
					}
				}
			}
			
			
			

			char[] cmd_chs = null;
			char[] item_chs = null;

			

			String tempcmd = cmd;
			String tempitemcmd = item.getCmd();
			// Only the item's ignoreCase flag decides whether both commands are uppercased; the
			// query has no flag of its own.
			if (item.isIgnoreCase()) {
					tempcmd = tempcmd!=null?tempcmd.toUpperCase():"";
					tempitemcmd = tempitemcmd!=null?tempitemcmd.toUpperCase():"";
			}
			cmd_chs = tempcmd.toCharArray();
			item_chs = tempitemcmd.toCharArray();
			
			int cmd_size = cmd_chs.length;
			int item_size = item_chs.length;

			int size = 0;
			
			
			

			// size is how many leading characters to compare. Example: query "AB*" (3 chars)
			// against item "A?CD" (4 chars) gives size 2, because the query's prefix must fit
			// inside the item.
			if (tempcmd.endsWith("*")) {
				if(tempitemcmd.endsWith("*")){
					// When both end in '*', only the shorter prefix is compared, e.g. "AB*" and
					// "ABCD*" compare just "AB".
					size = Math.min(cmd_size,item_size)-1;
				}else{
					if (cmd_size - 1 > item_size) {
						continue;
					} else {
						size = cmd_size - 1;
					}
				}
			} else if (tempitemcmd.endsWith("*")) {
				if (item_size - 1 > cmd_size) {
					continue;
				} else {
					size = item_size - 1;
				}
			} else {
				if (item_size != cmd_size) {
					continue;
				} else {
					size = item_size;
				}
			}

			boolean isConflict = true;
			for (int i = 0; i < size; i++) {
				// A '?' on either side matches any character. In the example above, "AB" against
				// "A?" still conflicts.
				if ((item_chs[i] != '?')&&(cmd_chs[i] != '?')&&(item_chs[i] != cmd_chs[i])) {
					isConflict = false;
					break;
				}
			}
			if (isConflict) {
				// Finds the first listed item the new one outranks; previous() steps back so add
				// places the new item before that one, keeping the list highest priority first.
				ListIterator<ChannelStampItemImpl> it = tmplist.listIterator();
				boolean insert = false;
				while (it.hasNext()) {

					ChannelStampItemImpl conflictitem = (ChannelStampItemImpl) it.next();
					if (comparePrio(conflictitem, item) < 0) {
						//newitem is wightable
						it.previous();
						it.add(item);
						insert = true;
						break;
					}
				}
				if (!insert) {
					it.add(item);
				}
			}
		}
		return tmplist.toArray( new ChannelStampItemImpl[0]);
	}

	
	/**
	 * Returns a positive number when stamp1 ranks above stamp2 and a negative one when it ranks
	 * below. It decides at the first difference among these rules: exact province, toicp length
	 * without '*', exact toicp over wildcard, literal cmd characters, '?' count (more ranks
	 * higher), '?' position, cmd without '*' over with, then case-sensitive over ignoreCase.
	 * Non-channel items always tie at 0.
	 */
	public int comparePrio(StampItem stamp1, StampItem stamp2){
		if(stamp1 instanceof ChannelStampItemImpl&&stamp2 instanceof ChannelStampItemImpl){
			ChannelStampItemImpl pstamp1 = (ChannelStampItemImpl)stamp1;
			ChannelStampItemImpl pstamp2 = (ChannelStampItemImpl)stamp2;
			
			if(pstamp1.isProvExact()){
				if(!pstamp2.isProvExact()){
					return 1;
				}
			}else{
				if(pstamp2.isProvExact()){
					return -1;
				}
			}
			
			// A trailing '*' is not counted, so "1065*" and "1065" both have length 4. They are
			// then separated by the wildcard check that follows.
			int l1 = pstamp1.getToicp().length();
			int l2 = pstamp2.getToicp().length();
			
			if(pstamp1.getToicp().endsWith("*")){
				l1--;
			}
			if(pstamp2.getToicp().endsWith("*")){
				l2--;
			}
			if (l1 > l2) {
				return 1;
			} else if (l1 < l2) {
				return -1;
			} 
			if(!pstamp1.getToicp().endsWith("*")&&pstamp2.getToicp().endsWith("*")){
				return 1;
			}else if(pstamp1.getToicp().endsWith("*")&&!pstamp2.getToicp().endsWith("*")){
				return -1;
			}
			
			
			
			
			
			int c1 = 0;
			int c2 = 0;
			int b1 = 0;
			int b2 = 0;
			// Counts literal characters (neither '?' nor '*') into c1 and c2, and '?' characters
			// into b1 and b2; a '*' counts in neither.
			char[] bs1 = pstamp1.getCmd().toCharArray();
			for (int i = 0; i < bs1.length; i++) {
				if (bs1[i] != '?'&&bs1[i] != '*') {
					c1++;
				}
				if(bs1[i] == '?'){
					b1++;
				}
			}
			char[] bs2 = pstamp2.getCmd().toCharArray();
			for (int i = 0; i < bs2.length; i++) {
				if (bs2[i] != '?'&&bs2[i] != '*') {
					c2++;
				}
				if(bs2[i] == '?'){
					b2++;
				}
			}
			if (c1 > c2) {
				return 1;
			} else if (c1 < c2) {
				return -1;
			}
			
			if(b1>b2){
				return 1;
			}
			
			if(b1<b2){
				return -1;
			}
			
			
			//逐位比较 '?' 出现的位置，越靠前优先级越低
			int l = Math.min(bs1.length, bs2.length);
			// Example: "A?B" against "?AB" ties on counts (2 literals, 1 '?'), but at index 0 only
			// stamp2 has '?', so stamp1 wins with 1.
			for(int i=0;i<l;i++){
				if(bs1[i] == '?'&&bs2[i] != '?'){
					return -1;
				}else if(bs1[i] != '?'&&bs2[i] == '?'){
					return 1;
				}
			}
			
			if(!pstamp1.getCmd().endsWith("*")&&pstamp2.getCmd().endsWith("*")){
				return 1;
			}else if(pstamp1.getCmd().endsWith("*")&&!pstamp2.getCmd().endsWith("*")){
				return -1;
			}
			
			
			// 具备优先级
			if (!pstamp1.isIgnoreCase()) {
				if(pstamp2.isIgnoreCase()) return 1;
				else return 0;
			} else {
				if(!pstamp2.isIgnoreCase()) return -1;
				else return 0;
			}
		}
		
		return 0;
	}
	
	/**
	 * Serialises into memory first and stops if nothing was produced, so in watchdog mode the file
	 * is never renamed or rewritten.
	 */
	public void save() {
	
		if(this.configFile==null){
			if(this.logger.isDebugEnabled()){
				logger.debug("config file is null,cant save");
			}
			return;
		}
		try{
			
			File f = new File(configFile);
			
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMddHH");
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			saveTo(bout);
			if(bout.size() == 0){
				return;
			}
			// The old file is renamed with a suffix of the current date to the hour before the new
			// bytes are written.
			f.renameTo(new File(configFile+".bak"+formatter.format(new Date())));
			FileOutputStream out = new FileOutputStream(configFile);
			try{
				out.write(bout.toByteArray());
			}finally{
				out.close();
			}
				
		}catch(Exception e){
			if(this.logger.isDebugEnabled()){
				logger.debug("saveTo "+configFile +" error! "+e.getMessage());
			}
			e.printStackTrace();
		}
	}
	
	/**
	 * Reload errors are only logged and printed; the previous map stays in effect when loadFrom
	 * fails before its final swap.
	 */
	public void load(){
		if(this.configFile==null){
			if(logger.isDebugEnabled()){
				logger.debug("config file is null,cant load");
			}
			return;
		}
		try{
			
			FileInputStream in = new FileInputStream(configFile);
			try{
				loadFrom(in);
			}finally{
				in.close();
			}
			
		}catch(Exception e){
			if(logger.isDebugEnabled()){
				logger.debug("loadfrom "+configFile+" error! "+e.getMessage());
			}
			e.printStackTrace();
		}
	}
	/**
	 * Searches every spid and, unlike the two-argument overload, returns null rather than an empty
	 * array when nothing matches.
	 */
	public ChannelStampItemImpl[] getStampByStampid(String stampid) {
		if(stampid == null){
			return null;
		}
		ArrayList<ChannelStampItemImpl> res = new ArrayList<ChannelStampItemImpl>();
		for(ArrayList<ChannelStampItemImpl> al : stampMap.values()){
			for(ChannelStampItemImpl psi : al){
				if (stampid.equals(psi.getStampId())) {
					res.add(psi);
				}
			}
		}
		if(res.size() == 0)return null;
		return res.toArray(new ChannelStampItemImpl[0]);
	}
	/**
	 * Called by the watchdog adapter for the file registered in init; it reloads only while
	 * watchdog mode is on.
	 */
	public void fileChanged(File file) {
		if(logger.isDebugEnabled()){
			logger.debug("file changged "+configFile+" ,load");
		}
		if(this.watchdogModel) load();
	}
	
	
	/**
	 * Compares two sample stamps with the same toicp "12". If the province rule ties, both have 2
	 * literal cmd characters and "AA?*" has one '?' against two for "?BD?", so this prints -1.
	 */
	public static void main(String[] args){
		
		ChannelStampManagerImpl cm = new ChannelStampManagerImpl();
		ChannelStampItemImpl s1 = null;
		try {
			s1 = new ChannelStampItemImpl("a","","cmcc-2000","","AA?*","12");
		} catch (IllegalArguException e) {
			e.printStackTrace();
		}
		ChannelStampItemImpl s2 = null;
		try {
			s2 = new ChannelStampItemImpl("a","","cmcc-2000","","?BD?","12");
		} catch (IllegalArguException e) {
			e.printStackTrace();
		}
		
		System.out.println(cm.comparePrio(s1, s2));
		
		
	}
}
