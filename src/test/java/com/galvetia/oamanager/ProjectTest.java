/*
 * Robolectric tests for the project screens against the shared TestServer: the list, creating and
 * editing a project, pausing, archiving and deleting it, its task tabs, chosen process, records
 * and statistics. Each test logs in as a seeded user, may move seeded tasks into a project or add
 * rows straight into server.db, then drives the screens and checks what they show and what the
 * server stored. Pickers are started for a result, opened with the same intent and fed back
 * through pick and returnTo, so the calling screen receives the picker's real result. Some tests
 * hold server.db's monitor to keep replies back while screens reload or are destroyed.
 */
package com.galvetia.oamanager;

import static com.galvetia.oamanager.TestServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvetia.oamanager.ui.CirclePercentView;
import com.galvetia.oamanager.ui.CustomExpandableListView;
import com.galvetia.oamanger.constant.Constant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProjectTest {

	/**
	 * Every test runs under this rule from TestServer; the expected rows and counts assume each
	 * test starts from the same seed.
	 */
	@Rule
	public final TestRule fresh = TestServer.fresh();

	/** Seeded tasks moved into a project (the seed keeps its projects empty, so the task lists stay as they are). */
	private void intoProject(String projectId, String... taskIds) throws Exception {
		for (String id : taskIds) {
			server.db.find("tasks", "task_id", id).put("project_id", projectId);
		}
	}

	private JSONObject project(String id) {
		return server.db.find("projects", "id", id);
	}

	/** A project's screen as ProjectActivity opens it, once its header has come. */
	private static ProjectInfoActivity info(int id, String title) throws Exception {
		// The stop button gets its listener only once the project's header reply is handled, so
		// waiting for it means the screen is ready for clicks.
		ProjectInfoActivity a = open(ProjectInfoActivity.class, new Intent(app(), ProjectInfoActivity.class).putExtra("projectId", id).putExtra("title", title));
		waitFor(() -> a.findViewById(R.id.ll_projectinfo_stop).hasOnClickListeners());
		return a;
	}

	/** Starts a picker screen for a result, lets it choose, and hands its result back. */
	private static <T extends Activity> T pick(Activity from, int id, Class<T> cls) {
		// The click must start an activity for a result; its intent is checked against cls and
		// then reused to open the picker, so extras such as a customer id carry over.
		click(from, id);
		IntentForResult req = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(cls.getName(), req.intent.getComponent().getClassName());
		return open(cls, req.intent);
	}

	private static void returnTo(Activity from, Activity picker) {
		// The picker must have finished; its result code and intent are delivered to the caller as
		// the result of the request made under the picker's own intent.
		assertTrue(picker.isFinishing());
		shadowOf(from).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** Opens the search bar, types and presses the keyboard's search key. */
	private static void search(Activity a, int bar, int field, String query) {
		click(a, bar);
		type(a, field, query);
		((TextView) a.findViewById(field)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** Submits the new project and returns the toast. */
	private static String submit(WriteProjectActivity w) throws Exception {
		rightClick(w, R.id.topbar_writeproject_new);
		return waitToast();
	}

	private static String day(int fromToday) {
		// The long literal keeps the product from overflowing int: 30 days is 2,592,000,000 ms,
		// above Integer.MAX_VALUE of 2,147,483,647. The date uses the default time zone, as the
		// screens do.
		return new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis() + fromToday * 86400000L);
	}

	/**
	 * Joins the values with single spaces; optString gives an empty string for a missing key, so a
	 * missing field shows as two spaces in a row.
	 */
	private static String fields(JSONObject o, String... keys) {
		StringBuilder sb = new StringBuilder();
		for (String k : keys) {
			sb.append(sb.length() == 0 ? "" : " ").append(o.optString(k));
		}
		return sb.toString();
	}

	@Test
	public void listShowsEachProjectWithLogoNameTasksAndState() throws Exception {
		intoProject("1", "3", "4");
		loginAs("3");
		ProjectActivity a = open(ProjectActivity.class);
		ListView list = (ListView) a.findViewById(R.id.xlist_project_index);
		// Tasks 3 and 4 moved into project 1 give its ratio 1/2, one of the two being done; the
		// other projects hold no tasks and show 0/0.
		assertEquals(Arrays.asList("官网维护 完成人物比例0/0 完成", "六月展会 完成人物比例0/0 暂停", "新版客户端 完成人物比例1/2 进行中"), rows(list, 3));
		ImageView logo = (ImageView) row(list, 2).findViewById(R.id.circle_project_item);
		// The logo arrives later, so the test waits until the row shows a bitmap 48 pixels wide.
		waitFor(() -> logo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 48);
		// The third row is project 1, and its id is passed as an int extra together with its
		// title.
		Intent next = tap(list, 2);
		assertEquals(1, next.getIntExtra("projectId", 0));
		assertEquals("新版客户端", next.getStringExtra("title"));
	}

	@Test
	public void bossCreatesAProjectWithLogoCustomerContractProcessAndPerson() throws Exception {
		loginAs("1");
		ProjectActivity list = open(ProjectActivity.class);
		rightClick(list, R.id.topbar_project_boss);
		WriteProjectActivity w = follow(list, WriteProjectActivity.class);
		// The person in charge is filled in from a reply, so the test waits for it before
		// submitting.
		waitFor(() -> text(w, R.id.text_writeproject_fzr).equals("总经办\t\t王建国"));
		assertEquals("请上传项目logo", submit(w));
		// logo: a cancelled camera starts no crop, a crop without a bitmap changes nothing; then camera, crop, upload
		click(w, R.id.circle_writeproject);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_take_photo).performClick();
		// A cancelled camera must not be followed by a crop request.
		shadowOf(w).receiveResult(shadowOf(w).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		IntentForResult none = shadowOf(w).peekNextStartedActivityForResult();
		assertFalse(none != null && "com.android.camera.action.CROP".equals(none.intent.getAction()));
		click(w, R.id.circle_writeproject);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_take_photo).performClick();
		shadowOf(w).receiveResult(shadowOf(w).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		// A crop result without a bitmap under "data" must not upload anything.
		shadowOf(w).receiveResult(shadowOf(w).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("return-data", true));
		assertFalse(server.calls.contains("project_interface.php upload_img"));
		click(w, R.id.circle_writeproject);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_take_photo).performClick();
		shadowOf(w).receiveResult(shadowOf(w).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		// Only a crop that returns a bitmap, here 300 by 300, leads to the upload and its success
		// toast.
		shadowOf(w).receiveResult(shadowOf(w).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
		assertEquals("头像修改成功", waitToast());
		// Each submit is refused at the first missing field, in the order name, customer,
		// contract, description, dates.
		assertEquals("项目名称不允许为空", submit(w));
		type(w, R.id.et_writeproject_name, "客户\"回访\"系统");
		assertEquals("请选择所属客户", submit(w));
		click(w, R.id.ll_writeproject_ht);
		// The contract picker will not open until a customer is chosen.
		assertEquals("请先选择所属客户", waitToast());
		// customer: the list, then a search
		KhListActivity kh = pick(w, R.id.ll_writeproject_kh, KhListActivity.class);
		ListView khList = (ListView) kh.findViewById(R.id.mlist_kh);
		assertEquals(Arrays.asList("华信科技有限公司", "远航贸易有限公司", "青禾医疗器械公司"), rows(khList, 3));
		search(kh, R.id.view_search_touming, R.id.et_kh_search, "远航");
		assertEquals(Arrays.asList("远航贸易有限公司"), rows(khList, 1));
		tap(khList, 0);
		returnTo(w, kh);
		assertEquals("远航贸易有限公司", text(w, R.id.text_writeproject_kh));
		assertEquals("请选择合同编号", submit(w));
		// contract of that customer: the list, a search that finds nothing, one that finds it
		HtListActivity ht = pick(w, R.id.ll_writeproject_ht, HtListActivity.class);
		ListView htList = (ListView) ht.findViewById(R.id.mlist_ht);
		// The contract list holds only the chosen customer's contract.
		assertEquals(Arrays.asList("【HT2024012】展会推广合同 \t远航贸易有限公司"), rows(htList, 1));
		// Searching for another customer's contract code finds nothing and shows the no-info text;
		// a search that matches hides it again.
		search(ht, R.id.view_ht_touming, R.id.et_ht_search, "HT2024001");
		waitFor(() -> ht.findViewById(R.id.text_ht_noinfo).getVisibility() == View.VISIBLE);
		search(ht, R.id.view_ht_touming, R.id.et_ht_search, "展会");
		waitFor(() -> ht.findViewById(R.id.text_ht_noinfo).getVisibility() == View.GONE);
		tap(htList, 0);
		returnTo(w, ht);
		assertEquals("HT2024012", text(w, R.id.text_writeproject_bh));
		assertEquals("项目描述不允许为空", submit(w));
		type(w, R.id.et_writeproject_content, "做一套客户回访系统");
		// dates: both default to today, and the end may not be today; the start may not be past
		assertEquals("起始时间必须小于结束时间", submit(w));
		// A start in the past is refused even with a valid end.
		type(w, R.id.text_writeproject_start, day(-1));
		type(w, R.id.text_writeproject_end, day(30));
		assertEquals("项目起始时间必须大于当前时间", submit(w));
		type(w, R.id.text_writeproject_start, day(1));
		// An end before the start is refused with the same toast as equal dates.
		type(w, R.id.text_writeproject_end, day(-2));
		assertEquals("起始时间必须小于结束时间", submit(w));
		type(w, R.id.text_writeproject_end, day(30));
		// process and person in charge
		LcListActivity lc = pick(w, R.id.ll_writeproject_lc, LcListActivity.class);
		ListView lcList = (ListView) lc.findViewById(R.id.mlist_lc);
		assertEquals(Arrays.asList("软件交付流程", "市场推广流程"), rows(lcList, 2));
		// Choosing a process takes a tap on its image, then the top bar's right button to confirm.
		row(lcList, 0).findViewById(R.id.image_lclist_item).performClick();
		rightClick(lc, R.id.topbar_lcList);
		returnTo(w, lc);
		assertEquals("软件交付流程", text(w, R.id.text_writeproject_lc));
		pickItem(w, R.id.ll_writeproject_fzr, 1);
		assertEquals("技术部\t\t李明", text(w, R.id.text_writeproject_fzr));
		assertEquals("发布成功", submit(w));
		assertTrue(w.isFinishing());

		JSONObject p = server.db.find("projects", "name", "客户\"回访\"系统");
		// Status "2" is what the list then shows as running; customer, contract, process and
		// person come from the pickers.
		assertEquals("做一套客户回访系统 2 李明 技术部 2 HT2024012 1 软件交付流程 2",
				fields(p, "description", "person_id", "person_name", "rank_name", "customer_id", "agreement_code", "process_id", "process_name", "status"));
		// The logo is the url of the last uploaded picture.
		assertEquals(server.db.table("pics").get(server.db.table("pics").size() - 1).getString("url"), p.getString("logo"));
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		// Start and end are stored in seconds, hence the multiplication by 1000 before formatting.
		assertEquals(day(1) + " " + day(30), f.format(p.getLong("start_time") * 1000) + " " + f.format(p.getLong("end_time") * 1000));
		// With three seeded projects, the new one is first of four rows.
		assertEquals("客户\"回访\"系统 完成人物比例0/0 进行中", rows((ListView) open(ProjectActivity.class).findViewById(R.id.xlist_project_index), 4).get(0));
	}

	@Test
	public void editPauseStartArchiveAndDeleteShowInTheListAndTheLog() throws Exception {
		loginAs("2");
		ProjectInfoActivity a = info(1, "新版客户端");
		click(a, R.id.ll_projectinfo_all);
		// The same button toggles the project: status 5 when paused, back to 2 when started again.
		click(a, R.id.ll_projectinfo_stop);
		assertEquals("项目已暂停", waitToast());
		assertEquals("5", project("1").getString("status"));
		click(a, R.id.ll_projectinfo_stop);
		assertEquals("项目已开始", waitToast());
		assertEquals("2", project("1").getString("status"));
		click(a, R.id.ll_projectinfo_set);
		WriteProjectActivity w = follow(a, WriteProjectActivity.class);
		// The edit screen fills its fields from a reply, so the test waits for the name.
		waitFor(() -> text(w, R.id.et_writeproject_name).equals("新版客户端"));
		assertEquals("技术部\t\t李明 华信科技有限公司 HT2024001", text(w, R.id.text_writeproject_fzr) + " " + text(w, R.id.text_writeproject_kh) + " " + text(w, R.id.text_writeproject_bh));
		type(w, R.id.et_writeproject_name, "新版客户端二期");
		type(w, R.id.text_writeproject_start, day(1));
		type(w, R.id.text_writeproject_end, day(60));
		rightClick(w, R.id.topbar_writeproject);
		assertEquals("发布成功", waitToast());
		// After the edit, the contract code is kept and process_id is stored as 0.
		assertEquals("新版客户端二期 HT2024001 0", fields(project("1"), "name", "agreement_code", "process_id"));
		// archive from the project's settings, with a reason
		WriteProjectActivity set = open(WriteProjectActivity.class, new Intent(app(), WriteProjectActivity.class).putExtra("projectId", 1));
		click(set, R.id.ll_writeproject_finish);
		FinshProjectActivity finish = follow(set, FinshProjectActivity.class);
		assertEquals("归档理由", text(finish, R.id.text_finish_title));
		// An empty reason is refused before anything is archived.
		click(finish, R.id.btn_finish_ok);
		assertEquals("归档理由不允许为空", waitToast());
		type(finish, R.id.et_finish_content, "一期完成");
		click(finish, R.id.btn_finish_ok);
		assertEquals("归档成功", waitToast());
		// A successful archive starts the project list.
		assertEquals(ProjectActivity.class.getName(), shadowOf(finish).getNextStartedActivity().getComponent().getClassName());
		// and delete another
		set = open(WriteProjectActivity.class, new Intent(app(), WriteProjectActivity.class).putExtra("projectId", 2));
		click(set, R.id.ll_writeproject_delete);
		FinshProjectActivity delete = follow(set, FinshProjectActivity.class);
		assertEquals("删除理由", text(delete, R.id.text_finish_title));
		type(delete, R.id.et_finish_content, "客户取消");
		click(delete, R.id.btn_finish_ok);
		assertEquals("提交删除理由成功", waitToast());
		// The archived project now shows as finished and the deleted project 2 is no longer
		// listed, leaving two rows.
		assertEquals(Arrays.asList("官网维护 完成人物比例0/0 完成", "新版客户端二期 完成人物比例0/0 完成"),
				rows((ListView) open(ProjectActivity.class).findViewById(R.id.xlist_project_index), 2));

		click(a, R.id.ll_projectinfo_jl);
		DoJlActivity log = follow(a, DoJlActivity.class);
		List<String> rows = rows((ListView) log.findViewById(R.id.mlist_dojl), 5);
		String today = day(0);
		// The log lists the newest action first: four actions today by the logged-in user, with
		// the creation by another user the oldest.
		assertEquals(Arrays.asList("李明 " + today + " 归档了项目，理由：一期完成", "李明 " + today + " 修改了项目信息", "李明 " + today + " 开始了项目",
				"李明 " + today + " 暂停了项目"), rows.subList(0, 4));
		assertTrue(rows.get(4).startsWith("王建国 ") && rows.get(4).endsWith(" 创建了项目"));
		DoJlActivity deleted = open(DoJlActivity.class, new Intent(app(), DoJlActivity.class).putExtra("projectId", 2));
		// The deleted project keeps its log, with the deletion and its reason on top.
		assertEquals("李明 " + today + " 删除了项目，理由：客户取消", rows((ListView) deleted.findViewById(R.id.mlist_dojl), 3).get(0));
	}

	@Test
	public void tabsShowTheTasksByStateAndOpenTheRightScreenForTheRole() throws Exception {
		// Tasks 2 to 6 are spread over the five state tabs.
		intoProject("1", "2", "3", "4", "5", "6");
		loginAs("2");
		ProjectInfoActivity a = info(1, "新版客户端");
		ViewPager pager = (ViewPager) a.findViewById(R.id.vp_projectinfo);
		ListView drafts = tab(pager, 0, R.id.mlist_projectinfo);
		assertEquals(Arrays.asList("性能优化 执行者：张伟 进度：0% 截止日期：2024-05-20"), rows(drafts, 1));
		Intent next = tap(drafts, 0);
		// A draft opens the task editor with isCaoGao 1 and task id 5.
		assertEquals(WriteTaskActivity.class.getName() + " 1 5", next.getComponent().getClassName() + " " + next.getIntExtra("isCaoGao", 0) + " " + next.getStringExtra("task_id"));
		ListView running = tab(pager, 1, R.id.mlist_projectinfo);
		// Only the first word of each row, the task name, is compared.
		assertEquals(Arrays.asList("服务器巡检", "登录页改版"), Arrays.asList(rows(running, 2).get(0).split(" ")[0], rows(running, 2).get(1).split(" ")[0]));
		// For this user, the second running task opens its detail screen, while the first is
		// refused with a no-permission toast.
		assertEquals(TaskInfoActivity.class.getName(), tap(running, 1).getComponent().getClassName());
		tap(running, 0);
		assertEquals("您没有此权限！", waitToast());
		assertTrue(rows(tab(pager, 2, R.id.mlist_projectinfo), 1).get(0).startsWith("展会物料"));
		// Tab 3 holds no task of this project, so its list stays empty.
		assertEquals(0, rows(tab(pager, 3, R.id.mlist_projectinfo), 0).size());
		ListView done = tab(pager, 4, R.id.mlist_projectinfo);
		assertEquals(Arrays.asList("整理测试用例 执行者：张伟 进度：100% 截止日期：2024-05-09"), rows(done, 1));
		assertEquals(TaskYwcActivity.class.getName(), tap(done, 0).getComponent().getClassName());

		loginAs("3");
		ProjectInfoActivity staff = info(1, "新版客户端");
		// Staff see no drafts.
		assertEquals(0, rows(tab((ViewPager) staff.findViewById(R.id.vp_projectinfo), 0, R.id.mlist_projectinfo), 0).size());
		running = tab((ViewPager) staff.findViewById(R.id.vp_projectinfo), 1, R.id.mlist_projectinfo);
		rows(running, 2);
		next = tap(running, 0);
		// For staff, a running task opens the unfinished-task screen instead, with task id 3.
		assertEquals(TaskWwcActivity.class.getName() + " 3", next.getComponent().getClassName() + " " + next.getStringExtra("task_id"));
		done = tab((ViewPager) staff.findViewById(R.id.vp_projectinfo), 4, R.id.mlist_projectinfo);
		rows(done, 1);
		assertEquals(TaskYwcActivity.class.getName(), tap(done, 0).getComponent().getClassName());
		click(staff, R.id.ll_projectinfo_stop);
		// Staff may not pause or start the project.
		assertEquals("没有操作权限", waitToast());
	}

	@Test
	public void chosenProcessIsStoredAndItsStepsShow() throws Exception {
		loginAs("2");
		ProjectInfoActivity a = info(1, "新版客户端");
		rightClick(a, R.id.topbar_projectinfo);
		// Without a chosen process, the top bar button opens this panel rather than a new task.
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_projectinfo_two).getVisibility());
		click(a, R.id.ll_projectinfo_more);
		LcListActivity lc = follow(a, LcListActivity.class);
		ListView list = (ListView) lc.findViewById(R.id.mlist_lc);
		rows(list, 2);
		row(list, 1).findViewById(R.id.ll_lclist_item).performClick();
		LcInfoActivity steps = follow(lc, LcInfoActivity.class);
		// Tapping a row body opens that process's steps; only the image selects it.
		assertEquals(Arrays.asList("方案策划 市场部负责 负责人：赵丽", "物料制作 市场部负责 负责人：钱芳"), rows((ListView) steps.findViewById(R.id.mlist_lcinfo), 2));
		rightClick(lc, R.id.topbar_lcList);
		// Confirming with nothing selected is refused.
		assertEquals("请选择流程", waitToast());
		row(list, 1).findViewById(R.id.image_lclist_item).performClick();
		rightClick(lc, R.id.topbar_lcList);
		assertEquals("流程选择成功", waitToast());
		// The second process is stored on project 1 by id and name.
		assertEquals("2 市场推广流程", fields(project("1"), "process_id", "process_name"));
		// with a process, the add button goes straight to a new task of the project
		ProjectInfoActivity again = info(1, "新版客户端");
		rightClick(again, R.id.topbar_projectinfo);
		Intent next = shadowOf(again).getNextStartedActivity();
		// Once the project has a process, the same button starts a new task carrying projectId 1.
		assertEquals(WriteTaskActivity.class.getName() + " 1", next.getComponent().getClassName() + " " + next.getIntExtra("projectId", 0));
		// a task's process, as TaskWwc1Activity asks for it
		lc = open(LcListActivity.class, new Intent(app(), LcListActivity.class).putExtra("taskId", "1").putExtra("projectId", 0));
		list = (ListView) lc.findViewById(R.id.mlist_lc);
		rows(list, 2);
		row(list, 1).findViewById(R.id.image_lclist_item).performClick();
		rightClick(lc, R.id.topbar_lcList);
		assertEquals("流程选择成功", waitToast());
		assertEquals("2", server.db.find("tasks", "task_id", "1").getString("process_id"));
	}

	@Test
	public void projectRecordsAreAddedEditedAndDeleted() throws Exception {
		loginAs("2");
		ProjectInfoActivity a = info(1, "新版客户端");
		click(a, R.id.ll_projectinfo_xmjl);
		Intent records = shadowOf(a).getNextStartedActivity();
		// The list is opened from the intent the records button started, so reopening it later
		// with the same intent shows the same project.
		XmjlActivity x = open(XmjlActivity.class, records);
		ListView list = (ListView) x.findViewById(R.id.mlist_xmjl);
		// Each row joins date, edit and delete labels and the content.
		assertEquals(Arrays.asList("2024-05-07 编辑 删除 和客户确认了首版需求。"), rows(list, 1));
		rightClick(x, R.id.topbar_xmjl);
		WriteXmjlActivity w = follow(x, WriteXmjlActivity.class);
		rightClick(w, R.id.topbar_writexmjl);
		// Empty content is refused.
		assertEquals("项目记录内容不允许为空", waitToast());
		type(w, R.id.et_writexmjl, "客户要求\"加急\"");
		rightClick(w, R.id.topbar_writexmjl);
		assertEquals("发布项目记录成功", waitToast());
		x = open(XmjlActivity.class, records);
		list = (ListView) x.findViewById(R.id.mlist_xmjl);
		// The new record, dated today, comes before the seeded one.
		assertEquals(day(0) + " 编辑 删除 客户要求\"加急\"", rows(list, 2).get(0));
		row(list, 0).findViewById(R.id.text_xmjl_update).performClick();
		WriteXmjlActivity edit = follow(x, WriteXmjlActivity.class);
		// The editor shows the record's date with slashes in place of dashes.
		assertEquals(day(0).replace("-", "/") + " 客户要求\"加急\"", text(edit, R.id.text_writexmjl_date) + " " + text(edit, R.id.et_writexmjl));
		type(edit, R.id.et_writexmjl, "客户要求六月底上线");
		rightClick(edit, R.id.topbar_writexmjl);
		assertEquals("修改项目记录成功", waitToast());
		// Row 1 is the seeded record, so after the deletion only the edited one is left.
		row(list, 1).findViewById(R.id.text_xmjl_delete).performClick();
		assertEquals("删除记录成功", waitToast());
		assertEquals(Arrays.asList(day(0) + " 编辑 删除 客户要求六月底上线"), rows(list, 1));
		// The server keeps exactly one record for project 1.
		assertEquals(1, server.db.all("project_events", "project_id", "1").size());
		// people who may not change the project only read its records
		loginAs("3");
		ListView read = (ListView) open(XmjlActivity.class, new Intent(app(), XmjlActivity.class).putExtra("projectId", 1)).findViewById(R.id.mlist_xmjl);
		// For this user, the row has no edit or delete labels.
		assertEquals(Arrays.asList(day(0) + " 客户要求六月底上线"), rows(read, 1));
	}

	@Test
	public void statisticsShowProgressPerPersonAndWorkload() throws Exception {
		// Four tasks go into project 1, but the summary counts three, one of them done.
		intoProject("1", "1", "3", "4", "5");
		loginAs("2");
		ProjectInfoActivity a = info(1, "新版客户端");
		click(a, R.id.ll_projectinfo_tj);
		TjActivity tj = follow(a, TjActivity.class);
		ViewPager pager = (ViewPager) tj.findViewById(R.id.vp_tj);
		// the layout shows "0/0" until the reply has come
		waitFor(() -> pager.getChildCount() > 0 && !text(tj, R.id.text_jd_per).equals("0/0"));
		// 1/3 in integer percent is 33, which the circle view holds in its private field, read by
		// reflection.
		assertEquals("1/3", text(tj, R.id.text_jd_per));
		Field percent = CirclePercentView.class.getDeclaredField("percent");
		percent.setAccessible(true);
		assertEquals(33, percent.getInt(tj.findViewById(R.id.cpv_jd)));
		CustomExpandableListView people = (CustomExpandableListView) tj.findViewById(R.id.cel_jd);
		ExpandableListAdapter jd = people.getExpandableListAdapter();
		List<String> groups = new ArrayList<String>();
		List<Integer> speeds = new ArrayList<Integer>();
		for (int i = 0; i < jd.getGroupCount(); i++) {
			// Group texts and child titles go into one flat list, while each child's progress goes
			// into speeds.
			groups.add(texts(jd.getGroupView(i, false, null, people)).replace('\n', ' ').trim());
			for (int j = 0; j < jd.getChildrenCount(i); j++) {
				View child = jd.getChildView(i, j, false, null, people);
				groups.add(childText(child, R.id.text_childitem_title));
				speeds.add(((ProgressBar) child.findViewById(R.id.progressBar_childitem)).getProgress());
			}
		}
		assertEquals(Arrays.asList("李明 0/1", "新版客户端开发", "张伟 1/2", "服务器巡检", "整理测试用例"), groups);
		// Each child's progress is its task's percent: 50, 0 and 100.
		assertEquals(Arrays.asList(50, 0, 100), speeds);
		// the list may ask every group's count before it draws the children of an earlier one
		jd.getChildrenCount(1);
		assertEquals("新版客户端开发", childText(jd.getChildView(0, 0, true, null, people), R.id.text_childitem_title));

		ListView load = tab(pager, 1, R.id.xlist_fz);
		// The workload tab shows one row per person; 1/2 shows as 50 on the progress bar.
		assertEquals(Arrays.asList("李明 进度：0/1", "张伟 1/2"), rows(load, 2));
		assertEquals(50, ((ProgressBar) row(load, 1).findViewById(R.id.progressBar_fzitem)).getProgress());
	}

	private static String childText(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void projectOpensWithoutTheHomeData() throws Exception {
		loginAs("3");
		// With the home data cleared, the screen still opens, and this user is still refused the
		// stop action.
		Constant.homeJsonObject = null;
		ProjectInfoActivity a = info(1, "新版客户端");
		click(a, R.id.ll_projectinfo_stop);
		assertEquals("没有操作权限", waitToast());
	}

	@Test
	public void leavingTheProjectOrItsStatisticsBeforeTheRepliesCrashesNothing() throws Exception {
		loginAs("2");
		// the server answers only once both screens are gone, and meanwhile the account logs in on another phone
		synchronized (server.db) {
			Robolectric.buildActivity(ProjectInfoActivity.class, new Intent(app(), ProjectInfoActivity.class).putExtra("projectId", 1).putExtra("title", "新版客户端"))
					.setup().pause().stop().destroy();
			Robolectric.buildActivity(TjActivity.class, new Intent(app(), TjActivity.class).putExtra("projectId", 1)).setup().pause().stop().destroy();
			server.db.devices.put("2", "another-phone");
		}
		settle();
		// Each screen sent one count request, and handling their late replies threw nothing.
		assertEquals(2, Collections.frequency(server.calls, "project_interface.php count"));
	}

	@Test
	public void savingAnEditedProjectKeepsItsPersonInCharge() throws Exception {
		loginAs("1");
		WriteProjectActivity w = edit(2);
		// the chairman's picker starts at the project's own person (王建国, 李明, 赵丽)
		waitFor(() -> {
			click(w, R.id.ll_writeproject_fzr);
			return ShadowAlertDialog.getLatestAlertDialog() != null;
		});
		// Position 2 is the third person offered, the project's own.
		assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Dismissing the dialog keeps the project's person.
		assertEquals("市场部\t\t赵丽", text(w, R.id.text_writeproject_fzr));
		assertEquals("发布成功", save(w));
		// Saving stores person 4 unchanged.
		assertEquals("4", project("2").getString("person_id"));
		// a department head has no picker
		loginAs("2");
		assertEquals("发布成功", save(edit(2)));
		// A department head saving the same project keeps both the person's id and name.
		assertEquals("4 赵丽", fields(project("2"), "person_id", "person_name"));
	}

	private static WriteProjectActivity edit(int projectId) throws Exception {
		WriteProjectActivity w = open(WriteProjectActivity.class, new Intent(app(), WriteProjectActivity.class).putExtra("projectId", projectId));
		// The name field fills from the reply, so the test waits for it before editing.
		waitFor(() -> text(w, R.id.et_writeproject_name).length() > 0);
		return w;
	}

	private static String save(WriteProjectActivity w) throws Exception {
		// Dates from tomorrow to 60 days ahead pass both date checks.
		type(w, R.id.text_writeproject_start, day(1));
		type(w, R.id.text_writeproject_end, day(60));
		rightClick(w, R.id.topbar_writeproject);
		return waitToast();
	}

	@Test
	public void aChosenProcessStaysOnItsOwnRowWhenTheListScrolls() throws Exception {
		// Twelve added processes, each with no points, make 14 rows, enough that scrolling reuses
		// row views.
		for (int i = 3; i <= 14; i++) {
			server.db.table("processes").add(new JSONObject().put("id", String.valueOf(i)).put("process_name", "流程" + i).put("points", new JSONArray()));
		}
		loginAs("2");
		LcListActivity lc = open(LcListActivity.class, new Intent(app(), LcListActivity.class).putExtra("isWrite", true));
		ListView list = (ListView) lc.findViewById(R.id.mlist_lc);
		rows(list, 14);
		shown(list);
		// Child 1 holds the first process, the one the result names below.
		list.getChildAt(1).findViewById(R.id.image_lclist_item).performClick();
		// After scrolling to row 12, none of the rows now shown may keep the selected image from
		// the reused view; children without an image are skipped.
		list.setSelection(12);
		shown(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			View image = list.getChildAt(i).findViewById(R.id.image_lclist_item);
			assertTrue(image == null || shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId() == R.drawable.notselect);
		}
		rightClick(lc, R.id.topbar_lcList);
		// The result still names the first process chosen before the scroll.
		assertEquals("软件交付流程", shadowOf(lc).getResultIntent().getStringExtra("name"));
	}

	@Test
	public void customerAndContractListsShowNoOldRowsWhileReloadingOrAfterFindingNothing() throws Exception {
		loginAs("1");
		// The customer list shows three rows; the contract list for customer "2" shows one.
		staysEmpty(Robolectric.buildActivity(KhListActivity.class).setup(), R.id.mlist_kh, 3, R.id.view_search_touming, R.id.et_kh_search, R.id.ll_kh_search1,
				"华信科技有限公司");
		staysEmpty(Robolectric.buildActivity(HtListActivity.class, new Intent(app(), HtListActivity.class).putExtra("cId", "2")).setup(), R.id.mlist_ht, 1,
				R.id.view_ht_touming, R.id.et_ht_search, R.id.ll_ht_search1, "展会推广合同");
	}

	/**
	 * A list of n rows is laid out again after it resumes and before its reply comes (the server is held); later a
	 * search finds nothing while the no-info text of an earlier one is still up, so the list keeps its size. Neither
	 * time may an old row still show.
	 */
	private static void staysEmpty(ActivityController<?> c, int listId, int n, int bar, int field, int searching, String old) throws Exception {
		// The list must first show its n rows.
		Activity a = c.get();
		ListView list = (ListView) a.findViewById(listId);
		rows(list, n);
		synchronized (server.db) {
			// The resume starts a reload while the reply is held, and the layout in that gap must
			// not show old rows.
			c.pause().resume();
			assertFalse(shown(list).contains(old));
		}
		rows(list, n);
		// A search for text that matches nothing; the searching view hides once its reply is
		// handled.
		search(a, bar, field, "无此项");
		waitFor(() -> a.findViewById(searching).getVisibility() == View.GONE);
		c.pause().resume();
		// After this reload the old row shows again, so the next search starts from a full list.
		rows(list, n);
		assertTrue(shown(list).contains(old));
		search(a, bar, field, "无此项");
		waitFor(() -> a.findViewById(searching).getVisibility() == View.GONE);
		// Running the main looper's pending work lets the list redraw before its texts are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(texts(list).contains(old));
	}

	/** The texts a list shows after a layout pass. */
	private static String shown(ListView list) {
		// The layout request and an idle main looper make the list rebuild its children from the
		// adapter, so the texts are what it now draws.
		list.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		return texts(list);
	}
}
