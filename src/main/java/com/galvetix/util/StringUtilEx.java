/*
 * Matches a whole string against a pattern in which only '*' is special. The scan is greedy and,
 * on a mismatch, backtracks to the most recent star.
 */
package com.galvetix.util;

/** Wildcard matching where '*' stands for any run of characters. */
public class StringUtilEx {

	public static boolean matchWildcardString(String text, String pattern) {
		if (text == null || pattern == null) {
			return false;
		}
		int t = 0;
		int p = 0;
		int starP = -1;
		int starT = 0;
		while (t < text.length()) {
			if (p < pattern.length() && pattern.charAt(p) == '*') {
				starP = p++;
				starT = t;
			} else if (p < pattern.length() && pattern.charAt(p) == text.charAt(t)) {
				p++;
				t++;
			} else if (starP >= 0) {
				// The last star takes one more text character and matching resumes just after it:
				// "a*c" against "abbc" retries at each b and then matches the c.
				p = starP + 1;
				t = ++starT;
			} else {
				return false;
			}
		}
		while (p < pattern.length() && pattern.charAt(p) == '*') {
			p++;
		}
		return p == pattern.length();
	}
}
