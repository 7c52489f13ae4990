/*
 * Looks up the province, city and carrier of a mobile number by posting it to the ip138 search
 * form and slicing fields out of the returned HTML, returning them in a map under the PROVINCE,
 * REGION and LEIXING keys. The main method runs this in batch: for each prefix read from standard
 * input it queries one sample number, checks the province against MobileRegionManager.provinceMap,
 * and prints one comma-separated line for the whole block of numbers sharing that prefix.
 */
package com.brivavex.ms.authorize;

import com.brivavex.tools.servlet.HttpUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

public class MobileRegionUtilIp138 {
	
	/**
	 * Map key for the province name, with every province character removed.
	 */
	public static String PROVINCE = "province";
	
	/**
	 * Map key for the city, with every city character removed.
	 */
	public static String REGION = "region";
	
	/**
	 * Map key for the carrier label, which is one of three fixed carrier words or the unknown
	 * label.
	 */
	public static String LEIXING = "leixing";
	
	public static String TYPE = "type";

	/**
	 * Posts the number to the ip138 search page and cuts province, city and carrier out of the
	 * HTML by fixed offsets; any exception gives null. The offset 38 is the length of the "<TD
	 * width=* align="center" class=tdc2>" tag, 30 that of "<TD align="center" class=tdc2>", 6 of
	 * "&nbsp;" and 5 of "</TD>".
	 */
	public static HashMap<String,String> getMobileRegion(String m){
		try {
			HashMap<String,String> map = new HashMap<String,String>();
			String content = "action=mobile&mobile="+m;
			HashMap header = new HashMap();
	        	header.put("User-Agent" ,
			"Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.0.2) Gecko/2008091620 Firefox/3.0.2");
			header.put("Accept",
			"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			header.put("Accept-Language", "zh-cn,zh;q=0.5");
			header.put("Accept-Encoding", "gzip,deflate");
			header.put("Accept-Charset", "gb2312,utf-8;q=0.7,*;q=0.7");
			header.put("Keep-Alive", "300");
			header.put("Connection", "keep-alive");
			header.put("Referer", "http://www.ip138.com:8080/search.asp");
		        // The endpoint can be overridden with the region.ip138.url system property.
		        byte[] bs = HttpUtils.webPost(new URL(System.getProperty("region.ip138.url",
					"http://www.ip138.com:8080/search.asp")),
					content.getBytes(), header, 10000,30000);
			String s = new String(bs, "GB2312");
			int i = s.indexOf("<TD width=* align=\"center\" class=tdc2>");
			s.substring(i+38, i+49);
			// Drops everything through the first cell's tag plus 11 characters (38 + 11 = 49), so
			// the next search for the same tag finds the second cell instead of the first.
			s = s.substring(i+49,s.length());
			i = s.indexOf("<TD width=* align=\"center\" class=tdc2>");
			int j = s.indexOf("&nbsp;");
			// Province is the text after the second such cell tag up to the first "&nbsp;"; the
			// city follows up to the next "</TD>".
			String kahao = s.substring(i+38, j);
			s = s.substring(j+6,s.length());
			i = s.indexOf("</TD>");
			String kahao1 = s.substring(0, i);
			s = s.substring(i+5,s.length());
			// The third matching cell holds the carrier; s is cut so that this tag starts at index
			// 0, which is why the value is read from offset 38.
			i = s.indexOf("<TD width=* align=\"center\" class=tdc2>");
			s = s.substring(i,s.length());
			i = s.indexOf("</TD>");
			String diqu = s.substring(38, i);
			s = s.substring(i+5,s.length());
			i = s.indexOf("<TD align=\"center\" class=tdc2>");
			s = s.substring(i,s.length());
			i = s.indexOf("</TD>");
			s.substring(30, i);
			s = s.substring(i+5,s.length());
			i = s.indexOf("<TD align=\"center\" class=tdc2>");
			s = s.substring(i,s.length());
			i = s.indexOf("<a href=");
			s.substring(30, i);
			
			if(kahao.indexOf("内蒙") != -1)
			{
				kahao = "内蒙古";
			}
			// Removes every province character, so a value such as 广东省 becomes 广东.
			if(kahao.indexOf("省") != -1)
			{
				kahao = kahao.replace("省", "");
			}
			if(kahao1.indexOf("市") != -1)
			{
				kahao1 = kahao1.replace("市", "");
			}
			// The words are tested in this order, so text containing more than one carrier word
			// gets the first match.
			if(diqu.indexOf("联通") != -1){
				diqu = "联通";
			}else if(diqu.indexOf("移动") != -1){
				diqu = "移动";
			}else if(diqu.indexOf("电信") != -1){
				diqu = "电信";
			}else{
				diqu = "未知";
			}
			map.put(PROVINCE, kahao);
			map.put(REGION, kahao1);
			map.put(LEIXING, diqu);
			return map;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 从标准输入逐行读取号码段前缀(可附带其余内容),查询归属地后输出号码段范围、省、市及卡类型.
	 **/
	  public static void main(String[] args)
	  {
	    String s;
	    BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
	    
	    try{
		while((s = r.readLine()) != null){
			s = s.trim();
			String[] k = s.split(" ", 2);
			String type = "";
			// Appending "1234" turns the prefix into one sample number, and its result is printed
			// for the whole block, e.g. prefix 1380013 prints the range 13800130000 to
			// 13800139999.
			HashMap hm =  getMobileRegion(k[0] + "1234");
			if(hm == null){
				System.out.println(k[0] + "0000," + k[0] + "9999" + ",未知,未知,,"+type+(k.length==1?"":(","+k[1])));
			} else {

			String province = (String)hm.get(PROVINCE);
			// A null province prints nothing for this prefix, and so does a province that is not a
			// key of provinceMap.
			if(province!=null){
			boolean legalProv = false;
			Iterator<String> itP = MobileRegionManager.provinceMap.keySet().iterator();
			while(itP.hasNext()) {
				String p = itP.next();
				if (p.equals(province)) {
					legalProv = true;break;
				}
			}
			if (hm == null) {
				System.out.println(k[0] + "0000," + k[0] + "9999" + ",未知,未知,,"+type+(k.length==1?"":(","+k[1])));
			} else  if(legalProv){
				// Columns are block start, block end, province, city, an empty column, carrier,
				// then whatever followed the first space of the input line.
				System.out.println(k[0] + "0000," + k[0] + "9999" + "," + hm.get(PROVINCE) + "," + hm.get(REGION) + ",," + hm.get(LEIXING)+(k.length==1?"":(","+k[1])));
			}
			}
			}
		} 
	    }catch(Exception e){
		e.printStackTrace();
	    }
	  }

}
