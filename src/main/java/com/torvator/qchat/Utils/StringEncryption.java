package com.torvator.qchat.Utils;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible AES encryption of a text with a key text; the result is Base64 text.
 */
public class StringEncryption {

	private static Cipher getCipher(int mode, String key) throws Exception {
		// The key text is hashed and the first 16 bytes of the digest are used, giving an AES-128
		// key for a key text of any length.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(digest, 0, 16, "AES"));
		return cipher;
	}

	public static String encrypt(String text, String key) {
		try {
			byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes("UTF-8"));
			return Base64.encodeToString(encrypted, Base64.NO_WRAP);
		} catch (Exception e) {
			// Any failure, including a null text or key, yields null instead of an exception.
			return null;
		}
	}

	/**
	 * Returns null when the text was not made by encrypt with the same key.
	 */
	public static String decrypt(String text, String key) {
		try {
			byte[] decrypted = getCipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.NO_WRAP));
			return new String(decrypted, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
