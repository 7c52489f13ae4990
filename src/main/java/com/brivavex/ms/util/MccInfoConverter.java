/*
 * Static lookup tables turn an operator name and a province name, both Chinese, into short codes
 * and join them into code strings. Both converters find which opMap key occurs in the operator's
 * full name and map the province through provinceMap. They return null when either lookup fails.
 * Both maps are public and mutable, and the static block fills them once.
 */
package com.brivavex.ms.util;

import java.util.HashMap;

public class MccInfoConverter {

	public final static HashMap<String,String> opMap = new HashMap<String,String>();

	/**
	 * Keys are province-level names and values are the short codes used in results. getChnByAbbr
	 * relies on every value being non-null.
	 */
	public final static HashMap<String,String> provinceMap;

	static {
		opMap.put("移动", "");
		opMap.put("联通", "uc");
		opMap.put("电信", "ct");
		opMap.put("网通", "ct");
		
		provinceMap = new HashMap<String,String>();
		provinceMap.put("北京", "bj");
		provinceMap.put("天津", "tj");
		provinceMap.put("河北", "heb");
		provinceMap.put("山西", "s1x");
		provinceMap.put("内蒙古", "nmg");
		provinceMap.put("辽宁", "ln");
		provinceMap.put("吉林", "jl");
		provinceMap.put("黑龙江", "hlj");
		provinceMap.put("上海", "sh");
		provinceMap.put("江苏", "js");
		provinceMap.put("浙江", "zj");
		provinceMap.put("安徽", "ah");
		provinceMap.put("福建", "fj");
		provinceMap.put("江西", "jx");
		provinceMap.put("山东", "sd");
		provinceMap.put("河南", "hen");
		provinceMap.put("湖北", "hub");
		provinceMap.put("湖南", "hun");
		provinceMap.put("广东", "gd");
		provinceMap.put("广西", "gx");
		provinceMap.put("海南", "hn");
		provinceMap.put("重庆", "cq");
		provinceMap.put("四川", "sc");
		provinceMap.put("贵州", "gz");
		provinceMap.put("云南", "yn");
		provinceMap.put("西藏", "xz");
		provinceMap.put("陕西", "s3x");
		provinceMap.put("甘肃", "gs");
		provinceMap.put("青海", "qh");
		provinceMap.put("宁夏", "nx");
		provinceMap.put("新疆", "xj");
	}

	public static String getAbbrByChn(String provinceChn) {
		return provinceMap.get(provinceChn);
	}

	/**
	 * Scans the values in a linear pass, ignoring case, and returns null when nothing matches,
	 * including for a null argument.
	 */
	public static String getChnByAbbr(String provinceAbbr) {
		for (String s:provinceMap.keySet()) {
			if(provinceMap.get(s).equalsIgnoreCase(provinceAbbr)) {
				return s;
			}
		}
		return null;
	}

	public static String convertToMccInfo(String spFullName, String province, String city) {
		String spName = null;
		// If the full name contains several keys, the one kept is the last one in HashMap
		// iteration order, which is not fixed.
		for (String s : opMap.keySet()) {
			if (spFullName.indexOf(s) != -1
					) {
				spName = s;
			}
		}
		if (spName == null)
			return null;
		String spCode = opMap.get(spName);


		String provCode = provinceMap.get(province);
		if (provCode == null) {
			return null;
		}

		// For example, an operator name containing "联通" with province "浙江" and city "X" gives
		// "uczj,浙江,X,uczj_X".
		return spCode + provCode + "," + province +
		"," + city + "," + spCode + provCode + "_" + city;
	}

        /**
         * Does the same lookups as convertToMccInfo but returns only the joined code, such as
         * "uczj" for the example there.
         */
        public static String convertToMcc(String spFullName, String province) {
                String spName = null;
                for (String s: opMap.keySet()) {
                	if (spFullName.indexOf(s) != -1) {
                		spName = s;
                	}
                }
                if(spName == null) return null;
                String spCode = opMap.get(spName);
                String provCode = provinceMap.get(province);
                if(provCode == null) return null;
                return spCode+provCode;
        }

}
