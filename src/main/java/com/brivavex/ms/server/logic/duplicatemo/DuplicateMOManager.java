/*
 * Flags incoming MO messages when the same mobile sends the same content too often in a day. Rules
 * read from the configuration file select messages by SP id, channel prefix, province and city,
 * and each rule carries a limit. doFilter asks MOStoreManager for the running count of that mobile
 * and content. Past the limit it marks the message status-only and, on the first overflow, sends
 * one free tip MT back to the sender. Rules can be added, removed and written back with save,
 * which first renames the old file to a timestamped backup.
 */
package com.brivavex.ms.server.logic.duplicatemo;

import com.brivavex.ms.authorize.MobileRegionManager;
import com.brivavex.ms.client.mt.MTGateway;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.message.sms.mt.MTTextMessage;
import com.brivavex.ms.server.logic.product.FeeCategory;
import com.brivavex.ms.server.mo.core.MOFilter;
import com.brivavex.tools.configuration.Configuration;
import com.brivavex.tools.configuration.DefaultConfiguration;
import com.brivavex.tools.configuration.DefaultConfigurationBuilder;
import com.brivavex.tools.configuration.DefaultConfigurationSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

public class DuplicateMOManager implements MOFilter{
	/**
	 * loadFrom replaces this list as a whole, while addRule and delRule change it in place.
	 */
	protected ArrayList<DuplicateRule> ruleList = new ArrayList<DuplicateRule>();
	protected Logger logger;
	protected String configFile;
	protected MOStoreManager storeMananger;
	protected MTGateway mtgw;
	private static DuplicateMOManager m_self = null;
	/**
	 * Product name set on the tip MTs that doFilter sends.
	 */
	private static final String tipProduct = "duplicatemo";
	
	public void setMTGateway(MTGateway mtgw){
		this.mtgw = mtgw;
	}
	
	public static DuplicateMOManager getInstance(){
		return m_self;
	}
	public DuplicateMOManager(){
		logger = Logger.getLogger(DuplicateMOManager.class);
	}
	
	public void setConfigFile(String f){
		this.configFile = f;
	}
	
	public void setMOStoreManager(MOStoreManager m){
		this.storeMananger = m;
	}
	
	/**
	 * Without a config file the rule list stays empty, so no message matches, but the instance is
	 * still published for getInstance.
	 */
	public void init(){
		if(configFile == null){
			if(logger.isInfoEnabled()){
				logger.info("init failure! configFile is null!");
			}
		}
		if(configFile != null){
			try{
				loadFrom(configFile);
			}catch(Exception e){
				if(logger.isInfoEnabled()){
					logger.info("load from configFile failure");
				}
			}
		}
		if(logger.isInfoEnabled()){
			logger.info("load from configFile success");
		}
		m_self = this;
	}
	
	/**
	 * Returns false without adding when the list already contains an equal rule; the user name is
	 * used only for logging.
	 */
	public boolean addRule(DuplicateRule rule,String user){
		if(ruleList.contains(rule)) return false;
		ruleList.add(rule);
		if(logger.isInfoEnabled()){
			logger.info("[add-rule] [user:"+user+"] "+rule);
		}
		return true;
	}
	
	/**
	 * Removes the first rule with the given id and returns at once, so the loop never continues
	 * over the list it just changed.
	 */
	public boolean delRule(String id,String user){
		for(DuplicateRule dr: ruleList){
			if(dr.id.equals(id)){
				ruleList.remove(dr);
				if(logger.isInfoEnabled()){
					logger.info("[del-rule] [user:"+user+"] "+dr);
				}
				return true;
			}
		}
		return false;
	}
	
	public DuplicateRule getRule(String id){
		for(DuplicateRule dr: ruleList){
			if(dr.id.equals(id)){
				return dr;
			}
		}
		return null;
	}
	
	/**
	 * Returns a new array, so resizing it does not affect the rule list, though the rule objects
	 * are shared.
	 */
	public DuplicateRule[] getRules(){
		return ruleList.toArray(new DuplicateRule[0]);
	}
	
	/**
	 * Parses every rule into a fresh list and swaps it in only after all rules are read. A parse
	 * error is logged, keeps the previous rules and is not rethrown. Missing attributes become
	 * empty strings, and maxcount defaults to 100.
	 */
	public void loadFrom(String input) throws Exception {
		
		long startTime = System.currentTimeMillis();
		
		DefaultConfigurationBuilder builder = new DefaultConfigurationBuilder();
		ArrayList<DuplicateRule> tmpList = new ArrayList<DuplicateRule>();
		try {
			Configuration root = builder.build(input);
			
			Configuration[] ruleConfs = root.getChildren("rule");
			if (ruleConfs != null){
				for (int i = 0; i < ruleConfs.length; i++) {
					
					DuplicateRule r = new DuplicateRule();
					
					String id = ruleConfs[i].getAttribute("id", "");
					r.id = id;
					
					String channel = ruleConfs[i].getAttribute("channel", "");
					r.channel = channel;
					
					String mtContent = ruleConfs[i].getAttribute("mtcontent", "");
					r.mtContent = mtContent;
					
					int maxCount = ruleConfs[i].getAttributeAsInteger("maxcount", 100);
					r.maxCount = maxCount;
					
					String desc = ruleConfs[i].getAttribute("desc", "");
					r.desc = desc;
					
					String prov = ruleConfs[i].getAttribute("prov", "");
					r.prov = prov;
					
					String city = ruleConfs[i].getAttribute("city", "");
					r.city = city;
					
					String spid = ruleConfs[i].getAttribute("spid", "");
					r.spid = spid;
					
					tmpList.add(r);
				}
			}
			
			this.ruleList = tmpList;
			
			if (logger.isInfoEnabled()) {
				logger
				.info("[" + this.configFile + "-load] [ok] [size:"
						+ ruleList.size() + "] [" + (System.currentTimeMillis() - startTime)
						+ "ms]");
			}
		} catch (Exception e) {
			logger.info("[" + this.configFile + "-load] [error]", e);
			return;
		}
	}
	
	/**
	 * Writes each rule as a rule child of a rules root, using the same attribute names loadFrom
	 * reads, so a saved file loads back to the same rules; a serializer failure is only logged.
	 */
	public void saveTo(OutputStream filename) throws IOException{
		
		long startTime = System.currentTimeMillis();

		DefaultConfigurationSerializer serializer = new DefaultConfigurationSerializer();
		DefaultConfiguration confs = new DefaultConfiguration("rules","-");
		for (DuplicateRule dr : ruleList) {
			DefaultConfiguration conf = new DefaultConfiguration("rule", "-");
			conf.setAttribute("channel", dr.channel);
			conf.setAttribute("mtcontent", dr.mtContent);
			conf.setAttribute("maxcount", dr.maxCount+"");
			conf.setAttribute("desc", dr.desc);
			conf.setAttribute("id", dr.id);
			conf.setAttribute("prov", dr.prov);
			conf.setAttribute("city", dr.city);
			conf.setAttribute("spid", dr.spid);
			confs.addChild(conf);
		}
	
		try {
			serializer.serialize(filename, confs);
		} catch (Exception e) {
			logger.error("[save-to] [file:" + this.configFile + "] [error]", e);
		}

		if (logger.isInfoEnabled()) {
			logger.info("[save-to] [file:" + this.configFile + "] [cost:"
					+ (System.currentTimeMillis() - startTime) + "ms]");
		}
	}
	
	/**
	 * The rules are serialized into memory before the config file is opened for writing; the
	 * previous file is first renamed with a yyyyMMddHH suffix as a backup.
	 */
	public void save() {
		if (configFile == null) {
			logger.error("[config-file-is-null]");
			return;
		}
		try {
			File f = new File(configFile);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHH");
			f.renameTo(new File(configFile + ".bak" + formatter.format(new Date())));
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			this.saveTo(bout);
			FileOutputStream out = new FileOutputStream(this.configFile);
			out.write(bout.toByteArray());
			out.close();
		} catch (Exception e) {
			logger.error("[save] [error]", e);
		}
	}
	
	/**
	 * Calls with beforeStamp true pass through untouched, and only the later call counts. The
	 * message is always returned, so an over-limit message is only marked.
	 */
	public MOMessage doFilter(MOMessage message, boolean beforeStamp) {
		if(beforeStamp) return message;
		DuplicateRule matchRule = getMatchRule(message);
		if(matchRule == null) return message;
		// getCount increments as it reads, so each matching message is counted exactly once here.
		int count = storeMananger.getCount(message.getFromMobile().getUserMobile(),message.getContentAsString());
		if(count > matchRule.maxCount){
			if(logger.isDebugEnabled()){
				logger.debug("[do-del] [count:"+count+"] [channel:"
						+matchRule.channel+"] [max:"+matchRule.maxCount+"] "+message);
			}
			message.setProperty("STATUS_ONLY","true");
			// count equals maxCount+1 only on the first overflow: with maxCount 100, the 101st
			// message of the day triggers the tip and later ones are only marked. The tip goes to
			// the sender as both receiving and paying mobile, with the FREE fee category.
			if(count == matchRule.maxCount+1 && matchRule.mtContent != null && matchRule.mtContent.trim().length()>0 ){
				if(mtgw != null){
					MTTextMessage mt = new MTTextMessage(message.getSpId(),message.getToicp(),
							tipProduct,FeeCategory.FREE.toString(),message.getChannel(),
							message.getFromMobile(),message.getFromMobile(),
							matchRule.mtContent.trim());
					try {
						mtgw.sendDirectly(mt);
						if(logger.isDebugEnabled()){
							logger.debug("[do-send] [succ] "+mt);
						}
					} catch (Exception e) {
						logger.error("[do-send] [error] "+mt,e);
					}
				}else{
					logger.warn("[do-send] [fail] [no-mtgw] "+message);
				}
			}
		}else{
			if(logger.isDebugEnabled()){
				logger.debug("[match] [count:"+count+"] [channel:"
						+matchRule.channel+"] [max:"+matchRule.maxCount+"] "+message);
			}
		}
		return message;
	}
	
	/**
	 * A blank rule field imposes no condition. The SP id must match exactly, and the channel needs
	 * only to start with the rule's channel. The province is compared after converting the
	 * region's province name to its English form, while the city is compared as stored. An unknown
	 * number, or a missing manager, yields "unknown" for both. Among all matching rules the one
	 * with the smallest maxCount wins, and a tie keeps the earlier rule: if rules limited to 50
	 * and 20 both match, 20 applies.
	 */
	private DuplicateRule getMatchRule(MOMessage message){
		DuplicateRule ret = null; 
		for(DuplicateRule dr: ruleList){
			if(dr.spid != null && dr.spid.trim().length()>0){
				if(!message.getSpId().equals(dr.spid)) continue;
			}
			if(dr.channel!=null && dr.channel.trim().length()>0){
				if(!message.getChannel().startsWith(dr.channel)){
					continue;
				}
			}
			if((dr.prov!=null && dr.prov.trim().length()>0)
					|| (dr.city!= null && dr.city.trim().length() > 0)){
				MobileRegionManager mrm = MobileRegionManager.getInstance();
				String prov = "unknown";
				String city = "unknown";
				if(mrm != null) {
					MobileRegionManager.RegionItem r = mrm.findRegion(message.getFromMobile().getUserMobile());
					if(r != null){
						prov = MobileRegionManager.ConvertProvChnNameToEnName(r.getProvince());
						city = r.getCity();
					}				
				}
				if( (dr.prov!=null && dr.prov.trim().length()>0 && !dr.prov.equals(prov) )
						|| ( dr.city!= null && dr.city.trim().length() > 0  && !dr.city.equals(city)) ){
					continue;
				}
			}
			if(ret == null) {
				ret = dr;
			}else{
				if(ret.maxCount > dr.maxCount){
					ret = dr;
				}
			}
		}
		return ret;
	}

	public String getName() {
		return "duplicateMOFilter";
	}
}
