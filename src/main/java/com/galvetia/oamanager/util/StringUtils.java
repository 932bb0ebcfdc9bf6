/*
 * Returns true only for null or zero-length strings; whitespace counts as content.
 */
package com.galvetia.oamanager.util;

public class StringUtils {

	/**
	 * null 或 "" 时为 true
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

}
