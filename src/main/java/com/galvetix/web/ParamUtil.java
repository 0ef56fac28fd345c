/*
 * Splits a query string at '&' and '=' and URL-decodes each name and value. A name seen once maps
 * to a String; a repeated name maps to a String array in arrival order.
 */
package com.galvetix.web;

import java.net.URLDecoder;
import java.util.Map;

/** Parses URL query strings into a map of names to values. */
public class ParamUtil {

	public static void stringToHashParam(String query, Map map, String enc) {
		if (query == null) {
			return;
		}
		int start = 0;
		// The <= lets the final piece be read; start passes the length only after the last piece.
		// Empty pieces from "a=1&&b" or a trailing '&' are skipped, and a name without '=' gets an
		// empty value.
		while (start <= query.length()) {
			int end = query.indexOf('&', start);
			if (end < 0) {
				end = query.length();
			}
			String piece = query.substring(start, end);
			start = end + 1;
			if (piece.length() == 0) {
				continue;
			}
			int eq = piece.indexOf('=');
			String name = decode(eq < 0 ? piece : piece.substring(0, eq), enc);
			String value = eq < 0 ? "" : decode(piece.substring(eq + 1), enc);
			put(map, name, value);
		}
	}

	private static void put(Map map, String name, String value) {
		Object old = map.get(name);
		if (old == null) {
			map.put(name, value);
		} else if (old instanceof String[]) {
			String[] a = (String[]) old;
			String[] b = new String[a.length + 1];
			System.arraycopy(a, 0, b, 0, a.length);
			b[a.length] = value;
			map.put(name, b);
		} else {
			map.put(name, new String[] { String.valueOf(old), value });
		}
	}

	/**
	 * Text that cannot be decoded, such as a bad % escape or an unknown charset, is kept as given
	 * instead of failing the whole parse.
	 */
	private static String decode(String s, String enc) {
		try {
			return URLDecoder.decode(s, enc);
		} catch (Exception e) {
			return s;
		}
	}
}
