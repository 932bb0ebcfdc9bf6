/*
 * Starts an activity by class with an empty intent, optionally finishing the caller afterwards.
 */
package com.galvetia.oamanager.util;

import android.app.Activity;
import android.content.Intent;

/**
 * 不带参数的界面跳转
 */
public class IntentUtils {

	public static void startActivity(Activity activity, Class<?> cls) {
		activity.startActivity(new Intent(activity, cls));
	}

	/**
	 * 跳转后关闭当前界面
	 */
	public static void startActivityAndFinish(Activity activity, Class<?> cls) {
		activity.startActivity(new Intent(activity, cls));
		// Finishing after startActivity removes the caller from the back stack.
		activity.finish();
	}

}
