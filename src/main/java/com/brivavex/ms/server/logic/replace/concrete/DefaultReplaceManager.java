/*
 * DefaultReplaceManager keeps the replacement settings in memory: per-spid monthly replacement
 * caps, three province lists, help fee codes, special products and special replace items. The
 * setters (setDir, setConfigFile, setSpecialReplaceFile) must be called before init, which uses
 * their values. init registers the special replace file with the file watcher and loads it,
 * deletes date directories older than 30 days, then reads the caps, provinces and help codes
 * through loadFrom. save and saveTo write the same structure back in the layout that loadFrom
 * reads. Daily item files live at dir/yyyy-MM-dd/spid_node_ri.txt and are parsed by
 * getReplaceItemsFromFile.
 */
package com.brivavex.ms.server.logic.replace.concrete;

import com.brivavex.ms.server.logic.replace.ReplaceItem;
import com.brivavex.ms.server.logic.replace.ReplaceManager;
import com.brivavex.tools.configuration.Configuration;
import com.brivavex.tools.configuration.DefaultConfiguration;
import com.brivavex.tools.configuration.DefaultConfigurationBuilder;
import com.brivavex.tools.configuration.DefaultConfigurationSerializer;
import com.brivavex.tools.text.DateUtil;
import com.brivavex.tools.text.StringUtil;
import com.brivavex.tools.watchdog.ConfigFileChangedAdapter;
import com.brivavex.tools.watchdog.ConfigFileChangedListener;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * Also registered as the watcher's listener for the special replace file, so a change to that file
 * arrives through fileChanged.
 */
public class DefaultReplaceManager implements ReplaceManager,
		ConfigFileChangedListener {

	protected static Logger logger = Logger
			.getLogger("server.mt.logic.replace");

	/**
	 * Root directory whose subdirectories are named yyyy-MM-dd; used by init for pruning and by
	 * both item-file lookups.
	 */
	protected String dir;

	/**
	 * Filled from comma-separated text by the setters; an empty string gives a list holding one
	 * empty entry, because "".split(",") returns [""].
	 */
	protected List<String> wt_provinces = new ArrayList<String>();

	protected List<String> black_provinces = new ArrayList<String>();

	/**
	 * Maps "spid.node.prov" to a fee code; saveTo splits the key on '.' and writes only keys with
	 * exactly three parts, so a part containing '.' is not saved.
	 */
	protected HashMap<String, String> help_confs = new HashMap<String, String>();
	
	protected String[] specail_products = new String[0];
	
	protected List<String> cross_provinces = new ArrayList<String>();

	protected File specialReplaceFile = null;

	protected String configFile = null;

	/**
	 * Keyed by spid and node concatenated with no separator; reassigned as a whole on reload.
	 */
	protected HashMap<String, ArrayList<ReplaceItem>> specialReplaceMap = new HashMap<String, ArrayList<ReplaceItem>>();

	/**
	 * Shared by all instances; used only by getRandCrossProvince.
	 */
	private static Random rand = new Random();

	// 每个SP_NODE_ID对应的包月用户每个月最多补充的计费条数
	//<内容spid，<节点分发ID,条数>>
	private HashMap<String,HashMap<String,Integer>> replaceCount = new HashMap<String,HashMap<String,Integer>>();

	// 如果没有指定，默认每个用户每个月最多补充20条
	public static final String DEFAULT = "default";

	/**
	 * Used when a spid has neither a node entry nor a DEFAULT entry, and as the DEFAULT seeded by
	 * setReplaceCount(spid,node,count).
	 */
	public static final int defaultReplaceCount = 20;
	
	public void setConfigFile(String f){
		this.configFile = f;
	}

	/**
	 * Serializes into memory first, so the config file is opened for writing only after saveTo has
	 * succeeded; any failure is logged at debug level and swallowed.
	 */
	public void save(){
		if(configFile == null){
			logger.debug("[save] [error] [configfile-is-null]");
			return;
		}
		try{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			saveTo(bout);
			FileOutputStream out = new FileOutputStream(configFile);
			try{
				out.write(bout.toByteArray());
			}finally{
				out.close();
			}
			bout.close();
		}catch(Exception e){
			if(logger.isDebugEnabled()){
				logger.debug("[save] [error] ",e);
			}
		}
	}

	public HashMap<String,String> getHelpFeeCode(){
		return help_confs;
	}
	
	public void addHelpCode(String spid,String node,String prov,String code){
		help_confs.put(spid + "." + node + "." + prov, code);
	}
	
	public void removeHelpCode(String spid,String node,String prov){
		help_confs.remove(spid + "." + node + "." + prov);
	}
	
	/**
	 * Returns a snapshot array, so later map changes do not affect it.
	 */
	public String[] getReplaceCountSpid(){
		return replaceCount.keySet().toArray(new String[0]);
	}

	/**
	 * Returns the live inner map, or null for an unknown spid.
	 */
	public Map<String,Integer> getReplaceCountMap(String spid){
		return replaceCount.get(spid);
	}

	/**
	 * Sets only the spid-wide DEFAULT cap; node entries already present keep precedence in
	 * getNumOfMaxReplacement.
	 */
	public void setReplaceCount(String spid,int count){
		HashMap<String,Integer> m = replaceCount.get(spid);
		if(m == null){
			m = new HashMap<String,Integer>();
			replaceCount.put(spid,m);
		}
		m.put(DEFAULT,count);
	}

	public void setReplaceCount(String spid,String node,int count){
		HashMap<String,Integer> m = replaceCount.get(spid);
		if(m == null){
			m = new HashMap<String,Integer>();
			// Seeding DEFAULT gives other nodes of a new spid a cap too:
			// setReplaceCount("a","n1",5) on an empty map yields {default=20, n1=5}.
			m.put(DEFAULT,defaultReplaceCount);
			replaceCount.put(spid,m);
		}
		m.put(node,count);
	}

	/**
	 * Writes a "configs" root holding one "spid" child per spid with "node" children (id, count),
	 * one "black-provs" element with comma-joined "all", "push" and "cross" attributes, and one
	 * "help" element per fee code.
	 */
	public void saveTo(OutputStream output) throws Exception {
		long startTime = System.currentTimeMillis();

		DefaultConfigurationSerializer serializer = new DefaultConfigurationSerializer();
		DefaultConfiguration root = new DefaultConfiguration("configs", "-");

		for(String spid : replaceCount.keySet()){
			Map<String,Integer> m = replaceCount.get(spid);
			DefaultConfiguration cfg = new DefaultConfiguration("spid", "-");
			cfg.setAttribute("id",spid);

			for(String node : m.keySet()){
				DefaultConfiguration ndcfg = new DefaultConfiguration("node", "-");
				ndcfg.setAttribute("id",node);
				ndcfg.setAttribute("count",m.get(node).toString());
				cfg.addChild(ndcfg);
			}

			root.addChild(cfg);
		}

		//对省份名称做处理
		DefaultConfiguration cfg = new DefaultConfiguration("black-provs", "-");

		// 将黑名单省份合并,存储在black-provs结点的"all"属性中,并设置
		String p = "";
		// Joins with commas, e.g. [A, B] becomes "A,B"; an empty list becomes "", which loadFrom
		// reads back as one empty entry.
		for(int i = 0; i < black_provinces.size(); i++){
			if(i > 0){
				p += ",";
			}
			p += black_provinces.get(i);
		}
		cfg.setAttribute("all",p);

		// 将推送截流省份合并,存储在black-provs结点的"push"属性中
		p = "";
		for(int i = 0; i < wt_provinces.size(); i++){
			if(i > 0){
				p += ",";
			}
			p += wt_provinces.get(i);
		}
		cfg.setAttribute("push",p);

		// 将跨省计费的省份合并，存储在black-provs结点的"cross"属性中
		p = "";
		for(int i = 0; i < cross_provinces.size(); i++){
			if(i > 0){
				p += ",";
			}
			p += cross_provinces.get(i);
		} 
		cfg.setAttribute("cross",p);

		root.addChild(cfg);

		// Rebuilds the spid, node and prov attributes by splitting the composite key that
		// addHelpCode created.
		for(String key : help_confs.keySet()){
			String[] ss = StringUtil.split(key,'.');
			if(ss != null && ss.length == 3){
				DefaultConfiguration helpCnf = new DefaultConfiguration("help", "-");
				helpCnf.setAttribute("spid",ss[0]);
				helpCnf.setAttribute("node",ss[1]);
				helpCnf.setAttribute("prov",ss[2]);
				helpCnf.setAttribute("feecode",help_confs.get(key));
				root.addChild(helpCnf);
			}
		}

		serializer.serialize(output, root);

		if (logger.isDebugEnabled()) {
			logger.debug("[save] [success] [cnt:" + replaceCount.size()
					+ "] [cost:" + (System.currentTimeMillis() - startTime)
					+ "ms]");
		}
	}

	/**
	 * Replaces replaceCount and the three province lists; help codes read here are merged into
	 * help_confs without clearing it. A node without a count gets 20; a non-numeric count makes
	 * Integer.parseInt throw, which ends the load and reaches the caller.
	 */
	protected void loadFrom(InputStream input) throws Exception {
		long startTime = System.currentTimeMillis();

		DefaultConfigurationBuilder builder = new DefaultConfigurationBuilder();

		Configuration root = builder.build(input);

		Configuration[] configs = root.getChildren("spid");
		replaceCount.clear();
		for (int i = 0; i < configs.length; i++) {
			HashMap<String,Integer> m = new HashMap<String,Integer>();

			Configuration[] ndconfigs = configs[i].getChildren("node");
			for(int j = 0; j < ndconfigs.length; j++){
				// Each spid's map holds exactly the node ids in the file, including "default" if
				// it was saved.
				m.put(ndconfigs[j].getAttribute("id"),Integer.parseInt(ndconfigs[j].getAttribute("count", "20")));
			}

			replaceCount.put(configs[i].getAttribute("id"),m);
		}

		// 读取黑名单
		Configuration cfg = root.getChild("black-provs");
		String p = null;
		// 设置黑名单
		p = cfg.getAttribute("all", "");
		// The setters clear and refill their lists, so the file's values replace the current ones.
		setBlackProvinces(p);
		
		// 设置截流省份
		p = cfg.getAttribute("push", "");
		setWappushTruncationProvinces(p);
		
		// 设置跨省计费省份
		p = cfg.getAttribute("cross","");
		setCrossProvinces(p);
		
		root.addChild(cfg);

		Configuration[] helpConfs = root.getChildren("help");

		// A help element missing any of its four attributes is skipped rather than stored with an
		// empty part.
		for(int i = 0; i < helpConfs.length ; i++){
			String spid = helpConfs[i].getAttribute("spid","");
			if(spid.equals("")){
				continue;
			}
			String node = helpConfs[i].getAttribute("node","");
			if(node.equals("")){
				continue;
			}
			String prov = helpConfs[i].getAttribute("prov","");
			if(prov.equals("")){
				continue;
			}
			String feecode = helpConfs[i].getAttribute("feecode","");
			if(feecode.equals("")){
				continue;
			}
			help_confs.put(spid + "." + node + "." + prov, feecode);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("[load] [success] [cnt:" + replaceCount.size()
					+ "] [cost:" + (System.currentTimeMillis() - startTime)
					+ "ms]");
		}
	}

	/**
	 * Returns null when no code is stored for this combination.
	 */
	public String getHelpCode(String spid,String node,String prov){
		return help_confs.get(spid + "." + node + "." + prov);
	}
	
	public void setSpecialReplaceFile(String filename) {
		specialReplaceFile = new File(filename);
	}

	/**
	 * Order: watch and load the special file, prune old date directories, then read the config
	 * file. dir must name an existing directory; otherwise new File(null) or a null result from
	 * listFiles throws out of init.
	 */
	public void init() throws Exception {
		// 设置配置文件监视
		if (specialReplaceFile != null) {
			ConfigFileChangedAdapter adapter = ConfigFileChangedAdapter
					.getInstance();
			adapter.addListener(specialReplaceFile, this);
			loadSpecialReplaceFile(specialReplaceFile);
		}

		File f = new File(dir);
		File[] dirs = f.listFiles();
		for (int i = 0; i < dirs.length; i++) {
			if (dirs[i].isDirectory()) {
				String s = dirs[i].getName();
				// Only subdirectory names that parse as yyyy-MM-dd are considered; anything else
				// is skipped.
				Date d = DateUtil.parseDate(s, "yyyy-MM-dd");
				if (d == null)
					continue;

				// 删除30天以前的日期目录
				if (d.getTime() + 30L * 86400L * 1000L < System
						.currentTimeMillis()) {
					String s1 = DateUtil.formatDate(d, "yyyy-MM-dd");
					// A directory is deleted only when its name formats back to exactly the same
					// text, so a name that parses but is written differently is kept.
					if (s.equals(s1)) {
						deleteDir(dirs[i]);
					}
				}
			}
		}
		
		try{
			// Opening a reader first makes a missing config file throw here, and the catch below
			// logs it, before loadFrom runs.
			BufferedReader br = new BufferedReader(new FileReader(configFile));
			if(br == null){
				logger.error("[init] [error] [file:" + configFile + "] [not-exist]");
				return;
			}
			br.close();

			FileInputStream in = new FileInputStream(configFile);
			try{
				loadFrom(in);
			}finally{
				in.close();
			}
		}catch(Exception e){
			logger.error("[init] [error] ", e);
		}

	}

	/**
	 * Deletes only the direct entries and then the directory itself; anything that cannot be
	 * deleted now, such as a non-empty subdirectory, is scheduled with deleteOnExit.
	 */
	private void deleteDir(File dir) {
		File[] file = dir.listFiles();
		for (int i = 0; i < file.length; i++) {
			if (!file[i].delete()) {
				file[i].deleteOnExit();
			}
		}

		if (!dir.delete())
			dir.deleteOnExit();
	}

	/**
	 * Each line needs exactly 10 '@'-separated columns, with columns 8 and 9 as integers;
	 * ReplaceItem gets a trailing 0. Bad lines are logged with their line number and skipped.
	 */
	protected void loadSpecialReplaceFile(File file) {
		ArrayList<ReplaceItem> al = new ArrayList<ReplaceItem>();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			try {
			String s = null;
			int index = 0;
			while ((s = reader.readLine()) != null) {
				index++;
				String[] cols = StringUtil.split(s, '@');
				if (cols.length == 10) {
					try {
						int nns = Integer.parseInt(cols[8]);
						int nnh = Integer.parseInt(cols[9]);
						ReplaceItem ri = new ReplaceItem(cols[0], cols[1],
								cols[2], cols[3], cols[4], cols[5], cols[6],
								cols[7], nns, nnh, 0);

						al.add(ri);

						if(logger.isDebugEnabled()){
							logger.debug("[load_special_item] [success] " + s);
						}
					} catch (Exception e) {
						logger
								.warn("[replace] [read_special_item] ["
										+ file.getAbsolutePath()
										+ "] [int_format_error] [line:" + index
										+ "]");
						continue;
					}
				} else {
					logger.warn("[replace] [read_special_item] ["
							+ file.getAbsolutePath()
							+ "] [colomns_num_not_match] [-] [-] [line:"
							+ index + "]");
				}
			}

			} finally {
				reader.close();
			}
		} catch (IOException e) {
			logger.warn("[replace] [read_special_item] ["
					+ file.getAbsolutePath() + "] [catch_io_exception]", e);
		}

		// The map is swapped only when at least one item parsed, so an empty or unreadable file
		// keeps the previous items. The new map is built completely before a single assignment.
		if (al.size() > 0) {
			HashMap<String, ArrayList<ReplaceItem>> map = new HashMap<String, ArrayList<ReplaceItem>>();

			for (int i = 0; i < al.size(); i++) {
				ReplaceItem ri = al.get(i);
				// Grouped under spid+node, the same key that getSpecialReplaceItems looks up.
				ArrayList<ReplaceItem> riList = map.get(ri.spid + ri.node);
				if (riList == null) {
					riList = new ArrayList<ReplaceItem>();
					map.put(ri.spid + ri.node, riList);
				}
				riList.add(ri);
			}

			specialReplaceMap = map;
		}

	}

	/**
	 * 设置截流省份
	 * @param provinces
	 */
	public void setWappushTruncationProvinces(String provinces) {
		// Clears and refills the list, so each call replaces the list rather than appending to it.
		String[] provs = provinces.split(",");
		wt_provinces.clear();
		for (int i = 0; i < provs.length; i++) {
			wt_provinces.add(provs[i]);
		}
	}

	public void setBlackProvinces(String provinces) {
		String[] provs = provinces.split(",");
		black_provinces.clear();
		for (int i = 0; i < provs.length; i++) {
			black_provinces.add(provs[i]);
		}
	}

	
	/**
	 * 设置有特殊产品补充协议的产品列表
	 * @param products
	 */
	public void setSpecialReplaceProducts(String products){
		// Replaces the array; isSpecailReplace matches against these exact strings.
		specail_products = products.split(",");
	}
	
	/**
	 * 设置跨省计费省份
	 * @param provinces
	 */
	public void setCrossProvinces(String provinces){
		String[] provs = provinces.split(",");
		cross_provinces.clear();
		for(int i = 0; i < provs.length; i++){
			cross_provinces.add(provs[i]);
		}
	}
	
	public void setDir(String dir) {
		this.dir = dir;
	}

	/**
	 * Looks only at today's file, and returns null when it is missing or zero length.
	 */
	public File getReplaceItemFile(String spid, String node) {
		String date = DateUtil.formatDate(new Date(), "yyyy-MM-dd");
		File f = new File(dir + "/" + date + "/" + spid + "_" + node + "_ri.txt");
		if (f.isFile() && f.exists()) {
			if(f.length() > 0){
			    return f;
			}else{
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Checks today and then each earlier day, 30 dates in all, and returns the first existing file
	 * even if it is empty; null if none is found.
	 */
	public File findReplaceItemFile(String spid, String node) {
		long t = System.currentTimeMillis();
		int times = 30;

		for (int count = 0; count < times; count++) {
			String date = DateUtil.formatDate(new Date(t), "yyyy-MM-dd");
			File f = new File(dir + "/" + date + "/" + spid + "_" + node + "_ri.txt");
			if (f.isFile() && f.exists()) {
				return f;
			} else {
				// Steps back one day, 86,400,000 ms.
				t -= 24L * 3600L * 1000L;
			}
		}

		return null;
	}

	/**
	 * Returns the list stored in the map itself when present, otherwise a new empty list.
	 */
	public ArrayList getSpecialReplaceItems(String spid, String node) {
		ArrayList al = specialReplaceMap.get(spid + node);
		if (al != null) {
			return al;
		} else {
			return new ArrayList();
		}
	}

	/**
	 * Parses lines like loadSpecialReplaceFile, but keeps only items whose spid and node match the
	 * arguments; a null file yields an empty list.
	 */
	public ArrayList getReplaceItemsFromFile(File file, String spid, String node) {
		ArrayList al = new ArrayList();
		if(file == null){
			return al;
		}
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			try {
			String s = null;
			int index = 0;
			while ((s = reader.readLine()) != null) {
				index++;
				String[] cols = StringUtil.split(s, '@');
				if (cols.length == 10) {
					try {
						int nns = Integer.parseInt(cols[8]);
						int nnh = Integer.parseInt(cols[9]);
						ReplaceItem ri = new ReplaceItem(cols[0], cols[1],
								cols[2], cols[3], cols[4], cols[5], cols[6],
								cols[7], nns, nnh, 0);
						if (ri.spid.equals(spid) && ri.node.equals(node)) {
							al.add(ri);
						} else {
							logger.warn("[replace] [read_item] ["
									+ file.getAbsolutePath()
									+ "] [spid_node_not_match] ["
									+ ri.spid + "] ["
									+ ri.node + "] [line:"
									+ index + "]");
						}

					} catch (Exception e) {
						logger.warn("[replace] [read_item] ["
										+ file.getAbsolutePath()
										+ "] [int_format_error] [line:" + index
										+ "]");
						continue;
					}
				} else {
					logger.warn("[replace] [read_item] ["
							+ file.getAbsolutePath()
							+ "] [colomns_num_not_match] [-] [-] [line:"
							+ index + "]");
				}
			}

			} finally {
				reader.close();
			}
		} catch (IOException e) {
			logger.warn("[replace] [read_item] ["
					+ file.getAbsolutePath() + "] [catch_io_exception]", e);
		}

		return al;
	}

	/**
	 * Lookup order is node, then DEFAULT, then 20. With {default=10, n1=5}, node n1 gives 5, node
	 * n2 gives 10, and an unknown spid gives 20.
	 */
	public int getNumOfMaxReplacement(String spid, String node) {
	   
	   	HashMap<String,Integer> m = replaceCount.get(spid);
		if(m != null){
			Integer cnt = m.get(node);
			if(cnt != null){
				return cnt;
			}
			cnt  = m.get(DEFAULT);
			if(cnt != null){
				return cnt;
			}
		}

		return defaultReplaceCount;
	}


	public boolean isWappushTruncation(String province) {
		return wt_provinces.contains(province);
	}

	public boolean isBlackProvince(String province) {
		return black_provinces.contains(province);
	}

	public boolean isSpecailReplace(String product){
		for(int i=0;i<specail_products.length;i++){
			if(specail_products[i].equals(product)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Called by the watcher for the file registered in init; it reloads that file.
	 */
	public void fileChanged(File file) {
		// 一般情况下只有一个监视对象
		loadSpecialReplaceFile(file);
	}

	public String[] getMyCrossProvinces(){
		return cross_provinces.toArray(new String[0]);
	}
	
	public String[] getMyWapushTruncationProvinces(){
		return wt_provinces.toArray(new String[0]);
	}
	
	public String[] getMyBlackProvinces(){
		return black_provinces.toArray(new String[0]);
	}
	
	/**
	 * The add methods skip values already present, so no list holds a value twice through them;
	 * the remove methods drop the first match.
	 */
	public void addCrossProvince(String p){
		if(!cross_provinces.contains(p)){
			cross_provinces.add(p);
		}
	}
	
	public void addWapushTruncationProvince(String p){
		if(!wt_provinces.contains(p)){
			wt_provinces.add(p);
		}
	}
	
	public void addBlackProvince(String p){
		if(!black_provinces.contains(p)){
			black_provinces.add(p);
		}
	}
	
	public void removeCrossProvince(String p){
		cross_provinces.remove(p);
	}
	
	public void removeWapushTruncationProvince(String p){
		wt_provinces.remove(p); 
	}
	
	public void removeBlackProvince(String p){
		black_provinces.remove(p);
	}
	
	/**
	 * Returns null when the list is empty. Otherwise nextInt(100) gives 0 to 99, reduced modulo
	 * the size; with 3 provinces, 99 maps to index 0.
	 */
	public String getRandCrossProvince(){
		if(cross_provinces.size() == 0){
			return null;
		}
		int idx = rand.nextInt(100) % cross_provinces.size();
		return cross_provinces.get(idx);
	}
	
}
