/*
 * Reads and writes string values in the "config" preference file. clear empties that whole file,
 * while the device id kept by AppUtils in its own file survives.
 */
package com.galvetia.oamanager.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存登录信息(account, userId, pass: 已设密码的标记, 不是密码),全部在同一个文件里
 */
public class PrefUtils {

	private static final String PREF_NAME = "config";

	public static String getString(String key, String defValue, Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return sp.getString(key, defValue);
	}

	public static void putString(String key, String value, Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// commit writes synchronously; its boolean result is not checked.
		sp.edit().putString(key, value).commit();
	}

	/**
	 * 清空所有保存的信息(退出登录)
	 */
	public static void clear(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Removes every key in "config" at once.
		sp.edit().clear().commit();
	}

}
