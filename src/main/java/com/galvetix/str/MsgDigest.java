/*
 * Hashes the text, encoded as UTF-8, with the named MessageDigest algorithm and writes the digest
 * bytes as lower-case hex, two characters per byte.
 */
package com.galvetix.str;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Computes message digests of text as lower-case hex. */
public class MsgDigest {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String calcDigest(String algorithm, String text) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance(algorithm);
		byte[] d = md.digest(text.getBytes(StandardCharsets.UTF_8));
		StringBuffer sb = new StringBuffer(d.length * 2);
		for (int i = 0; i < d.length; i++) {
			// The high nibble is written first, and the mask drops the sign bits that the shift
			// carries in: byte 0xA5 (-91) >> 4 is -6, & 0x0f gives 10, so the pair is "a5".
			sb.append(HEX[(d[i] >> 4) & 0x0f]).append(HEX[d[i] & 0x0f]);
		}
		return sb.toString();
	}
}
