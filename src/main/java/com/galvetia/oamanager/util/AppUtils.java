/*
 * Static helpers that report the device id, the app's version name and the first non-loopback IPv4
 * address. Only the device id keeps state, in its own preference file.
 */
package com.galvetia.oamanager.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.UUID;

/**
 * 设备号、版本号、IP地址
 */
public class AppUtils {

	// 不放在PrefUtils的文件里,退出登录时不会被清掉
	private static final String DEVICE_PREF = "device";

	/**
	 * 设备号:ANDROID_ID,取不到时用一个保存下来的随机UUID
	 */
	public static String getDeviceId(Context context) {
		// ANDROID_ID may come back null; the fallback UUID only covers that case.
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id != null) {
			return id;
		}
		SharedPreferences sp = context.getSharedPreferences(DEVICE_PREF, Context.MODE_PRIVATE);
		id = sp.getString("uuid", null);
		// The first call without an ANDROID_ID generates and commits a UUID synchronously, so
		// every later call returns the same value.
		if (id == null) {
			id = UUID.randomUUID().toString();
			sp.edit().putString("uuid", id).commit();
		}
		return id;
	}

	/**
	 * 版本名称
	 */
	public static String getVersion(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// versionName can be unset in the manifest, so "1.0" covers both a null name and a
			// missing package.
			return name == null ? "1.0" : name;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "1.0";
		}
	}

	/**
	 * 第一个非回环的IPv4地址
	 */
	public static String getIpAddress() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces can return null when the device has no interfaces.
			while (interfaces != null && interfaces.hasMoreElements()) {
				Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					// Returns the first match in enumeration order; IPv6 and loopback addresses
					// are skipped.
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		// Empty string when nothing qualifies or the interfaces can't be read.
		return "";
	}

}
