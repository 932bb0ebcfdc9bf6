package com.galvetia.oamanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvetia.oamanager.util.AppUtils;
import com.galvetia.oamanager.util.PrefUtils;
import com.galvetia.oamanger.constant.Constant;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.function.BooleanSupplier;

import oaserver.Db;
import oaserver.OaServer;

/**
 * Starts the server replacement with fresh seed state for each test, points the JVM's proxy at it,
 * resets the app's statics, and lets the main looper run until a reply has arrived.
 */
public class TestServer {

	public static OaServer server;
	private static int toastsRead;

	public static OaServer start() throws Exception {
		if (server != null) {
			server.stop();
		}
		server = new OaServer(0, "stubs/oaserver/seed.json");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		Constant.homeJsonObject = null;
		Constant.mySend = false;
		Constant.isMessage = false;
		Constant.flag = true;
		Constant.startTime = null;
		Constant.endTime = null;
		PrefUtils.clear(app());
		ShadowToast.reset();
		toastsRead = 0;
		return server;
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until cond holds (the server's reply has been handled). */
	public static void waitFor(BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the app");
			}
			Thread.sleep(10);
		}
	}

	/**
	 * Waits until no request of the app is still on its way and its reply has been handled, so that
	 * no late reply reaches the next test: call it in @After.
	 */
	public static void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (requestsInFlight() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A thread of the app or of the stand-ins (a request, a download, a countdown) is still running. */
	private static boolean requestsInFlight() {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			if (t.getKey() == Thread.currentThread()) {
				continue;
			}
			for (StackTraceElement frame : t.getValue()) {
				String c = frame.getClassName();
				if (c.startsWith("net.tsz.afinal.") || c.startsWith("com.lidroid.xutils.") || c.startsWith("com.baidu.location.")
						|| c.startsWith("com.galvetia.oamanager.")) {
					return true;
				}
			}
		}
		return false;
	}

	/** Waits for a toast not yet read and returns the text of the latest. */
	public static String waitToast() throws InterruptedException {
		waitFor(() -> ShadowToast.shownToastCount() > toastsRead);
		toastsRead = ShadowToast.shownToastCount();
		return ShadowToast.getTextOfLatestToast();
	}

	/** Saves a seeded user's login as LoginActivity does, on this device. */
	public static JSONObject loginAs(String userId) throws Exception {
		JSONObject u = server.db.user(userId);
		server.db.devices.put(userId, AppUtils.getDeviceId(app()));
		PrefUtils.putString("account", u.getString("mobile_phone"), app());
		PrefUtils.putString("userId", userId, app());
		PrefUtils.putString("pass", u.getString("password"), app());
		JSONObject body = server.db.userInfo(u);
		body.put("is_set_password", "1");
		Constant.homeJsonObject = Db.ok(body);
		return u;
	}

	/** Builds, starts and shows an activity with its intent. */
	public static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	public static <T extends Activity> T open(Class<T> cls) {
		return open(cls, new Intent(app(), cls));
	}

	/** Opens the activity that `from` started last, with that intent. */
	public static <T extends Activity> T follow(Activity from, Class<T> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !next.getComponent().getClassName().equals(cls.getName())) {
			throw new AssertionError("expected " + cls.getSimpleName() + " to start, got " + next);
		}
		return open(cls, next);
	}

	public static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	public static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Every text the view tree shows, one per line. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v.getVisibility() == View.VISIBLE) {
			if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
				sb.append(((TextView) v).getText()).append('\n');
			}
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					sb.append(texts(((ViewGroup) v).getChildAt(i)));
				}
			}
		}
		return sb.toString();
	}
}
