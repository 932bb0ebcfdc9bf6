/*
 * Drives the home screen under Robolectric against the test server. It checks what Home shows,
 * which screen each entry starts for each role, the head photo path through camera or gallery and
 * then crop and upload, logout, and the to-do messages. Each test starts from the rule's fresh
 * state, signs in through TestServer's helpers, and then reads the views, the intents Home queued,
 * or the server's calls and database. The static Constant.homeJsonObject is shared between the
 * login reply and Home, so tests set it to null to make Home fetch the user itself.
 */
package com.galvetia.oamanager;

import static com.galvetia.oamanager.TestServer.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.galvetia.oamanager.util.PrefUtils;
import com.galvetia.oamanger.constant.Constant;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Rule
	public final TestRule fresh = TestServer.fresh();

	/** Clicks a view of Home and returns the intent it started. */
	private static Intent clickTo(Activity home, int id) {
		click(home, id);
		// Robolectric's getNextStartedActivity removes the intent from its queue, so each call
		// reads the next started intent once; if the click started nothing it returns null.
		return shadowOf(home).getNextStartedActivity();
	}

	private static String opened(Activity home, int id) {
		// Throws a NullPointerException when the click started no activity, which fails the test
		// at that entry.
		return clickTo(home, id).getComponent().getClassName();
	}

	/** The resource the drawable of an ImageView was made from. */
	private static int drawableRes(Activity a, int id) {
		// Reads the resource id Robolectric recorded when the drawable was created, so asserts
		// compare ids such as R.drawable.nocircle rather than pixels.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void homeShowsTodayAndTheUserFromTheLoginReplyOrFromGetUserinfo() throws Exception {
		LoginActivity login = typeLogin("13800000004", "123456");
		waitFor(login::isFinishing);
		HomeActivity home = follow(login, HomeActivity.class);
		// Both expected texts are formatted from the clock in the default locale, so they match
		// whatever day the test runs; pattern E gives the short weekday name.
		assertEquals(new SimpleDateFormat("yyyy年MM月dd日").format(new Date()), text(home, R.id.text_home_date));
		assertEquals(new SimpleDateFormat("E").format(new Date()), text(home, R.id.text_home_week));
		assertEquals("市场部", text(home, R.id.text_home_department));
		assertEquals("市场经理 | 赵丽", text(home, R.id.text_home_person));
		// The login reply already carried the user, so Home must not have asked get_userinfo on
		// this first start.
		assertFalse(server.calls.contains("index.php get_userinfo"));
		// started again without the login reply (e.g. after the process was ended)
		Constant.homeJsonObject = null;
		// With the shared reply cleared, this Home has to fetch the user itself, and the wait
		// below ends once that reply is shown.
		HomeActivity again = open(HomeActivity.class);
		waitFor(() -> text(again, R.id.text_home_department).equals("市场部"));
		assertEquals("市场经理 | 赵丽", text(again, R.id.text_home_person));
		// Home stored the get_userinfo reply back into Constant.homeJsonObject, so its body,
		// including credit_line, is readable here.
		assertEquals("1", Constant.homeJsonObject.getJSONObject("body").getString("credit_line"));
	}

	@Test
	public void todoCountAndDotFollowTheServerOnEachReturnToHome() throws Exception {
		loginAs("1");
		// An ActivityController rather than open() lets the test pause and resume this same Home
		// later.
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = c.get();
		waitFor(() -> text(home, R.id.home_message_num).equals("1"));
		// With one to-do the dot uses R.drawable.nocircle; once none is left it becomes
		// R.drawable.touming, as checked at the end.
		assertEquals(R.drawable.nocircle, drawableRes(home, R.id.image_home_circle));
		// the chairman reads the log that waited for him (as LogAManagerActivity opens it), then back to Home
		Intent read = new Intent(app(), LogActivity.class).putExtra("boss", true).putExtra("blog_user_id", "2").putExtra("date", "2024-8-5");
		LogActivity log = open(LogActivity.class, read);
		// The wait ends only after the server got the show call and the loading dialog has closed,
		// so the log is already marked read before Home asks again.
		waitFor(() -> server.calls.contains("blog_interface.php show") && !log.mLoading.isShowing());
		// Home reads the count again on resume, and the wait for 0 below relies on that.
		c.pause().resume();
		waitFor(() -> text(home, R.id.home_message_num).equals("0"));
		assertEquals(R.drawable.touming, drawableRes(home, R.id.image_home_circle));
	}

	@Test
	public void eachEntryOpensItsScreenForTheUsersRole() throws Exception {
		// user, task extra, log screen, approval screen, notice screen (is_notice "0", "0", "1")
		Object[][] roles = { { "3", 0, LogActivity.class, ReplyCActivity.class, AnniuncementActivity.class },
				{ "4", 1, LogBActivity.class, ReplyBActivity.class, AnniuncementActivity.class },
				{ "1", 3, LogAManagerActivity.class, ReplyAActivity.class, ManagerAnnouncementActivity.class } };
		// Each role logs in and opens a new Home; home keeps the last one, user 1's, for the
		// checks after the loop.
		HomeActivity home = null;
		for (Object[] role : roles) {
			loginAs((String) role[0]);
			home = open(HomeActivity.class);
			Intent task = clickTo(home, R.id.ll_home_task);
			assertEquals(TaskAActivity.class.getName(), task.getComponent().getClassName());
			// role[1] is a boxed Integer and getIntExtra's int is boxed too, so assertEquals
			// compares values; -1 would show that the extra is missing.
			assertEquals(role[1], task.getIntExtra("userId", -1));
			// Each opened() call consumes one queued intent, so the entries are checked in the
			// order they were clicked.
			assertEquals(((Class<?>) role[2]).getName(), opened(home, R.id.ll_home_log));
			assertEquals(((Class<?>) role[3]).getName(), opened(home, R.id.ll_home_sp));
			assertEquals(((Class<?>) role[4]).getName(), opened(home, R.id.ll_home_ann));
		}
		// the other entries are the same for every role
		assertEquals(FileActivity.class.getName(), opened(home, R.id.ll_home_file));
		assertEquals(ProjectActivity.class.getName(), opened(home, R.id.ll_home_project));
		assertEquals(AddressBookActivity.class.getName(), opened(home, R.id.ll_home_address));
		assertEquals(MessageActivity.class.getName(), opened(home, R.id.ll_home_message));
		assertEquals(UpdatePassActivity.class.getName(), opened(home, R.id.text_home_update));
	}

	/** Taps the head and one of the popup's buttons; returns the request Home sent for its result. */
	private static Intent choose(HomeActivity home, int button) {
		click(home, R.id.image_home_head);
		// The popup is tracked by the application's shadow, so the latest one is the popup the
		// head tap just showed.
		PopupWindow pop = shadowOf(home.getApplication()).getLatestPopupWindow();
		pop.getContentView().findViewById(button).performClick();
		// Clicking a popup button must also dismiss the popup.
		assertFalse(pop.isShowing());
		// This removes the request from the queue, so crop() afterwards reads the crop request
		// that follows it.
		return shadowOf(home).getNextStartedActivityForResult().intent;
	}

	/** Answers the crop request for `picture` with a cropped bitmap; Home shows it and uploads it. */
	private void crop(HomeActivity home, Uri picture, int color) throws Exception {
		// The crop request is the next for-result intent after the camera or gallery result that
		// the caller handed in.
		Intent crop = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picture, crop.getData());
		// A 300 by 300 bitmap of one colour lets later checks tell the camera's crop from the
		// gallery's by a single pixel.
		Bitmap cropped = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(color);
		shadowOf(home).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		// Home must show the very bitmap that was returned under the data extra.
		assertEquals(cropped, ((BitmapDrawable) ((ImageView) home.findViewById(R.id.image_home_head)).getDrawable()).getBitmap());
		assertEquals("头像修改成功", waitToast());
	}

	/** The picture the server now gives as the user's head photo. */
	private byte[] served(String userId) throws Exception {
		// The URL is whatever the server stored at the last upload, so each call downloads the
		// current picture.
		String url = server.db.user(userId).getString("headimgurl");
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void headPhotoFromCameraOrGalleryIsCroppedUploadedShownAndReturnedByGetUserinfo() throws Exception {
		loginAs("3");
		HomeActivity home = open(HomeActivity.class);
		Intent camera = choose(home, R.id.btn_take_photo);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera request carries, under EXTRA_OUTPUT, the file URI where the photo should go;
		// crop() then checks that the same URI reaches the crop request.
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera answers with no intent, so Home has only its own output URI to crop.
		shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
		crop(home, photo, Color.RED);
		File uploaded = new File(photo.getPath());
		// The server's picture equals the bytes of the output file, so the upload sent that file.
		assertArrayEquals(Files.readAllBytes(uploaded.toPath()), served("3"));
		String first = server.db.user("3").getString("headimgurl");
		// from the gallery: the picked picture is cropped and uploaded in its turn
		Intent pick = choose(home, R.id.btn_check_from_gallery);
		// The gallery returns the picked URI as the result's data, and that URI is what must go to
		// crop.
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		crop(home, picked, Color.BLUE);
		String url = server.db.user("3").getString("headimgurl");
		assertNotEquals(first, url);
		// The same output file is compared again, so the gallery crop's upload also went through
		// that file.
		assertArrayEquals(Files.readAllBytes(uploaded.toPath()), served("3"));
		// Home started again asks get_userinfo, which gives the new picture, and shows it
		Constant.homeJsonObject = null;
		HomeActivity again = open(HomeActivity.class);
		ImageView head = (ImageView) again.findViewById(R.id.image_home_head);
		// Waits for the downloaded picture, which is 300 wide like the crop, rather than any
		// earlier drawable.
		waitFor(() -> ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 300);
		// The centre pixel is blue, the gallery crop's colour, so the new Home shows the second
		// upload and not the red first one.
		assertEquals(Color.BLUE, ((BitmapDrawable) head.getDrawable()).getBitmap().getPixel(150, 150));
		assertEquals(url, Constant.homeJsonObject.getJSONObject("body").getString("headimgurl"));
	}

	@Test
	public void cancelledCameraOrCropWithoutABitmapLeavesTheHeadAsItWas() throws Exception {
		loginAs("3");
		HomeActivity home = open(HomeActivity.class);
		Intent camera = choose(home, R.id.btn_take_photo);
		shadowOf(home).receiveResult(camera, Activity.RESULT_CANCELED, null);
		// A cancelled camera result starts no crop, so no further for-result intent is queued.
		assertNull(shadowOf(home).getNextStartedActivityForResult());
		// a crop app that answers with a URI instead of the bitmap under "data"
		Intent pick = choose(home, R.id.btn_check_from_gallery);
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = shadowOf(home).getNextStartedActivityForResult().intent;
		shadowOf(home).receiveResult(crop, Activity.RESULT_OK, new Intent().setData(picked).putExtra(MediaStore.EXTRA_OUTPUT, picked));
		// The head still has a drawable, and no set_user_headimg call reached the server, so a
		// crop reply without a bitmap uploads nothing.
		assertNotNull(((ImageView) home.findViewById(R.id.image_home_head)).getDrawable());
		assertFalse(server.calls.contains("index.php set_user_headimg"));
	}

	@Test
	public void logoutClearsTheSavedLoginAndTheNextStartAsksAgain() throws Exception {
		loginAs("3");
		HomeActivity home = open(HomeActivity.class);
		click(home, R.id.text_home_back);
		waitFor(home::isFinishing);
		// Logout finishes Home and starts Login; the lines below check that the saved userId is
		// emptied and this device is gone from the server's devices.
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", PrefUtils.getString("userId", "", app()));
		assertFalse(server.db.devices.containsKey("3"));
		LoginActivity login = open(LoginActivity.class);
		// With no saved login, the login screen stays instead of finishing at once.
		assertFalse(login.isFinishing());
	}

	@Test
	public void loginOnAnotherPhoneSendsThisOneBackToTheLoginScreen() throws Exception {
		loginAs("3");
		String args = "{\"mobile_phone\":\"13800000003\",\"password\":\"123456\",\"send_token\":\"1\"}";
		// Another device logs in as the same user with its own token, and the reply's error must
		// be "0" before this phone's Home opens.
		assertEquals("0", call("index.php", "login", "", "other-phone", args).getString("error"));
		HomeActivity home = open(HomeActivity.class);
		// Opening Home on this phone afterwards shows the toast, finishes Home and clears the
		// saved userId.
		assertEquals("您的账号已在别处登录,请重新登录", waitToast());
		assertTrue(home.isFinishing());
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The flags must be exactly NEW_TASK plus CLEAR_TASK, so Login replaces the whole task
		// rather than stacking on Home.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
		assertEquals("", PrefUtils.getString("userId", "", app()));
		assertFalse(open(LoginActivity.class).isFinishing());
	}

	/** Once the list shows n messages: each its type icon's resource and its texts. */
	private static List<String> messages(ListView list, int n) throws Exception {
		List<String> rows = rows(list, n);
		for (int i = 0; i < n; i++) {
			ImageView icon = (ImageView) row(list, i).findViewById(R.id.image_message_type);
			// rows() gives each row's texts, and this loop puts the icon's resource id in front so
			// the type icon is part of every compared string.
			rows.set(i, shadowOf(icon.getDrawable()).getCreatedFromResId() + " " + rows.get(i));
		}
		return rows;
	}

	@Test
	public void messagesShowEachTodoTheServerHoldsAndPullingDownReloads() throws Exception {
		MessageActivity messages = fromHome("4", R.id.ll_home_message, MessageActivity.class);
		ListView list = (ListView) messages.findViewById(R.id.xlist_message);
		List<String> rows = messages(list, 2);
		// Each row reads icon id, type, time, title and text; R.drawable.rw marks a task and
		// R.drawable.rz a log.
		assertEquals(R.drawable.rw + " 任务 2024-05-15 17:00 展会物料 钱芳的完成申请：物料已全部备齐", rows.get(0));
		assertEquals(R.drawable.rz + " 日志 2024-08-05 17:40 钱芳的日志 拜访了两家客户。", rows.get(1));
		// a new log of his staff waits for him: pull down and let go
		server.db.table("blogs").add(new JSONObject("{\"blog_id\":\"11\",\"user_id\":\"5\",\"content\":\"签了合同。\","
				+ "\"pics\":\"0\",\"is_draft\":\"0\",\"is_todo\":\"1\",\"add_time\":\"2024-08-06 18:00\"}"));
		// The added blog has is_todo "1", so the reload after pulling down must list it as a third
		// to-do.
		pullDown(list);
		// messages(list, 3) waits for three rows; the new log has the latest add_time and comes
		// last, so the rows run oldest first.
		assertEquals(R.drawable.rz + " 日志 2024-08-06 18:00 钱芳的日志 签了合同。", messages(list, 3).get(2));
	}
}
