/*
 * Encrypts and decrypts strings with AES under a 128-bit key held in the class and carries the
 * ciphertext as Base64 text, so enc and dec are inverses. Both build a new Cipher through cipher
 * on every call.
 */
package com.galvetix.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Keeps stored route passwords unreadable in the data files (reversible AES, Base64 text). */
public class EasyCryptoUtil {
	private static final byte[] KEY = {
		0x70, 0x08, 0x2B, 0x6A, 0x49, 0x43, 0x30, 0x37,
		0x25, 0x21, 0x5E, 0x28, 0x24, 0x30, 0x68, 0x19
	};

	public static String enc(String s) throws GeneralSecurityException {
		// Null and empty both map to the empty string, so a blank password stays blank instead of
		// becoming ciphertext.
		if (s == null || s.length() == 0) {
			return "";
		}
		byte[] out = cipher(Cipher.ENCRYPT_MODE).doFinal(s.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(out);
	}

	public static String dec(String s) throws GeneralSecurityException {
		if (s == null || s.length() == 0) {
			return "";
		}
		byte[] in;
		try {
			in = Base64.getDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			// Malformed Base64 is rethrown as the checked GeneralSecurityException, so callers
			// handle bad text and failed decryption through one exception type.
			throw new GeneralSecurityException("invalid Base64 text", e);
		}
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(in), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(mode, new SecretKeySpec(KEY, "AES"));
		return c;
	}
}
