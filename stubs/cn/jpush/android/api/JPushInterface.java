// Plain stand-in for the JPush push service: no network work; the broadcast actions and extras MyRevicer reads.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.api.REGISTRATION_ID";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.api.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.api.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.api.NOTIFICATION_OPENED";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.api.EXTRA_MESSAGE";
	public static final String EXTRA_ALERT = "cn.jpush.android.api.EXTRA_ALERT";

	public static void setDebugMode(boolean debug) {
	}

	public static void init(Context context) {
	}

	// 不联网: 直接报告别名设置成功
	public static void setAlias(Context context, String alias, TagAliasCallback callback) {
		// Reports success (0) at once; JPush reports later, after asking its server.
		callback.gotResult(0, alias, null);
	}
}
