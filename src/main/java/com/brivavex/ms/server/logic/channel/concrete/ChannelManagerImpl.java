/*
 * Loads the category, group and item tree from a configuration file into memory, answers lookups
 * by the combined id category_group_channel, and can write the tree back. Call setConfigFile and
 * setWatchdogModel before init, which loads the file, registers for change events in watchdog
 * mode, and publishes the instance for getInstance. In watchdog mode file changes trigger a reload
 * and saving is refused. Reloads build a new map and swap it in whole.
 */
package com.brivavex.ms.server.logic.channel.concrete;

import com.brivavex.ms.server.logic.channel.ChannelCategory;
import com.brivavex.ms.server.logic.channel.ChannelGroup;
import com.brivavex.ms.server.logic.channel.ChannelItem;
import com.brivavex.ms.server.logic.channel.ChannelManager;
import com.brivavex.tools.configuration.Configuration;
import com.brivavex.tools.configuration.DefaultConfiguration;
import com.brivavex.tools.configuration.DefaultConfigurationBuilder;
import com.brivavex.tools.configuration.DefaultConfigurationSerializer;
import com.brivavex.tools.text.StringUtil;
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
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ChannelManagerImpl implements ChannelManager,ConfigFileChangedListener {

	/**
	 * Keyed by upper-cased category id; loadFrom replaces the whole map rather than editing it.
	 */
	private Map<String,ChannelCategory> channelCates = Collections.synchronizedMap(new HashMap<String,ChannelCategory>());
	private String configFile;
	
	/**
	 * Set at the end of init; getInstance returns null until then.
	 */
	private static ChannelManagerImpl m_self = null;
	/**
	 * True by default: reload on file change and block saving. Set false to allow save.
	 */
	private boolean watchdogModel = true;
	private static String splitStr = "_";
	
	protected static Logger logger = Logger.getLogger("server.logic.channel");
	
	public void setConfigFile(String c) {
		configFile = c;
	}
	
	public void setWatchdogModel(boolean b){
		watchdogModel = b;
	}
	
	/**
	 * Load errors, including a missing file, are logged at debug level and swallowed, so init
	 * still finishes with an empty map and still registers the watchdog listener.
	 */
	public void init() {
		long time = System.currentTimeMillis();
		if(configFile != null) {
			try {
				
				FileInputStream in = new FileInputStream(configFile);
				try {
					if(in != null) {
						loadFrom(in);
					}
				}
				finally {
					in.close();
				}
			}
			catch(Exception e) {
				logger.debug(e);
			}
		
			if(watchdogModel) {
				ConfigFileChangedAdapter watchdogAdapter = ConfigFileChangedAdapter.getInstance();
				watchdogAdapter.addListener(new File(configFile), this);
			}
		}
		
		m_self = this;
		time = System.currentTimeMillis() - time;
		System.out.println(this.getClass().getName() + " Init cost:" + time + "ms");
	}
	
	/**
	 * Returns null for null, for the unknown marker, or when '_' does not give exactly three
	 * parts. Example: A_B_C gives [A, B, C]; A_B, A_B_C_D and A_B_ give null, the last because
	 * String.split drops trailing empty strings.
	 */
	public static String[] parseChannelStr(String channelStr) {
		if(channelStr == null || channelStr.equals("UNKNOWN_UNKNOWN_UNKNOWN")) {
			return null;
		}
		String[] parts = channelStr.split(splitStr);
		if(parts.length != 3) {
			return null;
		}
		return parts;
	}
	
	/**
	 * A null id counts as unknown; the marker comparison is case-sensitive.
	 */
	public static boolean isUnknownChannel(String channelStr) {
		if(channelStr == null) {
			return true;
		}
		return channelStr.equals("UNKNOWN_UNKNOWN_UNKNOWN");
	}
	
	public static ChannelManagerImpl getInstance() {
		return m_self;
	}
	
	public ChannelCategory[] getChannelCategories() {
		return (channelCates.values()).toArray(new ChannelCategory[0]);
	}

	public ChannelCategory getChannelCategory(String cateId) {
		return (ChannelCategory)channelCates.get(cateId.toUpperCase());
	}
	
	/**
	 * Returns the existing category when the id is already present, so it never replaces one.
	 */
	public ChannelCategory addChannelCategory(String cateId,String desc) {
		String id = cateId.toUpperCase().trim();
		ChannelCategory cc = getChannelCategory(id);
		if(cc != null) {
			return cc;
		}
		cc = new ChannelCategoryImpl(id,desc);
		channelCates.put(id, cc);
		return cc;
	}

	public boolean removechannelCategory(String cateId) {
		String id = cateId.toUpperCase().trim();
		if(channelCates.get(id) == null) {
			return false;
		}
		channelCates.remove(id);
		return true;
	}

	public String[] getChannelCategoryIds() {
		ArrayList<String> al = new ArrayList<String>();
		for(ChannelCategory cc:channelCates.values()) {
			al.add(cc.getChannelCategoryId());
		}
		return al.toArray(new String[0]);
	}

	/**
	 * Null ids give null instead of an exception; the category id is also trimmed, the group id
	 * only upper-cased.
	 */
	public ChannelGroup getChannelGroup(String cateid, String groupid) {
		if(cateid == null || groupid == null) {
			return null;
		}
		ChannelCategory cc = getChannelCategory(cateid.toUpperCase().trim());
		return cc==null?null:cc.getChannelGroup(groupid.toUpperCase());
	}

	/**
	 * The parts only locate the category and group; the group is then searched with the whole id,
	 * since items are keyed by it. Example: sp_g1_x looks in category SP, group G1, for key
	 * SP_G1_X.
	 */
	public ChannelItem getChannelItem(String itemid) {
		if(itemid == null) {
			return null;
		}
		String[] parts = itemid.split(splitStr);
		if(parts.length != 3) {
			return null;
		}
		ChannelGroup cg = getChannelGroup(parts[0],parts[1]);
		return cg == null?null:cg.getChannelItem(itemid);
	}

	
	/**
	 * True only for an existing item whose status equals STATUS_USING; unknown ids and null
	 * statuses give false.
	 */
	public boolean isValid(String channelid) {
		ChannelItem ci = getChannelItem(channelid);
		if(ci != null && ci.getStatus() != null && ci.getStatus().equals(ChannelItem.STATUS_USING)) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Builds categories into a temporary map and swaps it in at the end, so an exception in one
	 * category drops only that category, and an error from the builder leaves the current tree
	 * untouched.
	 */
	public void loadFrom(InputStream input) throws Exception{
		long startTime = System.currentTimeMillis();
		DefaultConfigurationBuilder builder = new DefaultConfigurationBuilder();
		Configuration root = builder.build(input);
		HashMap<String,ChannelCategory> tmp_channels = new HashMap<String,ChannelCategory>();
		Configuration[] cateConfs = root.getChildren("channelcategory");
		// With no channelcategory children the method returns before the swap, keeping the current
		// tree.
		if (cateConfs == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("locad from " + configFile + ",no category exists");
			}
			return;
		}
		for (int i = 0; i < cateConfs.length; i++) {
			String cateid = null;
			try {
				cateid = cateConfs[i].getAttribute("id","").trim();
				String catedesc = cateConfs[i].getAttribute("desc","");
				ChannelCategoryImpl cc = new ChannelCategoryImpl(cateid,catedesc);
				Configuration[] groupConfs = cateConfs[i].getChildren("channelgroup");
				for(int j = 0;j < groupConfs.length;j++) {
					String groupid = groupConfs[j].getAttribute("id","").trim();
					String groupdesc = groupConfs[j].getAttribute("desc","");
					// A repeated group id replaces the earlier group, while a repeated item id
					// keeps the first item.
					ChannelGroupImpl cg = (ChannelGroupImpl)cc.addChannelGroupNoCheck(groupid,groupdesc);
					Configuration[] itemConfs = groupConfs[j].getChildren("channel");
					for(int k = 0;k < itemConfs.length;k++) {
						String itemid = itemConfs[k].getAttribute("id","").trim();
						String desc = itemConfs[k].getAttribute("desc","");
						String fenchengtype = itemConfs[k].getAttribute("fencheng-type","");
						String fengchengrate = itemConfs[k].getAttribute("fencheng-rate","0");
						// Status has no default here; if it comes back null, ChannelItemImpl
						// stores STATUS_APPLYING.
						String status = itemConfs[k].getAttribute("status");
						boolean hide = itemConfs[k].getAttributeAsBoolean("hide");
						// Only the third part is used; category and group come from the enclosing
						// elements, so the first two parts are ignored. Ids not splitting into
						// exactly three parts are skipped.
						String[] parts = itemid.split(splitStr);
						if(parts.length == 3) {
							cg.addChannelItemNoCheck(parts[2],desc,fenchengtype,StringUtil.parseInt(fengchengrate,0),status,hide);
						}
					}
				}
				// A category id repeated in the file replaces the earlier one under the same
				// upper-cased key.
				tmp_channels.put(cateid.toUpperCase(), cc);
			}
			catch (Exception e) {
				if (logger.isDebugEnabled()) {
					logger.debug("readFromConfigure [error] [cateid:"+ cateid + "]");
				}
			}
		}
		channelCates = Collections.synchronizedMap(tmp_channels);
		if (logger.isDebugEnabled()) {
			logger.debug("["+configFile+"]  [loadFinish] ["+(System.currentTimeMillis()-startTime)+"ms]");
		}
	}

	
	/**
	 * Writes the element and attribute names loadFrom reads, with each item's full id.
	 * Serialization errors are logged and printed, not thrown.
	 */
	public void saveTo(OutputStream filename) throws IOException {
		if(watchdogModel) {
			if(logger.isDebugEnabled()) {
				logger.debug("watchdog model cant save configure");
			}
			return;
		}
		long startTime = System.currentTimeMillis();
		DefaultConfigurationSerializer serializer = new DefaultConfigurationSerializer();
		DefaultConfiguration conf = new DefaultConfiguration("channels-list","-");
		for(ChannelCategory cc:channelCates.values()) {
			DefaultConfiguration cateConf = new DefaultConfiguration("channelcategory","-");
			conf.addChild(cateConf);
			cateConf.setAttribute("id", cc.getChannelCategoryId());
			cateConf.setAttribute("desc", cc.getDesc());
			for(ChannelGroup cg:cc.getChannelGroups()) {
				DefaultConfiguration groupConf = new DefaultConfiguration("channelgroup","-");
				cateConf.addChild(groupConf);
				groupConf.setAttribute("id", cg.getChannelGroupId());
				groupConf.setAttribute("desc", cg.getDesc());
				for(ChannelItem ci:cg.getChannelItems()) {
					DefaultConfiguration itemConf = new DefaultConfiguration("channel","-");
					groupConf.addChild(itemConf);
					itemConf.setAttribute("id", ci.getChannelId());
					itemConf.setAttribute("desc", ci.getDesc());
					itemConf.setAttribute("fencheng-type", ci.getFenchengType());
					itemConf.setAttribute("fencheng-rate",Integer.toString(ci.getFenchengRate()));
					itemConf.setAttribute("status", ci.getStatus());
					itemConf.setAttribute("hide", ci.isHide()?"true":"false");
				}
			}
		}
		try {
			serializer.serialize(filename,conf);
		}
		catch(Exception e) {
			if(logger.isDebugEnabled()) {
				logger.debug(e.getMessage());
			}
			e.printStackTrace();
		}
		if(logger.isDebugEnabled()) {
			logger.debug("channel.xml saved [finish] [" + (System.currentTimeMillis() - startTime) +"ms]");
		}
	}
	/**
	 * Renames the current file to a backup named with .bak and the hour in yyyyMMddHH form, then
	 * writes the tree serialized in memory, so the file is opened only after saveTo returns.
	 * Errors are logged, not thrown.
	 */
	public void save() {
		if(configFile == null) {
			logger.error("[save] [error] [config-file-is-null]");
			return;
		}
		if(watchdogModel) {
			if(logger.isDebugEnabled()) {
				logger.debug("watchdog model cant save configure");
			}
			return;
		}
		try {
			File f = new File(configFile);
			SimpleDateFormat formatter= new SimpleDateFormat("yyyyMMddHH");
			f.renameTo(new File(configFile +".bak" + formatter.format(new Date())));
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			saveTo(bout);
			FileOutputStream out = new FileOutputStream(configFile);
			out.write(bout.toByteArray());
			out.close();
			bout.close();
		}
		catch(Exception e) {
			logger.error("[save] [config:"+configFile+"] [error]",e);
		}
	}
	/**
	 * Reads the configured file through loadFrom; on any error the current tree stays as it was.
	 */
	public void load() {
		if(configFile == null) {
			if(logger.isDebugEnabled()) {
				logger.debug("config file is null,cant load");
			}
			return;
		}
		try {
			
			FileInputStream in = new FileInputStream(configFile);
			try {
				loadFrom(in);
			}
			finally {
				in.close();
			}
		}
		catch(Exception e) {
			if(logger.isDebugEnabled()) {
				logger.debug("loadfrom [" + configFile + "] error! ",e);
			}
			e.printStackTrace();
		}
	}
	
	/**
	 * Ignores the file argument and reloads configFile, only in watchdog mode.
	 */
	public void fileChanged(File file) {
		if(logger.isDebugEnabled()) {
			logger.debug("fileChangged ["+configFile+"] load");
		}
		if(watchdogModel) {
			load();
		}
	}
}
