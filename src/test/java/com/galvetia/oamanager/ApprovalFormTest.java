/*
 * Robolectric tests of the seven approval request forms against a fresh TestServer, signed in as
 * user 3. Each form is opened from RepleTypeActivity's grid and is described by a Form record: its
 * grid cell, activity class, topbar and approver view. Shared helpers pick places, times and list
 * items, attach photos and submit through the topbar's right button. The tests then inspect the
 * server's approvals and pics tables, its call log and the toasts shown. Most tests depend on
 * waiting for asynchronous server replies before asserting.
 */
package com.galvetia.oamanager;

import static com.galvetia.oamanager.TestServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import oaserver.OaServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ApprovalFormTest.ShadowPlaces.class)
public class ApprovalFormTest {

	/** Android's geocoding service has no data under Robolectric: one known place, and the address of any point. */
	@Implements(Geocoder.class)
	public static class ShadowPlaces {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			// Any point resolves to one fixed address line, carrying back the same coordinates it
			// was asked about.
			return List.of(place("北京市海淀区中关村", lat, lng));
		}

		@Implementation
		protected void getFromLocationName(String name, int max, double a, double b, double c, double d,
				Geocoder.GeocodeListener listener) {
			// Only the name "天安门" resolves; every other name gives an empty list, which the map
			// screen reports as not found.
			listener.onGeocode(name.equals("天安门") ? List.of(place("北京市东城区天安门", 39.9087, 116.3975)) : List.of());
		}

		private static Address place(String line, double lat, double lng) {
			Address address = new Address(Locale.CHINA);
			address.setAddressLine(0, line);
			address.setLatitude(lat);
			address.setLongitude(lng);
			return address;
		}
	}

	@Rule
	public final TestRule fresh = TestServer.fresh();

	@Before
	public void setUp() throws Exception {
		// Signs in as user 3, whose approver is user 2 in the seeded data.
		loginAs("3");
	}

	/** A form as RepleTypeActivity's grid opens it: its cell, class, topbar (with 提交) and approver text. */
	static class Form<T extends Activity> {
		/**
		 * cell is the form's position in RepleTypeActivity's grid; topbar holds the submit button;
		 * approver is the TextView that shows who will approve.
		 */
		final int cell, topbar, approver;
		final Class<T> cls;

		Form(int cell, Class<T> cls, int topbar, int approver) {
			this.cell = cell;
			this.cls = cls;
			this.topbar = topbar;
			this.approver = approver;
		}
	}

	/**
	 * Cells 0–6 follow the grid's order: leave, overtime, field work, purchase, expense, file and
	 * other.
	 */
	static final Form<QjTypeActivity> QJ = new Form<>(0, QjTypeActivity.class, R.id.topbar_qj, R.id.text_qj_persion);
	static final Form<JbTypeActivity> JB = new Form<>(1, JbTypeActivity.class, R.id.topbar_jb, R.id.text_jb_persion);
	static final Form<WqTypeActivity> WQ = new Form<>(2, WqTypeActivity.class, R.id.topbar_wq, R.id.text_wq_persion);
	static final Form<CgTypeActivity> CG = new Form<>(3, CgTypeActivity.class, R.id.topbar_cg, R.id.text_cg_persion);
	static final Form<BxTypeActivity> BX = new Form<>(4, BxTypeActivity.class, R.id.topbar_bx, R.id.text_bx_persion);
	static final Form<FileTypeActivity> FILE = new Form<>(5, FileTypeActivity.class, R.id.topbar_file, R.id.text_file_persion);
	static final Form<OtherTypeActivity> OTHER = new Form<>(6, OtherTypeActivity.class, R.id.topbar_other, R.id.text_other_persion);

	/** Opens a form from RepleTypeActivity's grid and waits for its approver. */
	static <T extends Activity> T openForm(Form<T> f) throws Exception {
		RepleTypeActivity reple = open(RepleTypeActivity.class);
		AdapterView<?> grid = reple.findViewById(R.id.gv_reply_type);
		// The grid's click handler only needs the position, so no view is passed.
		grid.performItemClick(null, f.cell, f.cell);
		// follow takes the activity the grid just started and builds it.
		T form = follow(reple, f.cls);
		// The approver name arrives from the server after the form opens; waiting for it means the
		// form is ready to submit.
		waitFor(() -> text(form, f.approver).length() > 0);
		return form;
	}

	/** Taps the field-work form's place row; the map answers with a point in 北京市. */
	static void pickPlace(Activity wq) {
		click(wq, R.id.ll_wq_local);
		// The place row starts the map for a result; the test answers with result code 1 and a
		// "longitude,latitude" position.
		Intent map = shadowOf(wq).getNextStartedActivityForResult().intent;
		shadowOf(wq).receiveResult(map, 1, new Intent().putExtra("position", "116.3,39.9").putExtra("city", "北京市"));
	}

	/** Taps a time row and picks the date and time of `c`. */
	private void pickTime(Activity form, int rowId, Calendar c) {
		click(form, rowId);
		// The time row shows a date dialog first; confirming it opens the time dialog.
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the main looper run the click handlers so the next dialog exists before it is
		// fetched.
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<JSONObject> approvals() {
		return server.db.table("approvals");
	}

	private JSONObject last() {
		// The most recent approval row, written by the latest submit.
		return approvals().get(approvals().size() - 1);
	}

	/** Sends a request with one picture and checks who sent it, to whom, and its picture. */
	private void sendGood(Form<?> f, Consumer<Activity> fill) throws Exception {
		Activity form = openForm(f);
		assertEquals("李明", text(form, f.approver));
		takePhoto(form);
		fill.accept(form);
		rightClick(form, f.topbar);
		assertEquals("发布成功", waitToast());
		assertTrue(form.isFinishing());
		JSONObject a = last();
		assertEquals("3", a.getString("user_id"));
		assertEquals("2", a.getString("approver_id"));
		assertEquals("1", a.getString("status"));
		// The photo just taken is the last row of the pics table.
		String pic = server.db.table("pics").get(server.db.table("pics").size() - 1).getString("pic_id");
		assertEquals("0," + pic, a.getString("pics"));
	}

	private void assertStored(String type, String title, String content) throws Exception {
		assertEquals(type, last().getString("type"));
		assertEquals(title, last().getString("title"));
		assertEquals(content, last().getString("content"));
	}

	@Test
	public void eachFormSendsAGoodRequestThatReachesTheSentListAndTheApproversTodo() throws Exception {
		sendGood(QJ, f -> {
			// Item 1 of the leave type picker is 病假, which becomes the title.
			pickItem(f, R.id.ll_qj_type, 1);
			type(f, R.id.ed_qj_reason, "感冒发烧");
		});
		// Each form stores its own type code: leave 1, field work 2, overtime 3, file 4, purchase
		// 5, expense 6, other 0.
		assertStored("1", "病假", "感冒发烧");
		sendGood(JB, f -> {
			type(f, R.id.et_jb_name, "版本上线");
			type(f, R.id.ed_jb_reason, "周六晚上发布新版本");
		});
		assertStored("3", "版本上线", "周六晚上发布新版本");
		sendGood(WQ, f -> {
			pickPlace(f);
			type(f, R.id.et_wq_name, "拜访客户");
			type(f, R.id.ed_wq_reason, "洽谈合同");
			type(f, R.id.et_wq_car, "地铁");
		});
		assertStored("2", "拜访客户", "洽谈合同");
		// Forms with extra fields also store them: vehicle here, money and number below.
		assertEquals("地铁", last().getString("vehicle"));
		sendGood(CG, f -> {
			type(f, R.id.et_cg_name, "采购电脑");
			type(f, R.id.ed_cg_content, "两台笔记本");
		});
		assertStored("5", "采购电脑", "两台笔记本");
		sendGood(BX, f -> {
			type(f, R.id.et_bx_name, "差旅报销");
			type(f, R.id.et_bx_money, "356.5");
			type(f, R.id.ed_bx_content, "北京出差");
		});
		assertStored("6", "差旅报销", "北京出差");
		assertEquals("356.5", last().getString("money"));
		sendGood(FILE, f -> {
			type(f, R.id.et_file_name, "年度计划");
			type(f, R.id.et_file_num, "技字2024-01");
			pickItem(f, R.id.ll_file_bm, 4);
			pickItem(f, R.id.ll_file_type, 2);
			type(f, R.id.ed_file_reason, "请审阅");
		});
		assertStored("4", "年度计划", "请审阅");
		assertEquals("技字2024-01", last().getString("number"));
		sendGood(OTHER, f -> {
			type(f, R.id.et_other_name, "借用会议室");
			type(f, R.id.ed_cg_reason, "周五下午开会");
		});
		assertStored("0", "借用会议室", "周五下午开会");

		// my sent list: seven pending requests, newest first, each waiting for 李明
		ReplyCActivity sent = open(ReplyCActivity.class);
		// rows waits for seven rows. The newest request comes first, so row 0 is the "other" form
		// and row 6 is the leave request.
		List<String> rows = rows(sent.findViewById(R.id.mlist_mysendno), 7);
		assertTrue(rows.get(0), rows.get(0).startsWith("借用会议室 ") && rows.get(0).endsWith("等待李明审批中... 其他"));
		assertTrue(rows.get(6), rows.get(6).startsWith("病假 ") && rows.get(6).endsWith("请假"));

		// 李明's to-do list
		loginAs("2");
		ListView todos = open(MessageActivity.class).findViewById(R.id.xlist_message);
		// The to-do rows load asynchronously; only rows beginning "审批 " count.
		waitFor(() -> rows(todos).stream().filter(row -> row.startsWith("审批 ")).count() == 7);
		String first = rows(todos).stream().filter(row -> row.startsWith("审批 ")).findFirst().get();
		// The first approval row is the leave request, the first one sent.
		assertTrue(first, first.endsWith(" 张伟的请假申请 病假"));
	}

	@Test
	public void eachFormRefusesWithItsMessage() throws Exception {
		// empty fields: the server refuses them
		for (Form<?> f : List.of(QJ, JB, WQ, CG, FILE, OTHER)) {
			Activity form = openForm(f);
			rightClick(form, f.topbar);
			assertEquals(f.cls.getSimpleName(), "发布失败", waitToast());
			assertFalse(form.isFinishing());
		}
		// a start after the end, before any request
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		// Call log size before these checks, so that only calls made afterwards are inspected at
		// the end.
		int calls = server.calls.size();
		List<Form<?>> timed = List.of(QJ, JB, WQ);
		// Indexed together with timed: each form's end-time row.
		int[] endRows = { R.id.ll_qi_etime, R.id.ll_jb_etime, R.id.ll_wq_etime };
		for (int i = 0; i < timed.size(); i++) {
			Activity form = openForm(timed.get(i));
			// An end of yesterday lies before the form's start time, so the form refuses before
			// contacting the server.
			pickTime(form, endRows[i], yesterday);
			rightClick(form, timed.get(i).topbar);
			assertEquals("起始时间必须小于结束时间", waitToast());
		}
		// an amount not above 0
		BxTypeActivity bx = openForm(BX);
		type(bx, R.id.et_bx_name, "打车");
		type(bx, R.id.ed_bx_content, "见客户");
		// Both "0" and an empty amount are refused as not greater than zero.
		for (String money : new String[] { "0", "" }) {
			type(bx, R.id.et_bx_money, money);
			rightClick(bx, BX.topbar);
			assertEquals("请输入正确的金额", waitToast());
		}
		// None of the refused submissions in this second group reached the server's add call.
		assertFalse(server.calls.subList(calls, server.calls.size()).contains("approvals_interface.php add"));
		// The server also refused the empty forms, so no approval was stored at all.
		assertTrue(approvals().isEmpty());
	}

	@Test
	public void picturesAreUploadedShownViewedAndDeleted() throws Exception {
		// 请假 deletes on the server (the seed holds pictures of its own before these)
		int seeded = server.db.table("pics").size();
		QjTypeActivity qj = openForm(QJ);
		takePhoto(qj);
		pickPicture(qj);
		AdapterView<?> grid = qj.findViewById(R.id.gv_qj_image);
		assertEquals(2, grid.getAdapter().getCount());
		String second = server.db.table("pics").get(seeded + 1).getString("pic_id");
		// The uploaded bytes are stored under the picture URL with the server base removed.
		assertNotNull(server.db.blobs.get(server.db.table("pics").get(seeded).getString("url").substring(OaServer.BASE.length())));
		// Tapping a thumbnail opens the picture viewer layer and hides the form.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.image_writelog).performClick();
		assertEquals(View.VISIBLE, qj.findViewById(R.id.rl_log).getVisibility());
		assertEquals(View.GONE, qj.findViewById(R.id.rl_qj).getVisibility());
		click(qj, R.id.image_trash);
		assertEquals("删除图片成功", waitToast());
		assertEquals(1, grid.getAdapter().getCount());
		// Deleting from the leave form removes the server row, so the row at index seeded is now
		// the second picture.
		assertEquals(seeded + 1, server.db.table("pics").size());
		assertEquals(second, server.db.table("pics").get(seeded).getString("pic_id"));
		pickItem(qj, R.id.ll_qj_type, 0);
		type(qj, R.id.ed_qj_reason, "回老家");
		rightClick(qj, QJ.topbar);
		assertEquals("发布成功", waitToast());
		// Only the remaining picture is sent.
		assertEquals("0," + second, last().getString("pics"));

		// 报销 only forgets it
		BxTypeActivity bx = openForm(BX);
		takePhoto(bx);
		takePhoto(bx);
		grid = bx.findViewById(R.id.gv_bx_image);
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.image_writelog).performClick();
		click(bx, R.id.image_trash);
		assertEquals(1, grid.getAdapter().getCount());
		// The expense photos took indexes seeded + 1 and seeded + 2. Removing one from the grid
		// doesn't delete its row, so the table holds seeded + 3 rows.
		assertEquals(seeded + 3, server.db.table("pics").size());
		type(bx, R.id.et_bx_name, "打印纸");
		type(bx, R.id.et_bx_money, "80");
		type(bx, R.id.ed_bx_content, "两箱");
		rightClick(bx, BX.topbar);
		assertEquals("发布成功", waitToast());
		// Grid entry 1 was removed, so the request carries the first expense photo, at index
		// seeded + 1.
		assertEquals("0," + server.db.table("pics").get(seeded + 1).getString("pic_id"), last().getString("pics"));
	}

	@Test
	public void aPhotoTakenWhileTheFormIsRecreatedIsUploaded() throws Exception {
		// Built through a controller so the same form can be recreated mid-flow.
		ActivityController<BxTypeActivity> c = Robolectric.buildActivity(BxTypeActivity.class).setup();
		waitFor(() -> text(c.get(), BX.approver).length() > 0);
		click(c.get(), R.id.image_writelog_camera);
		Intent camera = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		// the camera takes a while (the form names its files by the second) and writes its file; meanwhile the form is rebuilt
		Thread.sleep(1100);
		// Stands in for the camera app by writing the PNG to the path passed in EXTRA_OUTPUT.
		Files.write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), PNG);
		c.recreate();
		// The camera result goes to the rebuilt instance, as Android delivers it after recreation.
		shadowOf(c.get()).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals("图片上传成功", waitToast());
		AdapterView<?> grid = c.get().findViewById(R.id.gv_bx_image);
		assertEquals(1, grid.getAdapter().getCount());
	}

	@Test
	public void fieldWorkSendsThePlacePickedInMyMap() throws Exception {
		// Device location as latitude, longitude; the map shows coordinates longitude first,
		// "116.31,39.98".
		locate(39.98, 116.31);
		WqTypeActivity wq = openForm(WQ);
		click(wq, R.id.ll_wq_local);
		MyMapActivity map = follow(wq, MyMapActivity.class);
		waitFor(() -> text(map, R.id.bmapView).equals("地址：北京市海淀区中关村\n坐标：116.31,39.98"));
		type(map, R.id.et_main_map, "火星基地");
		click(map, R.id.btn_main_map);
		assertEquals("没有找到该地点", waitToast());
		type(map, R.id.et_main_map, "天安门");
		click(map, R.id.btn_main_map);
		waitFor(() -> text(map, R.id.bmapView).startsWith("地址：北京市东城区天安门"));
		click(map, R.id.image_main_finish);
		assertTrue(map.isFinishing());
		assertEquals(1, shadowOf(map).getResultCode());
		// The map's result is handed to the form explicitly, with the same result code 1 the map
		// set.
		shadowOf(wq).receiveResult(new Intent(wq, MyMapActivity.class), 1, shadowOf(map).getResultIntent());
		assertEquals("北京市东城区天安门", text(wq, R.id.et_wq_address));
		type(wq, R.id.et_wq_name, "看场地");
		type(wq, R.id.ed_wq_reason, "活动选址");
		rightClick(wq, WQ.topbar);
		assertEquals("发布成功", waitToast());
		assertEquals("北京市东城区天安门", last().getString("address"));
		// The stored points come from the searched place, again longitude first.
		assertEquals("116.3975,39.9087", last().getString("points"));
	}

	@Test
	public void pickersFillTheFormsAndTheirChoicesAreSent() throws Exception {
		QjTypeActivity qj = openForm(QJ);
		pickItem(qj, R.id.ll_qj_type, 2);
		assertEquals("年假", text(qj, R.id.et_qj_name));
		Calendar start = Calendar.getInstance();
		// A date in 2031 keeps the start after the current time, and the end is four days later,
		// so the time check passes.
		start.set(2031, Calendar.MARCH, 2, 9, 0);
		Calendar end = (Calendar) start.clone();
		end.set(2031, Calendar.MARCH, 6, 18, 30);
		pickTime(qj, R.id.ll_qi_stime, start);
		pickTime(qj, R.id.ll_qi_etime, end);
		// Rows show month and day as "MM月dd日" and time as "HH:mm", while the stored values use
		// "yyyy-MM-dd HH:mm".
		assertEquals("03月02日 09:00", text(qj, R.id.text_qj_smonth) + " " + text(qj, R.id.text_qj_shour));
		assertEquals("03月06日 18:30", text(qj, R.id.text_qj_emonth) + " " + text(qj, R.id.text_qj_ehour));
		type(qj, R.id.ed_qj_reason, "出游");
		rightClick(qj, QJ.topbar);
		assertEquals("发布成功", waitToast());
		assertEquals("年假", last().getString("title"));
		assertEquals("2031-03-02 09:00", last().getString("start_time"));
		assertEquals("2031-03-06 18:30", last().getString("end_time"));

		FileTypeActivity file = openForm(FILE);
		// Department item 5 is 市场部 and type item 0 is 通知.
		pickItem(file, R.id.ll_file_bm, 5);
		pickItem(file, R.id.ll_file_type, 0);
		assertEquals("市场部", text(file, R.id.et_file_bm));
		assertEquals("通知", text(file, R.id.et_file_type));
		type(file, R.id.et_file_name, "放假安排");
		type(file, R.id.et_file_num, "市字3号");
		type(file, R.id.ed_file_reason, "五一放假");
		rightClick(file, FILE.topbar);
		assertEquals("发布成功", waitToast());
		assertEquals("市场部", last().getString("rank_name"));
		assertEquals("通知", last().getString("sign_type"));
		// The chosen department's responsible user is sent as rank_user_id.
		assertEquals("2", last().getString("rank_user_id"));
	}
}
