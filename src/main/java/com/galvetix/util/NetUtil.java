/*
 * URL-encodes one parameter value in the given charset and turns null into an empty string, so a
 * space becomes '+'.
 */
package com.galvetix.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** URL encoding helper. */
public class NetUtil {

	public static String encodeURLParam(String s, String enc) throws UnsupportedEncodingException {
		if (s == null) {
			return "";
		}
		return URLEncoder.encode(s, enc);
	}
}
