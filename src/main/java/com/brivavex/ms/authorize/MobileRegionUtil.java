/*
 * Looks up the province and city of a mobile number by posting queryno=<number> to a remote query
 * page, whose URL can be overridden with the region.hn.url property, and parsing an
 * ampersand-separated reply. main turns number prefixes from standard input into lines in the
 * format that MobileRegionManager.loadFrom reads. It picks an operator from the leading digits and
 * falls back to MobileRegionUtilIp138 when no province comes back.
 */
package com.brivavex.ms.authorize;

import com.brivavex.tools.servlet.HttpsUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class MobileRegionUtil {
	public static String PROVINCE = "province";

	public static String REGION = "region";

	public static String TYPE = "type";
	
	public static HashMap<String, String> getMobileRegion(String m) {
		try {
			Map<String, String> header = new HashMap<String, String>();
			header.put("Host", "www.hn.chinamobile.com");
			header
					.put("User-Agent",
							"Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.0.2) Gecko/2008091620 Firefox/3.0.2");
			header.put("Accept", "text/html, */*");
			header.put("Accept-Language", "zh-cn,zh;q=0.5");
			header.put("Accept-Encoding", "gzip,deflate");
			header.put("Accept-Charset", "gb2312,utf-8;q=0.7,*;q=0.7");
			header.put("Keep-Alive", "300");
			header.put("X-Requested-With", "XMLHttpRequest");
			header.put("Referer", "https://www.hn.chinamobile.com/service/online/ascription.jsp");
			header
					.put("Cookie",
							"mhwz08=COOKIE_PLACEHOLDER; mhwz09=COOKIE_PLACEHOLDER");
			header.put("Pragma","no-cache");
			header.put("Cache-Control","no-cache");
			byte[] content = ("queryno=" + m).getBytes();
			byte[] bs = HttpsUtils.webPost(new URL(System.getProperty("region.hn.url", "https://www.hn.chinamobile.com/service/online/ascription.do")), content, header, 10000, 30000);
			// The reply is decoded with the platform default charset. Replies of ten characters or
			// fewer leave the map empty, which main treats as no province.
			String s = new String(bs);
			HashMap<String, String> map = new HashMap<String, String>();
			if (s.length() > 10) {
				// The reply is read as number&province&city; with fewer than three parts this
				// throws, and the catch below turns that into a null result.
				String [] mk = s.split("&");
				String haoma = mk[0];
				String sheng = mk[1];
				String shi = mk[2];
				if(sheng.indexOf("省")!=-1){
					sheng = sheng.replace("省","");
				}
				// Stripping 市 from the province turns names such as 北京市 into 北京, the form used as
				// keys in MobileRegionManager.provinceMap.
				if(sheng.indexOf("市")!=-1){
					sheng = sheng.replace("市","");
				}
				if(shi.indexOf("市")!=-1){
					shi = shi.replace("市","");
				}
				map.put(PROVINCE, sheng);
				map.put(REGION, shi);
			}
			return map;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static void main(String[] args) {
		BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
		String s = null;
		try{
			while((s=r.readLine())!=null){
				s = s.trim();
				String k[] = s.split(" ",2);
				String type = "";
				// Each line is a prefix with optional trailing text. The operator is chosen from
				// the start of the line, and lines that do not start with 0, 13, 14, 15 or 18 are
				// skipped.
				if(s.startsWith("0")){
					type="固定电话";
				}else if(s.startsWith("13") || s.startsWith("15") || s.startsWith("14") || s.startsWith("18") ){
					if(s.startsWith("130") || s.startsWith("131") || s.startsWith("132") || s.startsWith("155") || s.startsWith("156") || s.startsWith("186") ){
						//联通
						type = "联通";
					}else if(s.startsWith("189") || s.startsWith("133") || s.startsWith("153") ){
						//电信
						type = "电信";
					}else if(s.startsWith("134") || s.startsWith("135") || s.startsWith("136") || s.startsWith("137") || s.startsWith("138") || s.startsWith("139") || s.startsWith("147") || s.startsWith("150") || s.startsWith("151") || s.startsWith("152") || s.startsWith("157") || s.startsWith("158") || s.startsWith("159") || s.startsWith("187") || s.startsWith("188")){
						type = "移动";
					}else{
						type = "未知";
					}
				}else{
					continue;
				}
				// 1234 is appended to make a full number to query. For the input 1385555 foo, once
				// a province and city are found, the output is
				// 13855550000,13855559999,province,city,,移动,foo.
				HashMap hm = getMobileRegion(k[0]+"1234");
				if(hm!=null){
					String province = (String)hm.get(PROVINCE);
					if(province ==null){
						hm = MobileRegionUtilIp138.getMobileRegion(k[0]+"1234");
						province = (String)hm.get(PROVINCE);
					}
					if(province != null){
						boolean legalProv = false;
						// Only provinces that are keys of provinceMap are printed, so a result the
						// manager could not map is dropped.
						for(String p:MobileRegionManager.provinceMap.keySet()){
							if(p.equals(province)){
								legalProv = true;
								break;
							}
						}
						if(hm==null){
							System.out.println(k[0]+"0000,"+k[0]+"9999,未知,未知,,"+type+(k.length==1?"":","+k[1]));
						}else if(legalProv){
							System.out.println(k[0]+"0000,"+k[0]+"9999,"+hm.get(PROVINCE)+","+hm.get(REGION)+",,"+type+(k.length==1?"":","+k[1]));
						}
					}
				}
				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
