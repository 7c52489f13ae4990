/*
 * Keeps a sorted in-memory list of mobile number ranges, each tagged with province, city and card
 * type, and finds the range that contains a given number by binary search. Data comes from a GBK
 * comma-separated file read by loadFrom, either through the shared instance from getInstance and
 * init, or directly in main. init also registers the manager with a file watcher, so fileChanged
 * reloads the same file. RegionItem's ordering treats overlapping ranges as equal, which lets a
 * single number act as a search key and lets insertRegionItem keep ranges disjoint. Static maps
 * translate province names between Chinese and pinyin ids.
 */
package com.brivavex.ms.authorize;

import com.brivavex.tools.watchdog.ConfigFileChangedAdapter;
import com.brivavex.tools.watchdog.ConfigFileChangedListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * 用来做手机号段的地域/运营商查询
 */
public class MobileRegionManager implements ConfigFileChangedListener {

	/**
	 * Shared instance, published by getInstance and also by init; volatile so the unsynchronized
	 * first check in getInstance sees a fully assigned reference.
	 */
	static volatile MobileRegionManager m_self;
	
	public static final String[] MOBILE_TYPES = new String[]{
		"未知","移动预付费","全球通","神州行","大众卡","动感地带","联通130","如意通","CDMA","未知"
	};
	/**
	 * Parallel to MOBILE_TYPES: position i gives the operator for the type at position i, and both
	 * arrays have ten entries.
	 */
	public static final String[] MOBILE_TYPES_OPIDS = new String[]{
		"移动","移动","移动","移动","移动","移动","联通","联通","联通","联通"
	};
	
	/**
	 * Sorted, non-overlapping ranges; loadFrom replaces the whole list, while insertRegionItem and
	 * removeRegionItem modify it in place.
	 */
	ArrayList<RegionItem> m_items;
	
	protected static final HashMap<String,String> provinceMap = new HashMap<String,String>();
	static{
		provinceMap.put("北京","beijing");
		provinceMap.put("天津","tianjin");
		provinceMap.put("河北","hebei");
		provinceMap.put("山西","shanxi");
		provinceMap.put("内蒙古","neimenggu");
		provinceMap.put("辽宁","liaoning");
		provinceMap.put("吉林","jilin");
		provinceMap.put("黑龙江","heilongjiang");
		provinceMap.put("上海","shanghai");
		provinceMap.put("江苏","jiangsu");
		provinceMap.put("浙江","zhejiang");
		provinceMap.put("安徽","anhui");
		provinceMap.put("福建","fujian");
		provinceMap.put("江西","jiangxi");
		provinceMap.put("山东","shandong");
		provinceMap.put("河南","henan");
		provinceMap.put("湖北","hubei");
		provinceMap.put("湖南","hunan");
		provinceMap.put("广东","guangdong");
		provinceMap.put("广西","guangxi");
		provinceMap.put("海南","hainan");
		provinceMap.put("重庆","chongqing");
		provinceMap.put("四川","sichuan");
		provinceMap.put("贵州","guizhou");
		provinceMap.put("云南","yunnan");
		provinceMap.put("西藏","xizang");
		// Shaanxi gets the id shanxi1 so that no two provinces share an id; with a duplicate id,
		// the reversed map built below would keep only one of the two provinces.
		provinceMap.put("陕西","shanxi1");
		provinceMap.put("甘肃","gansu");
		provinceMap.put("青海","qinghai");
		provinceMap.put("宁夏","ningxia");
		provinceMap.put("新疆","xinjiang");
	}
	
	//英文 --> 中文
	protected static final HashMap<String,String> provinceEnMap ;
	static{
		provinceEnMap = new HashMap<String,String>();
		// Reverses provinceMap so pinyin ids map back to Chinese names; this relies on the map's
		// values being distinct.
		for(String k: provinceMap.keySet()){
			provinceEnMap.put(provinceMap.get(k),k);
		}
	}
	
	public static String[] getProvinceIds(){
		return provinceEnMap.keySet().toArray(new String[0]);
	}
	
	public static boolean isValidProvinceId(String id){
		return provinceEnMap.keySet().contains(id);
	}
	
	/**
	 * Unknown names are returned unchanged rather than null, so callers can always print the
	 * result; the reverse conversion below behaves the same way.
	 */
	public static String ConvertProvChnNameToEnName(String chn){
		String en = provinceMap.get(chn);
		return (en == null?chn:en);
	}
	
	public static String ConvertProvEnNameToChnName(String en){
		String chn = provinceEnMap.get(en);
		return (chn == null?en:chn);
	}
	
	public int getLoadResultNum(){
		return m_items.size();
	}
	
	protected String configFileName = null;
	public void setConfigFileName(String filename){
		configFileName = filename;
	}
	/**
	 * Double-checked locking: the second check inside the lock stops two threads that both saw
	 * null from each building an instance. Errors from init are only printed, so the instance is
	 * stored anyway and its list stays null until a file loads.
	 */
	public static MobileRegionManager getInstance(){
		if(m_self != null){
			return m_self;
		}
		synchronized(MobileRegionManager.class){
			if(m_self != null){
				return m_self;
			}
			MobileRegionManager m = new MobileRegionManager();
			try{
				m.init();
			}catch(Exception e){
				e.printStackTrace();
			}
			m_self = m;
		}
		return m_self;
	}
	/**
	 * The file name comes from setConfigFileName if that was called, otherwise from the
	 * mobile.region.file system property; with neither, the method throws and nothing is loaded or
	 * watched.
	 */
	public void init() throws Exception{
		long time = System.currentTimeMillis();
		if(configFileName==null){
			configFileName = System.getProperty("mobile.region.file");
		}
		if(configFileName==null){
			throw new Exception("[MobileRegionManager],config file not set.");
		}
		// The stream is closed by loadFrom when it closes its reader.
		FileInputStream input = new FileInputStream(configFileName);
		loadFrom(input);
		
		ConfigFileChangedAdapter watchdogAdapter = ConfigFileChangedAdapter.getInstance();
		watchdogAdapter.addListener(new File(configFileName),this);
		
		// Calling init on any instance makes that instance the shared one.
		m_self = this;

		time = System.currentTimeMillis()-time;
		System.out.println(this.getClass().getName()+" Init cost:"+time+"ms");
	}
	
	/**
	 * 加载数据，如果文件内容比较多，可能比较耗时
	 * @param input
	 * @throws IOException
	 */
	protected void loadFrom(InputStream input) throws IOException{
		BufferedReader reader = null;
		try{
			reader = new BufferedReader(new InputStreamReader(input,"GBK"));
			ArrayList<RegionItem> list = new ArrayList<RegionItem>();
			String l = null;
			int c = 0;
			// Each line holds start,end,province,city,(unused),type; blank lines and lines
			// starting with # are skipped. For example, 1380000,1389999,广东,广州,,全球通 yields the
			// range 1380000 to 1389999.
			while((l=reader.readLine())!=null){
				c++;
				l=l.trim();
				if(l.length() == 0 || l.charAt(0) == '#') continue;
				// split drops trailing empty fields, so a line with fewer than six fields,
				// including one with an empty type, throws here; the line is then logged with its
				// line number and skipped instead of aborting the load.
				String ss[] = l.split(",");
				try{
					String province = ss[2].trim();
					String city = ss[3].trim();
					String startNum = ss[0].trim();
					String endNum = ss[1].trim();
					String mobileType = ss[5].trim();
					
					RegionItem ri = new RegionItem(province,city,startNum,endNum,mobileType);
					list.add(ri);
				}catch(Exception e){
					System.err.println("["+this.getClass()+"] [ParserError] [Line:"+c+"] ["+l+"] ["+e+"]");
				}
			}
			// The list is sorted before it is assigned, so lookups never see a half-built list,
			// and an IOException thrown mid-read leaves the previous list in place.
			Collections.sort(list);
			m_items = list;
		}catch(IOException e){
			throw e;
		}finally{
			if(reader!=null){
				reader.close();
			}
		}
	}
	
	/**
	 * Writes the same six-column layout that loadFrom reads, with an empty fifth column, so a
	 * saved file can be loaded again; the output stream is closed afterwards.
	 */
	public void saveTo(OutputStream output) throws IOException{
		BufferedWriter writer = null;
		try{
			writer = new BufferedWriter(new OutputStreamWriter(output,"GBK"));
			for(RegionItem item : m_items){
				writer.write(item.min_region);
				writer.write(",");
				writer.write(item.max_region);
				writer.write(",");
				writer.write(item.getProvince());
				writer.write(",");
				writer.write(item.getCity());
				writer.write(",");
				writer.write(",");
				writer.write(item.getType());
				writer.write("\n");
			}
			writer.flush();
		}catch(IOException e){
			throw e;
		}finally{
			if(writer!=null) writer.close();
		}
	}
	
	/**
	 * 如果号段[minRegion,maxRegion]已经存在,则返回false;
	 * 如果号段[minRegion,maxRegion]和已经存在的号段,有重叠的部分,则会抛出异常
	 * @param item
	 * @return
	 * @throws Exception
	 */
	public boolean insertRegionItem(RegionItem item) throws Exception{
		// A blank province or city is refused with false, the same result as for an existing
		// range.
		if(	item.getProvince()==null||item.getProvince().trim().length()==0 ||
				item.getCity()==null || item.getCity().trim().length()==0 ){
			return false;
		}
		// A non-negative result means some stored range overlaps the new one in the sense of
		// compareTo. For a negative result, -k-1 is the insertion point; for example, -3 becomes
		// 2.
		int k = Collections.binarySearch(m_items,item);
		if(k>=0){
			return false;
		}
		k = -k-1;
		// The range at the insertion point must start after the new range ends, and the range
		// before it must end before the new one starts; either overlap raises an exception.
		if(k>=0 && k<m_items.size() && m_items.get(k).min_region.compareTo(item.max_region)<=0){
			throw new Exception("待插入的号段["+item+"]和已有号段["+m_items.get(k)+"]有重叠");
		}
		if(k-1>=0 && k-1<m_items.size() && m_items.get(k-1).max_region.compareTo(item.min_region)>=0){
			throw new Exception("待插入的号段["+item+"]和已有号段["+m_items.get(k-1)+"]有重叠");
		}
		// Inserting at the insertion point keeps the list sorted, so later binary searches stay
		// valid.
		m_items.add(k,item);
		return true;
	}
	
	/**
	 * True when any stored range overlaps [minRegion, maxRegion], not only on an exact match,
	 * because the key compares equal to every overlapping range.
	 */
	public boolean isRegionItemExists(String minRegion,String maxRegion){
		RegionItem item = new RegionItem("","",minRegion,maxRegion,"");
		int k = Collections.binarySearch(m_items,item);
		return k>=0;
	}
	
	/**
	 * Removes the stored range that contains the given number, using a one-number range as the
	 * search key; returns false when no range contains it.
	 */
	public boolean removeRegionItem(String region) {
		RegionItem item = new RegionItem("","",region,region,"");
		int k = Collections.binarySearch(m_items,item);
		if(k>=0){
			m_items.remove(k); 
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 返回手机号对应的区域
	 * @param mobile
	 * @return
	 */
	public RegionItem findRegion(String mobile){
		// The trimmed number becomes a range of width zero, which compares equal to the stored
		// range that contains it. Comparison is lexicographic, so the query must have the same
		// number of digits as the stored bounds to give a numeric match.
		String l = mobile.trim();
		RegionItem ri = new RegionItem(null,null,l,l,"");
		int k = Collections.binarySearch(m_items,ri);
		if(k>=0){
			return m_items.get(k);
		}
		return null;
	}
	
	public static class RegionItem implements Comparable<RegionItem>{
		protected String min_region;
		protected String max_region;		//手机号码的最大值
		protected String province;	//省份名称
		protected String city;			//城市名称
		protected String type;
		
		public RegionItem(String province,String city,String minRegion,String maxRegion,String type){
			this.province = province;
			this.city = city;
			min_region = minRegion;
			max_region = maxRegion;
			this.type = type;
		}
		public String getMax_region() {
			return max_region;
		}
		public String getMin_region() {
			return min_region;
		}
		public String toString(){
			return province+" "+city+" "+type+" "+min_region+" "+max_region;
		}
		public String getProvince() {
			return province;
		}
		public String getCity() {
			return city;
		}
		public String getType(){
			return type;
		}
		/**
		 * Ranges compare as less or greater only when one lies wholly before or after the other;
		 * any overlap returns 0. For 1380000-1389999 and the key 1385555, neither bound test
		 * holds, so the two are equal, which is how findRegion matches a number.
		 */
		public int compareTo(RegionItem ri){
			if(max_region.compareTo(ri.min_region)<0){
				return -1;
			}
			if(ri.max_region.compareTo(min_region)<0){
				return 1;
			}
			return 0;
		}
		/**
		 * Equality follows compareTo, so two different ranges that overlap are equal.
		 */
		public boolean equals(Object o){
			if(o instanceof RegionItem ){
				if(this.compareTo((RegionItem)o) == 0){
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * Always ends the process after printing, so callers need no return path.
	 */
	public static void printHelp(){
		System.out.println("Usage: java -cp . sms.util.MobileRegionManager [options]");
		System.out.println("Version: 1.0");
		System.out.println("Options:");
		System.out.println("-a mobile          ;查询给定手机号码的地区");
		System.out.println("-A                 ;从输入流读入数据查询手机号码的地区，数据格式为mobile，以行分隔");
		System.out.println("-h                 ;输出这个帮助");
		
		System.exit(0);
	}
	
	public static void main(String[] args) throws Exception{
		// Without arguments, help is printed and the process exits before any file is read.
		if(args.length==0){
			printHelp();
		}
		MobileRegionManager mnr = new MobileRegionManager();
		
		FileInputStream input = null;
		// The data file defaults to conf/mobile-region-file.txt, relative to the working
		// directory.
		String confFile = System.getProperty("mobile.region.file");
		if(confFile==null){
			confFile = "conf/mobile-region-file.txt";
		}
		try{
			mnr.loadFrom(new FileInputStream(confFile));
		}catch(Exception e){
			e.printStackTrace();
			return;
		}finally{
			if(input!=null) input.close();
		}
		
		// -a looks up one number and echoes any further arguments after the result; - - - - stands
		// in for province, city and type when no range matches.
		if(args[0].equals("-a")){
			if(args.length==1) printMessageAndExit("参数不对，请用-h查询帮助");
			RegionItem ri = mnr.findRegion(args[1]);
			String a = "- - - -";
			if(ri!=null){
				a = ri.getProvince()+" "+ri.getCity()+" "+ri.getType();
			}
			if(args.length==2){
				System.out.println(args[1]+" "+a);
			}else{
				String ss = args[1]+" "+a;
				for(int i=2;i<args.length;i++){
					ss+=" "+args[i];
				}
				System.out.println(ss);
			}
		}else if(args[0].equals("-A")){
			BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
			String s = null;
			while((s=r.readLine())!=null){
				// Each input line is a number, optionally followed by a space and text that is
				// copied to the end of the output; matches also show the pinyin province id.
				String k[] = s.split(" ",2);
				RegionItem ri = mnr.findRegion(k[0]);
				String a = "- - - -";
				if(ri!=null){
					a = ri.getProvince()+" "+ConvertProvChnNameToEnName(ri.getProvince())+" "+ri.getCity()+" "+ri.getType();
				}
				if(k.length==1){
					System.out.println(k[0]+" "+a);
					continue;
				}
				System.out.println(k[0]+" "+a+" "+k[1]);
			}
			r.close();
		}else{
			printHelp();
		}
	}
	
	public static void printMessageAndExit(String message){
		System.out.println(message);
		System.exit(0);
	}

	/**
	 * Ignores the file argument and reloads configFileName; on failure the error is printed and
	 * the previous list stays in use.
	 */
	public void fileChanged(File file) {
		if(configFileName==null){
			configFileName = System.getProperty("mobile.region.file");
		}
		if(configFileName==null){
			return;
		}
		try{
			FileInputStream input = new FileInputStream(configFileName);
			this.loadFrom(input);
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	
}
