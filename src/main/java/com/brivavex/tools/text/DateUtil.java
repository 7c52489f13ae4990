package com.brivavex.tools.text;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/** A null date gives "". */
	public static String formatDate(Date date, String pattern) {
		if (date == null) return "";
		return new SimpleDateFormat(pattern).format(date);
	}

	/** Returns null when s (or null) does not parse. */
	public static Date parseDate(String s, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(s);
		} catch (Exception e) {
			return null;
		}
	}
}
