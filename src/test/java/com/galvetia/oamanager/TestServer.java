/*
 * Test helpers that run the app under Robolectric against an in-process OaServer. start, run by
 * the fresh rule, replaces the server with one seeded from stubs/oaserver/seed.json, points the
 * JVM's HTTP proxy properties at it, and clears the static Constant fields, preferences and toast
 * count so that no state carries from one test to the next. Tests then log in with loginAs or
 * typeLogin, open screens with open, follow or screen, drive views with type, click, tap, pullDown
 * and loadMore, and read results with text, texts, rows and waitToast. The app's requests run on
 * other threads and post their replies back to the main looper, so waitFor idles that looper in a
 * loop until a condition holds, and settle waits for those threads to end after each test. call
 * bypasses the UI and sends one request straight to the server.
 */
package com.galvetia.oamanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galvetia.oamanager.util.AppUtils;
import com.galvetia.oamanager.util.PrefUtils;
import com.galvetia.oamanger.constant.Constant;

import org.json.JSONObject;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import oaserver.Db;
import oaserver.OaServer;

/**
 * Starts the server replacement with fresh seed state for each test, points the JVM's proxy at it,
 * resets the app's statics, and lets the main looper run until a reply has arrived.
 */
public class TestServer {

	/**
	 * The single server that every helper uses; start replaces it, so db and getPort always refer
	 * to the current test's server.
	 */
	public static OaServer server;
	/**
	 * Number of toasts that waitToast has already returned; start resets it to zero together with
	 * ShadowToast so the two counts stay in step.
	 */
	private static int toastsRead;

	public static OaServer start() throws Exception {
		if (server != null) {
			server.stop();
		}
		server = new OaServer(0, "stubs/oaserver/seed.json");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		// These fields are static and outlive a single test in the same JVM, so each one is set
		// back to a fixed starting value here.
		Constant.homeJsonObject = null;
		Constant.mySend = false;
		Constant.isMessage = false;
		Constant.flag = true;
		Constant.startTime = null;
		Constant.endTime = null;
		Constant.number = 0;
		// The saved login is kept in preferences, so clearing them makes the app start logged out,
		// which MyRevicerTest's first assertion relies on.
		PrefUtils.clear(app());
		ShadowToast.reset();
		toastsRead = 0;
		return server;
	}

	/** A rule that starts the server fresh before each test (and its @Before) and settles the app after it. */
	public static TestRule fresh() {
		// Wrapping base, which includes the test's @Before methods, makes start run before them.
		// The finally block makes settle run even when the test fails, so replies that arrive late
		// land in this test and not the next.
		return (base, description) -> new Statement() {
			@Override
			public void evaluate() throws Throwable {
				start();
				try {
					base.evaluate();
				} finally {
					settle();
				}
			}
		};
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until cond holds (the server's reply has been handled). */
	public static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// The deadline is 10 seconds. The looper is idled before each check, so a reply that has
		// already been posted is handled before the first test of cond. The 10 ms sleep gives
		// worker threads time to post their replies.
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
		// Unlike waitFor, this does not fail when the 10 seconds run out; it idles the looper once
		// and returns.
		long end = System.currentTimeMillis() + 10000;
		while (requestsInFlight() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		// Runs the callbacks that the finished threads posted, so their effects happen now rather
		// than in the next test.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A thread of the app or of the stand-ins (a request, a download, a countdown) is still running. */
	private static boolean requestsInFlight() {
		// A thread counts as busy while any frame on its stack belongs to one of these packages.
		// The current thread is skipped because its own stack runs through
		// com.galvetia.oamanager.TestServer and would always match.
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
		// Comparing against toastsRead means a toast returned by an earlier call is never returned
		// again. Only the latest text comes back, so if two new toasts were shown, the first one
		// is skipped.
		waitFor(() -> ShadowToast.shownToastCount() > toastsRead);
		toastsRead = ShadowToast.shownToastCount();
		return ShadowToast.getTextOfLatestToast();
	}

	/** Saves a seeded user's login as LoginActivity does, on this device. */
	public static JSONObject loginAs(String userId) throws Exception {
		// Records this device's id for the user in the server's db, so the server links the app's
		// requests from this device to that user.
		JSONObject u = server.db.user(userId);
		server.db.devices.put(userId, AppUtils.getDeviceId(app()));
		PrefUtils.putString("account", u.getString("mobile_phone"), app());
		PrefUtils.putString("userId", userId, app());
		PrefUtils.putString("pass", "1", app());
		// is_set_password is forced to "1" before the info is wrapped with Db.ok into the shape of
		// a server reply and stored in Constant.homeJsonObject.
		JSONObject body = server.db.userInfo(u);
		body.put("is_set_password", "1");
		Constant.homeJsonObject = Db.ok(body);
		return u;
	}

	/** Opens the login screen, types phone and password and taps login. */
	public static LoginActivity typeLogin(String phone, String pass) {
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.et1_login_number, phone);
		type(login, R.id.et1_login_verification_number, pass);
		click(login, R.id.btn_login);
		return login;
	}

	/** Builds, starts and shows an activity with its intent. */
	public static <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup() drives the activity through create, start, resume and visible, so its views
		// exist and its first requests are already sent when this returns.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	public static <T extends Activity> T open(Class<T> cls) {
		// This default intent names only the class and carries no extras.
		return open(cls, new Intent(app(), cls));
	}

	/** Opens the activity that `from` started last, with that intent. */
	public static <T extends Activity> T follow(Activity from, Class<T> cls) {
		// Robolectric only records a started activity without building it; this takes the recorded
		// intent off the queue, so a second call for the same start finds nothing.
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
		// A view that is not VISIBLE is skipped together with all its children, and an empty text
		// adds no line. Example: a layout holding TextViews "A", "" and a GONE "B" gives "A\n".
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

	/** Logs in as a seeded user, opens Home and taps one of its entries; returns the screen it opened. */
	public static <T extends Activity> T fromHome(String userId, int entry, Class<T> cls) throws Exception {
		loginAs(userId);
		// Only the login state stored by loginAs is used here; Home is opened directly, without
		// going through the login screen.
		HomeActivity home = open(HomeActivity.class);
		click(home, entry);
		return follow(home, cls);
	}

	/** Logs in and opens a task's detail screen as the task lists do, waiting for its details. */
	public static <T extends Activity> ActivityController<T> screen(String userId, Class<T> cls, String taskId) throws Exception {
		loginAs(userId);
		// The task id goes in the "task_id" extra. The wait ends once text_taskinfo_name shows
		// text, that is, once the detail reply has been handled. The controller is returned so a
		// test can drive the activity's lifecycle further.
		ActivityController<T> c = Robolectric.buildActivity(cls, new Intent(app(), cls).putExtra("task_id", taskId)).setup();
		waitFor(() -> text(c.get(), R.id.text_taskinfo_name).length() > 0);
		return c;
	}

	public static <T extends Activity> T detail(String userId, Class<T> cls, String taskId) throws Exception {
		return screen(userId, cls, taskId).get();
	}

	/** Taps the right action of a Topbar (its text button, third child; the right image reports the same). */
	public static void rightClick(Activity a, int topbarId) {
		((ViewGroup) a.findViewById(topbarId)).getChildAt(2).performClick();
	}

	/** The adapter of a list's own rows (an XListView adds a header and a footer row). */
	private static ListAdapter items(ListView list) {
		ListAdapter a = list.getAdapter();
		// When header or footer views are added, ListView wraps its adapter in a
		// HeaderViewListAdapter. Unwrapping it gives the list's own rows, numbered from 0.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** Row i of a list as its adapter builds it, header rows left out. */
	public static View row(ListView list, int i) {
		// A null convertView makes the adapter build a fresh view, not reuse the one on screen.
		return items(list).getView(i, null, list);
	}

	/** The texts of each row of a list, header and footer left out, one string a row. */
	public static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < items(list).getCount(); i++) {
			// Example: a row showing "Task A" and "Done" gives "Task A\nDone\n", which becomes
			// "Task A Done".
			out.add(texts(row(list, i)).replace('\n', ' ').trim());
		}
		return out;
	}

	/** Waits until the list shows n rows and returns their texts. */
	public static List<String> rows(ListView list, int n) throws InterruptedException {
		// Checks for a null adapter first, because items would fail before the app sets one. The
		// count must equal n exactly.
		waitFor(() -> list.getAdapter() != null && items(list).getCount() == n);
		return rows(list);
	}

	/** Taps row i (header rows left out) as the user does; returns the intent of the screen it started, if any. */
	public static Intent tap(ListView list, int i) {
		// Turns a row index into a list position. With one header, row 0 is position 1, and that
		// position is also passed as the row id.
		int pos = i + list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		// Null when the tap started no activity.
		return shadowOf((Application) app()).getNextStartedActivity();
	}

	/** Drags an XListView down (it scrolls back to its top, then its header grows past its height) and lets go: it refreshes. */
	public static void pullDown(ListView list) {
		// All events share one down time. The finger goes down at y 10 and moves to 40, 80 and
		// then 400 before lifting, a 390-pixel drag downward.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y : new int[] { 40, 80, 400 }) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	/** Taps an XListView's footer, "load more". */
	public static void loadMore(ListView list) {
		ListAdapter a = list.getAdapter();
		// The wrapped adapter still contains the footer, which is its last position; the click
		// goes to the footer's content view rather than the row.
		a.getView(a.getCount() - 1, null, list).findViewById(R.id.xlistview_footer_content).performClick();
	}

	/** The intent starts cls for the task taskId. */
	public static void opens(Intent next, Class<?> cls, String taskId) {
		assertEquals(cls.getName(), next.getComponent().getClassName());
		assertEquals(taskId, next.getStringExtra("task_id"));
	}

	/** Turns a pager of fragments to a page and returns the list of that page. */
	public static ListView tab(ViewPager pager, int page, int listId) throws InterruptedException {
		waitFor(() -> pager.getChildCount() > 0);
		// false turns the page at once, without a scroll animation.
		pager.setCurrentItem(page, false);
		// For a page that is already made, FragmentStatePagerAdapter's instantiateItem returns the
		// existing fragment, so this gets the one shown rather than a new one.
		Fragment f = (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, page);
		// The fragment's view is created only when its fragment manager runs, which happens while
		// the looper is idled.
		waitFor(() -> f.getView() != null);
		return (ListView) f.getView().findViewById(listId);
	}

	/** A 1x1 PNG picture. */
	public static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

	/**
	 * Taps the camera of a screen's picture grid; the camera writes PNG where it was asked to and returns,
	 * and the screen uploads the picture at once.
	 */
	public static void takePhoto(Activity a) throws Exception {
		click(a, R.id.image_writelog_camera);
		// No camera app runs, so the test writes PNG itself to the file the EXTRA_OUTPUT Uri
		// names, then returns RESULT_OK with no data, as a camera does after it has written to
		// EXTRA_OUTPUT.
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		Files.write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), PNG);
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		// The expected toast is the one the screen shows after a successful upload.
		assertEquals("图片上传成功", waitToast());
	}

	/** Taps the gallery of a screen's picture grid; the gallery gives a PNG, which the screen uploads at once. */
	public static void pickPicture(Activity a) throws Exception {
		click(a, R.id.image_writelog_photo);
		Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// The shadow content resolver hands this stream to whoever opens the picked Uri, so the
		// screen reads PNG as the picture.
		shadowOf(app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(PNG));
		shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals("图片上传成功", waitToast());
	}

	/** Taps a view that opens a list dialog and picks item `which`. */
	public static void pickItem(Activity a, int id, int which) {
		click(a, id);
		// The latest alert dialog is the one the click just showed; which is the index of the item
		// in its list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
	}

	/** Sends the app's requests to a closed port (the network fails), or back to the server. */
	public static void offline(boolean off) {
		System.setProperty("http.proxyPort", off ? "1" : String.valueOf(server.getPort()));
	}

	/** Grants the location permission and makes (lat, lng) the device's last known place. */
	public static void locate(double lat, double lng) {
		// Without the permission, getLastKnownLocation throws SecurityException, which
		// LocationClient catches before trying the next provider. GPS is the first provider it
		// tries, so this location is the one reported.
		shadowOf((Application) app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		shadowOf(app().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	/** Sends one request straight to the server, as `user` ("" for none) on device eqId; returns the reply. */
	public static JSONObject call(String script, String func, String user, String eqId, String args) throws Exception {
		// The host is never resolved because the request goes through the proxy to the server.
		// user is not URL-encoded, so it must not contain characters such as & or =; passing ""
		// sends an empty user_id.
		URL url = new URL("http://oa.example/interface_app/" + script + "?func_name=" + func + "&user_id=" + user + "&eq_id="
				+ URLEncoder.encode(eqId, "UTF-8") + "&arguments=" + URLEncoder.encode(args, "UTF-8"));
		try (InputStream in = url.openStream()) {
			// The reply must be a JSON object; otherwise the JSONObject constructor throws
			// JSONException.
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** The same as `user` on this device. */
	public static JSONObject call(String script, String func, String user, String args) throws Exception {
		// Defaults the device id to this device's, which is the one loginAs registers for the
		// user.
		return call(script, func, user, AppUtils.getDeviceId(app()), args);
	}
}
