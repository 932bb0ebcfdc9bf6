/*
 * Returns the MD5 digest of a string's UTF-8 bytes as 32 lowercase hex characters.
 */
package com.galvetia.oamanager.util;

import java.security.MessageDigest;

public class MD5Encoder {

	/**
	 * 字符串的MD5(小写十六进制)
	 */
	public static String encode(String string) throws Exception {
		byte[] hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			// b & 0xFF turns negative bytes into 0–255. Values below 16 get a leading zero, so
			// 0x0A becomes "0a" and the output is always two characters per byte.
			if ((b & 0xFF) < 0x10) {
				hex.append("0");
			}
			hex.append(Integer.toHexString(b & 0xFF));
		}
		return hex.toString();
	}

}
