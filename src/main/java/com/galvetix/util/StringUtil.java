/*
 * Null-tolerant string helpers. All four separate methods go through the private split, which cuts
 * at a literal separator and keeps empty pieces, and then either copy the pieces into a String
 * array or append them to the caller's list. join reverses an untrimmed split. The to* parsers
 * trim first and fall back to the caller's default on null or unparsable text.
 */
package com.galvetix.util;

import java.util.ArrayList;
import java.util.List;

/** Small string helpers: literal replace, splitting, joining and number parsing. */
public class StringUtil {

	/**
	 * Replaces each literal match left to right and never rescans replaced text, so replace("aaa",
	 * "aa", "b") gives "ba". An empty from returns s unchanged, which also keeps indexOf from
	 * matching at the same position forever.
	 */
	public static String replace(String s, String from, String to) {
		if (s == null || from == null || from.length() == 0) {
			return s;
		}
		if (to == null) {
			to = "";
		}
		StringBuffer sb = new StringBuffer();
		int start = 0;
		int pos;
		while ((pos = s.indexOf(from, start)) >= 0) {
			sb.append(s.substring(start, pos)).append(to);
			start = pos + from.length();
		}
		sb.append(s.substring(start));
		return sb.toString();
	}

	public static String[] separateToArray(String s, char sep) {
		return toArray(split(s, String.valueOf(sep), false));
	}

	public static String[] separateToArrayWithTrim(String s, String sep) {
		return toArray(split(s, sep, true));
	}

	public static String[] separateToArrayWithTrim(String s, char sep) {
		return toArray(split(s, String.valueOf(sep), true));
	}

	/**
	 * Appends the untrimmed pieces to the caller's list; a null s adds nothing.
	 */
	public static void separate(List list, String s, char sep) {
		list.addAll(split(s, String.valueOf(sep), false));
	}

	public static String join(String[] arr, String sep) {
		if (arr == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < arr.length; i++) {
			if (i > 0) {
				sb.append(sep);
			}
			sb.append(arr[i]);
		}
		return sb.toString();
	}

	/**
	 * The text is trimmed, so " 12 " gives 12. Out-of-range text such as "40000" also returns def,
	 * because parseShort rejects it with NumberFormatException.
	 */
	public static short toShort(String s, short def) {
		try {
			return s == null ? def : Short.parseShort(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static int toInt(String s, int def) {
		try {
			return s == null ? def : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static long toLong(String s, long def) {
		try {
			return s == null ? def : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * After trimming, only "true" and "false" are recognised, in any case; "yes" or "1" return
	 * def.
	 */
	public static boolean toBoolean(String s, boolean def) {
		if (s == null) {
			return def;
		}
		String t = s.trim();
		if (t.equalsIgnoreCase("true")) {
			return true;
		}
		if (t.equalsIgnoreCase("false")) {
			return false;
		}
		return def;
	}

	/** Splits s at each literal sep, keeping empty pieces; null s gives an empty list. */
	private static List split(String s, String sep, boolean trim) {
		List list = new ArrayList();
		if (s == null) {
			return list;
		}
		// With no separator the whole string is the single piece.
		if (sep == null || sep.length() == 0) {
			list.add(trim ? s.trim() : s);
			return list;
		}
		int start = 0;
		int pos;
		// Each match closes one piece, so n separators yield n+1 pieces: "a,,b" gives "a", "",
		// "b", and "," gives two empty strings.
		while ((pos = s.indexOf(sep, start)) >= 0) {
			String piece = s.substring(start, pos);
			list.add(trim ? piece.trim() : piece);
			start = pos + sep.length();
		}
		String last = s.substring(start);
		list.add(trim ? last.trim() : last);
		return list;
	}

	private static String[] toArray(List list) {
		return (String[]) list.toArray(new String[list.size()]);
	}
}
