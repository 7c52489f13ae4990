/*
 * Static string helpers with no shared state apart from one Random, which the two random
 * generators use; formatDate only delegates to DateUtil.
 */
package com.brivavex.tools.text;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Random;
import java.util.regex.Pattern;

public class StringUtil {

	private static final Random random = new Random();
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	// letters, digits, '_', '-', '.', not starting with '.' (the name becomes a directory)
	private static final Pattern IDENTITY = Pattern.compile("[A-Za-z0-9_\\-][A-Za-z0-9_\\-.]*");

	public static String escapeForXML(String s) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String formatDate(Date date, String pattern) {
		return DateUtil.formatDate(date, pattern);
	}

	/** MD5 of the string's platform-charset bytes, as hex. */
	public static String hash(String s) {
		try {
			// A null s also ends up in the catch: its NullPointerException is rethrown as
			// IllegalStateException, the same as a missing MD5 provider.
			return toHex(MessageDigest.getInstance("MD5").digest(s.getBytes()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean isValidIdentity(String s) {
		return s != null && IDENTITY.matcher(s).matches();
	}

	public static int parseInt(String s, int def) {
		try {
			// A null or non-numeric s, or one outside the int range, returns def; surrounding
			// spaces are trimmed first, so " 42 " gives 42.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static String randomIntegerString(int n) {
		StringBuilder sb = new StringBuilder(n);
		for (int i = 0; i < n; i++) sb.append((char) ('0' + random.nextInt(10)));
		return sb.toString();
	}

	public static String randomString(int n) {
		StringBuilder sb = new StringBuilder(n);
		for (int i = 0; i < n; i++) sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		return sb.toString();
	}

	/** Replaces every occurrence; a null s stays null. */
	public static String replace(String s, String from, String to) {
		return s == null ? null : s.replace(from, to);
	}

	/** Splits on c keeping empty fields, trailing ones included: "a,,b," gives 4 parts. */
	public static String[] split(String s, char c) {
		// Pattern.quote makes c literal, so splitting on '.' or '|' does not treat them as regex
		// syntax.
		return s.split(Pattern.quote(String.valueOf(c)), -1);
	}

	public static String toHex(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			// The mask removes the sign bits that the shift copies down: byte -1 shifted right by
			// 4 is still -1, and & 0xF turns it into 15, so -1 becomes "ff".
			sb.append(Character.forDigit((b[i] >> 4) & 0xF, 16));
			sb.append(Character.forDigit(b[i] & 0xF, 16));
		}
		return sb.toString();
	}

	public static String ucs2Decoding(byte[] b) {
		// Two bytes per character, high byte first: bytes 0x00 0x41 decode to "A".
		return new String(b, StandardCharsets.UTF_16BE);
	}
}
