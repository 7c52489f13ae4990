/*
 * Fetches a page for the number from the region.123cha.url property (or its default) with the
 * number appended. It returns the text that follows the marker 卡原始类型, up to two characters before
 * the next li, and main prints each standard input line followed by that result.
 */
package com.brivavex.ms.authorize;

import com.brivavex.tools.servlet.HttpUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class MobileRegionUtil2 {
	public static String PROVINCE = "province";

	public static String REGION = "region";

	public static String TYPE = "type";

	public static String getMobileRegion(String m) {
		try {
			byte[] bs = HttpUtils.webGet(new URL(System.getProperty("region.123cha.url", "http://www.123cha.com/ip/?q=")
					+ m), null, 10000, 30000);
			String s = new String(bs);
			int i = s.indexOf("卡原始类型");
			// Without the marker the whole page is returned, and without a following li the text
			// after the marker is returned. Any exception gives null, including the one thrown
			// when li falls within the first two characters.
			if (i < 0) {
				return s;
			}
			s = s.substring(i);
			// skip the 5-character marker
			s = s.substring(5);
			int o = s.indexOf("li");
			if (o < 0) {
				return s;
			}
			String ss = s.substring(0, o - 2);
			return ss;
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
		try {
			while ((s = r.readLine()) != null) {
				String type = getMobileRegion(s);
				System.out.println(s + "," + type);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
