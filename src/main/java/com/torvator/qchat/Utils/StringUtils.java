/*
 * Null or zero-length counts as empty; whitespace-only text does not.
 */
package com.torvator.qchat.Utils;

public class StringUtils {

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
