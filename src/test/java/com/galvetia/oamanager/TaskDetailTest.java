package com.galvetia.oamanager;

import static com.galvetia.oamanager.TestServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskDetailTest {

	@Rule
	public final TestRule fresh = TestServer.fresh();

	/** The screen was left for another one and is shown again: it fetches the task again. */
	private static void comeBack(ActivityController<?> c) {
		// The controller is stepped in the same order as a real return from another screen:
		// stopped first, then restarted before start and resume.
		c.pause().stop().restart().start().resume();
	}

	/**
	 * A missing id makes getVisibility throw a NullPointerException instead of returning false, so
	 * a wrong id fails loudly.
	 */
	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static boolean shown(View v, int id) {
		return v.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Fills TaskReasonActivity, which `from` started, and sends it. */
	private static void reason(Activity from, String reason) throws Exception {
		// Both the toast and isFinishing are asserted, so a screen that reports success but stays
		// open still fails the test.
		TaskReasonActivity r = follow(from, TaskReasonActivity.class);
		type(r, R.id.et_refuse_content, reason);
		click(r, R.id.btn_refuse_ok);
		assertEquals("处理完成", waitToast());
		assertTrue(r.isFinishing());
	}

	/** The executor (张伟) opens the report panel, taps an application and gives the reason. */
	private static void apply(TaskWwcActivity w, int button, String reason) throws Exception {
		// The session is switched back to user 3 on every call because the preceding handle ran as
		// the publisher. Within one test, apply and handle alternate several times.
		loginAs("3");
		click(w, R.id.ll_hb);
		click(w, button);
		reason(w, reason);
	}

	/** The publisher opens the task, sees the application in its header and opens DelTaskActivity. */
	private static DelTaskActivity handle(String userId, String taskId, String type, String reason) throws Exception {
		TaskInfoActivity info = detail(userId, TaskInfoActivity.class, taskId);
		// Type and reason are joined into one string so a failure shows both. Example: a busy
		// request with reason 手上任务太多 must read "忙碌申请 手上任务太多".
		assertEquals(type + " " + reason, text(info, R.id.text_taskinfo_type) + " " + text(info, R.id.text_taskinfo_reason));
		// Tapping the header opens a dialog that repeats the reason. text_taskinfo_del then leads
		// on to DelTaskActivity.
		click(info, R.id.rl_taskinfo_head);
		assertEquals(reason, text(info, R.id.text_dialog_content));
		click(info, R.id.text_taskinfo_del);
		return follow(info, DelTaskActivity.class);
	}

	/** Binds every plan row in order, as the screen's layout does, and returns the rows. */
	private static List<View> plans(Activity a, int n) throws Exception {
		ListView list = (ListView) a.findViewById(R.id.mylist_progress);
		// The list fills only after the server reply, so the helper waits for exactly n adapter
		// items before binding any row.
		waitFor(() -> list.getAdapter().getCount() == n);
		List<View> rows = new ArrayList<View>();
		// Rows are bound fresh from 0 to n-1. Callers call plans again after each tap rather than
		// reuse old row views, because those no longer reflect the list.
		for (int i = 0; i < n; i++) {
			rows.add(row(list, i));
		}
		return rows;
	}

	/** Binds every row of a sub-task list in order, as the screen's layout does, then taps one; returns the intent it started. */
	private static Intent tapChild(Activity a, int row) {
		ListView list = (ListView) a.findViewById(R.id.mlist_child);
		// All rows are bound before the tap, as the screen would draw them. tap returns the intent
		// the row started without opening it.
		rows(list);
		return tap(list, row);
	}

	private JSONObject task(String id) {
		// The object returned is the row the server serves. A put on it, such as new pics or
		// content, shows up the next time a screen loads the task.
		return server.db.find("tasks", "task_id", id);
	}

	private String state(String id) throws Exception {
		JSONObject t = task(id);
		return t.getString("status") + " " + (t.has("todo") ? t.getJSONObject("todo").getString("type") : "-");
	}

	@Test
	public void executorRefusesThePublisherReassignsAndTheNewExecutorAccepts() throws Exception {
		TaskWwcActivity w = detail("3", TaskWwcActivity.class, "2");
		assertEquals("未接受", text(w, R.id.text_taskinfo_states));
		assertTrue(shown(w, R.id.ll_jjanjs));
		click(w, R.id.text_taskinfo_jjtask);
		reason(w, "手上任务太多");
		assertEquals("0 1", state("2"));

		DelTaskActivity d = handle("2", "2", "忙碌申请", "手上任务太多");
		// The responsible-person row gets its click listener only once the department's staff have
		// loaded. Clicking earlier would open no picker.
		waitFor(() -> d.findViewById(R.id.ll_deltask_fzr).hasOnClickListeners());
		assertEquals("技术部", text(d, R.id.text_deltask_bm));
		click(d, R.id.ll_deltask_fzr);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("周杰", dialog.getListView().getAdapter().getItem(1).toString());
		shadowOf(dialog).clickOnItem(1);
		click(d, R.id.text_deltask_ok);
		assertEquals("修改成功", waitToast());
		assertTrue(d.isFinishing());
		assertEquals("7 周杰 0 -", task("2").getString("to_user_id") + " " + task("2").getString("to_user_name") + " " + state("2"));

		// User 7 now opens task 2 as executor. Accepting swaps the panels: the report panel shows
		// and the refuse/accept bar hides.
		TaskWwcActivity w2 = detail("7", TaskWwcActivity.class, "2");
		click(w2, R.id.text_taskinfo_jstask);
		assertEquals("任务已接受", waitToast());
		waitFor(() -> text(w2, R.id.text_taskinfo_states).equals("进行中"));
		assertTrue(shown(w2, R.id.ll_hb) && !shown(w2, R.id.ll_jjanjs));
		// taskEventList is read through the class rather than through w2. Entry 0 is the newest
		// event.
		assertEquals("周杰 接受了任务", TaskWwcActivity.taskEventList.getJSONObject(0).getString("user_name") + " "
				+ TaskWwcActivity.taskEventList.getJSONObject(0).getString("content"));
	}

	@Test
	public void executorPausesResumesAndAppliesToStopAndForMoreTime() throws Exception {
		// Task 3 is in progress for user 3. Pausing through ll_stopC replaces the report panel
		// with ll_start, and starting again returns the state to 进行中.
		TaskWwcActivity w = detail("3", TaskWwcActivity.class, "3");
		click(w, R.id.ll_hb);
		click(w, R.id.ll_stopC);
		assertEquals("任务已暂停", waitToast());
		waitFor(() -> text(w, R.id.text_taskinfo_states).equals("暂停"));
		assertTrue(shown(w, R.id.ll_start) && !shown(w, R.id.ll_hb));
		click(w, R.id.ll_start);
		assertEquals("任务已开始", waitToast());
		waitFor(() -> text(w, R.id.text_taskinfo_states).equals("进行中"));

		apply(w, R.id.ll_add_timeC, "备份盘还没到");
		DelTaskActivity d = handle("1", "3", "延时申请", "备份盘还没到");
		assertTrue(shown(d, R.id.ll_deal_ok));
		type(d, R.id.text_deltask_etime, "2030-05-31 18:00");
		click(d, R.id.text_deltask_ok);
		assertEquals("修改成功", waitToast());
		assertEquals("2030-05-31 18:00 1 -", task("3").getString("end_time") + " " + state("3"));

		apply(w, R.id.ll_sq_stopC, "机房搬迁");
		d = handle("1", "3", "中止申请", "机房搬迁");
		assertTrue(shown(d, R.id.ll_deal));
		click(d, R.id.text_deal_bh);
		reason(d, "搬迁前先做完");
		assertEquals("1 -", state("3"));
		apply(w, R.id.ll_sq_stopC, "机房已停电");
		d = handle("1", "3", "中止申请", "机房已停电");
		click(d, R.id.text_deal_ty);
		assertEquals("处理完成", waitToast());
		assertEquals("3 -", state("3"));
		// The events list newest first: entry 0 is the approval and entry 2 is the earlier
		// rejection with its reason.
		TaskInfoActivity info = detail("1", TaskInfoActivity.class, "3");
		assertEquals("已中止", text(info, R.id.text_taskinfo_states));
		assertEquals("同意中止任务", info.taskEventList.getJSONObject(0).getString("content"));
		assertEquals("驳回了中止申请：搬迁前先做完", info.taskEventList.getJSONObject(2).getString("content"));
	}

	@Test
	public void plansAreTickedAndDeletedAndTheCompletionIsSentBackThenAgreed() throws Exception {
		// User 2 runs task 1, which has two seeded plans with one done, hence 50%. Finishing is
		// refused until every plan is ticked.
		TaskWwc1Activity w = detail("2", TaskWwc1Activity.class, "1");
		List<View> rows = plans(w, 2);
		assertEquals("50%", text(w, R.id.text_task_pre));
		click(w, R.id.ll_hbtask);
		click(w, R.id.ll_finish);
		assertEquals("请完成所有的任务计划", waitToast());
		// The tick is confirmed through taskLogList before the rows are bound again. Unticking row
		// 0 afterwards brings progress back to 50%.
		rows.get(1).findViewById(R.id.image_progress_no).performClick();
		waitFor(() -> w.taskLogList.optJSONObject(1).optString("status").equals("1"));
		rows = plans(w, 2);
		assertEquals("100%", text(w, R.id.text_task_pre));
		rows.get(0).findViewById(R.id.image_progress_no).performClick();
		waitFor(() -> w.taskLogList.optJSONObject(0).optString("status").equals("0"));
		rows = plans(w, 2);
		assertEquals("50%", text(w, R.id.text_task_pre));
		// Deleting the unticked plan leaves one ticked plan, so progress shows 100% and finishing
		// succeeds. The task then shows 待审核 and its row reads "4 13".
		rows.get(0).findViewById(R.id.text_progress_delete).performClick();
		rows = plans(w, 1);
		assertEquals("100%", text(w, R.id.text_task_pre));
		assertEquals("接口联调", ((TextView) rows.get(0).findViewById(R.id.text_progress_name)).getText().toString());
		click(w, R.id.ll_hbtask);
		click(w, R.id.ll_finish);
		assertEquals("任务已完成", waitToast());
		waitFor(() -> text(w, R.id.text_taskinfo_states).equals("待审核"));
		assertEquals("4 13", state("1"));

		// screen returns the controller rather than the activity, so the publisher's screen can be
		// sent away and brought back with comeBack.
		ActivityController<TaskInfoActivity> c = screen("1", TaskInfoActivity.class, "1");
		TaskInfoActivity info = c.get();
		// While a completion waits, the yes/no bar ll_buandty shows and the request header
		// rl_taskinfo_head stays hidden.
		assertTrue(shown(info, R.id.ll_buandty) && !shown(info, R.id.rl_taskinfo_head));
		click(info, R.id.text_taskinfo_bh);
		reason(info, "还差内测报告");
		assertEquals("1 -", state("1"));
		// After the rejection the screen is brought back so it reloads status 1. The yes/no bar
		// must then be gone.
		comeBack(c);
		waitFor(() -> text(info, R.id.text_taskinfo_states).equals("进行中"));
		assertFalse(shown(info, R.id.ll_buandty));

		TaskWwc1Activity again = detail("2", TaskWwc1Activity.class, "1");
		plans(again, 1);
		click(again, R.id.ll_hbtask);
		click(again, R.id.ll_finish);
		assertEquals("任务已完成", waitToast());
		// The executor's screen ran as user 2, so the session returns to user 1 before the
		// publisher's screen reloads.
		loginAs("1");
		comeBack(c);
		waitFor(() -> shown(info, R.id.ll_buandty));
		click(info, R.id.text_taskinfo_ty);
		assertEquals("已同意,任务完成", waitToast());
		waitFor(() -> text(info, R.id.text_taskinfo_states).equals("已完成"));
		assertFalse(shown(info, R.id.ll_buandty));
		assertEquals("5 -", state("1"));
		assertEquals("同意了完成申请", info.taskEventList.getJSONObject(0).getString("content"));
	}

	@Test
	public void detailScreensShowTheTaskAndOpenSubTasksAndTheReadOnlyOneChangesNothing() throws Exception {
		// Builds the pics value "0,p1,p2,p3,p4,p5": a leading 0, then five picture ids registered
		// to task 1.
		StringBuilder pics = new StringBuilder("0");
		for (int i = 1; i <= 5; i++) {
			server.db.addPic("p" + i, ".png", PNG, "1");
			pics.append(",p").append(i);
		}
		// Six content lines overflow the collapsed limit. The 全文 toggle appears with maxLines 4,
		// and tapping it switches to 收回 with maxLines 6.
		task("1").put("pics", pics.toString()).put("content", "第一行\n第二行\n第三行\n第四行\n第五行\n第六行");
		// sub-tasks run by the publisher and by the executor of task 1
		server.db.table("tasks").add(new JSONObject(task("2").toString()).put("task_id", "20").put("to_user_id", "1").put("to_user_name", "王建国"));
		server.db.table("tasks").add(new JSONObject(task("2").toString()).put("task_id", "21").put("to_user_id", "2").put("to_user_name", "李明"));

		TaskInfoActivity info = detail("1", TaskInfoActivity.class, "1");
		assertEquals("新版客户端开发 发布人：王建国 执行人：李明 进行中 2024-05-06 09:00 2024-05-20 18:00",
				String.join(" ", text(info, R.id.text_taskinfo_name), text(info, R.id.text_taskinfo_fb), text(info, R.id.text_taskinfo_do),
						text(info, R.id.text_taskinfo_states), text(info, R.id.text_taskinfo_start), text(info, R.id.text_taskinfo_end)));
		TextView content = (TextView) info.findViewById(R.id.text_taskinfo_content);
		waitFor(() -> shown(info, R.id.text_taskinfo_all));
		assertEquals("全文 4", text(info, R.id.text_taskinfo_all) + " " + content.getMaxLines());
		click(info, R.id.text_taskinfo_all);
		assertEquals("收回 6", text(info, R.id.text_taskinfo_all) + " " + content.getMaxLines());
		assertEquals("共5张", text(info, R.id.task_image_num));
		GridView grid = (GridView) info.findViewById(R.id.gv_taskinfo_image);
		// The grid holds 4 cells while the label counts 5 pictures. Tapping cell 2 opens the
		// full-screen pager on page 2 of 5 and hides the detail.
		assertEquals(4, grid.getAdapter().getCount());
		grid.getAdapter().getView(2, null, grid).findViewById(R.id.iv_gridview_img).performClick();
		ViewPager pager = (ViewPager) info.findViewById(R.id.vp_show);
		assertTrue(shown(info, R.id.rl_show) && !shown(info, R.id.rl_task_info));
		assertEquals("5 2", pager.getAdapter().getCount() + " " + pager.getCurrentItem());
		plans(info, 2);
		assertEquals("50%", text(info, R.id.text_task_pre));
		// The events tab replaces the plan list with the event list. Row 0 joins user, time and
		// content with newlines.
		click(info, R.id.text_taskinfo_dt);
		assertTrue(shown(info, R.id.mylist_dt) && !shown(info, R.id.mylist_progress));
		ListView events = (ListView) info.findViewById(R.id.mylist_dt);
		assertEquals("李明\n2024-05-06 10:00\n接受了任务\n", texts(row(events, 0)));
		// A sub-task run by the viewer opens TaskWwc1Activity, and any other opens
		// TaskInfoActivity. For user 1, row 1 is task 20, which user 1 runs.
		opens(tapChild(info, 0), TaskInfoActivity.class, "2");
		opens(tapChild(info, 1), TaskWwc1Activity.class, "20");

		ActivityController<TaskWwc1Activity> c = screen("2", TaskWwc1Activity.class, "1");
		opens(tapChild(c.get(), 0), TaskInfoActivity.class, "2");
		// For user 2, row 2 is task 21, which user 2 runs, and row 0 is task 2, which user 2 does
		// not run.
		opens(tapChild(c.get(), 2), TaskWwc1Activity.class, "21");
		// a sub-task added while the screen was left opens once it is back
		server.db.table("tasks").add(new JSONObject(task("2").toString()).put("task_id", "22"));
		comeBack(c);
		// After the return, the child list must reach 4 rows before row 3, the new task 22, is
		// tapped.
		rows((ListView) c.get().findViewById(R.id.mlist_child), 4);
		opens(tapChild(c.get(), 3), TaskInfoActivity.class, "22");

		int calls = server.calls.size();
		TaskYwcActivity ywc = detail("2", TaskYwcActivity.class, "1");
		assertEquals("新版客户端开发 进行中", text(ywc, R.id.text_taskinfo_name) + " " + text(ywc, R.id.text_taskinfo_states));
		for (int id : new int[] { R.id.ll_jjanjs, R.id.ll_start, R.id.ll_tjanhb, R.id.ll_hb, R.id.ll_buandty, R.id.rl_taskinfo_head }) {
			assertFalse(shown(ywc, id));
		}
		View row = plans(ywc, 2).get(1);
		assertFalse(row.findViewById(R.id.image_progress_no).hasOnClickListeners());
		assertFalse(row.findViewById(R.id.text_progress_update).getVisibility() == View.VISIBLE || row.findViewById(R.id.text_progress_delete).getVisibility() == View.VISIBLE);
		opens(tapChild(ywc, 1), TaskYwcActivity.class, "20");
		assertEquals(Arrays.asList("task_interface.php show"), server.calls.subList(calls, server.calls.size()));
		assertNull(task("1").opt("todo"));
	}

	@Test
	public void actionsThatNoLongerApplyAreRefused() throws Exception {
		// the executor refuses, then accepts after all while the publisher is reassigning
		TaskWwcActivity w = detail("3", TaskWwcActivity.class, "2");
		click(w, R.id.text_taskinfo_jjtask);
		reason(w, "手上任务太多");
		DelTaskActivity d = handle("2", "2", "忙碌申请", "手上任务太多");
		waitFor(() -> d.findViewById(R.id.ll_deltask_fzr).hasOnClickListeners());
		loginAs("3");
		click(w, R.id.text_taskinfo_jstask);
		assertEquals("任务已接受", waitToast());
		loginAs("2");
		pickItem(d, R.id.ll_deltask_fzr, 1);
		click(d, R.id.text_deltask_ok);
		assertEquals("修改失败", waitToast());
		assertEquals("3 1 -", task("2").getString("to_user_id") + " " + state("2"));
		// the plans of a paused task stay as they are
		TaskWwc1Activity w1 = detail("2", TaskWwc1Activity.class, "1");
		click(w1, R.id.ll_hbtask);
		click(w1, R.id.ll_stop);
		assertEquals("任务已暂停", waitToast());
		waitFor(() -> text(w1, R.id.text_taskinfo_states).equals("暂停"));
		// On a paused task, ticking a plan is refused with 处理失败 and the stored log status stays 0.
		plans(w1, 2).get(1).findViewById(R.id.image_progress_no).performClick();
		assertEquals("处理失败", waitToast());
		assertEquals("0", task("1").getJSONArray("logs").getJSONObject(1).getString("status"));
	}

	/** The executor pauses the task and starts it again; the plan rows, drawn again, offer edit and delete again. */
	private static void pauseAndStart(Activity a, int panel, int pause) throws Exception {
		// The list is looked up once, but its child views are rebuilt after each state change.
		// That is why each wait checks getChildCount before child 0 is read.
		ListView list = (ListView) a.findViewById(R.id.mylist_progress);
		click(a, panel);
		click(a, pause);
		assertEquals("任务已暂停", waitToast());
		waitFor(() -> text(a, R.id.text_taskinfo_states).equals("暂停") && list.getChildCount() > 0);
		// While the task is paused, row 0 offers no delete. After it is started again, row 0 must
		// offer both edit and delete.
		assertFalse(shown(list.getChildAt(0), R.id.text_progress_delete));
		click(a, R.id.ll_start);
		assertEquals("任务已开始", waitToast());
		waitFor(() -> text(a, R.id.text_taskinfo_states).equals("进行中"));
		waitFor(() -> list.getChildCount() > 0);
		assertTrue(shown(list.getChildAt(0), R.id.text_progress_update) && shown(list.getChildAt(0), R.id.text_progress_delete));
	}

	@Test
	public void plansCanBeEditedAgainOnceAPausedTaskIsStarted() throws Exception {
		// Task 3 gets a copy of task 1's first plan with log id 9, so its plan list has a row for
		// pauseAndStart to inspect.
		task("3").getJSONArray("logs").put(new JSONObject(task("1").getJSONArray("logs").getJSONObject(0).toString()).put("task_log_id", "9"));
		pauseAndStart(detail("2", TaskWwc1Activity.class, "1"), R.id.ll_hbtask, R.id.ll_stop);
		pauseAndStart(detail("3", TaskWwcActivity.class, "3"), R.id.ll_hb, R.id.ll_stopC);
	}

	/** A picture is open full screen when the user leaves the app; back in it, the screen fetches the task and shows the pictures again. */
	private static void fullScreenAndBack(ActivityController<?> c) throws Exception {
		Activity a = c.get();
		GridView grid = (GridView) a.findViewById(R.id.gv_taskinfo_image);
		// Cell 1 opens the full-screen view. After the round trip, both the pager and the grid
		// must hold exactly 2 pictures with rl_show still visible. So the reload neither closes
		// the viewer nor adds pictures twice.
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.iv_gridview_img).performClick();
		comeBack(c);
		ViewPager pager = (ViewPager) a.findViewById(R.id.vp_show);
		waitFor(() -> pager.getAdapter().getCount() == 2 && grid.getChildCount() == 2);
		assertTrue(shown(a, R.id.rl_show));
	}

	@Test
	public void aPictureOpenFullScreenOutlivesLeavingTheApp() throws Exception {
		// Both pictures are attached to tasks 1 and 3, so each of the four screens below loads a
		// two-picture grid.
		server.db.addPic("p1", ".png", PNG, "1");
		server.db.addPic("p2", ".png", PNG, "1");
		task("1").put("pics", "0,p1,p2");
		task("3").put("pics", "0,p1,p2");
		fullScreenAndBack(screen("1", TaskInfoActivity.class, "1"));
		fullScreenAndBack(screen("2", TaskWwc1Activity.class, "1"));
		fullScreenAndBack(screen("2", TaskYwcActivity.class, "1"));
		fullScreenAndBack(screen("3", TaskWwcActivity.class, "3"));
	}

	/** Opens the sub-task of a row over its parent, a screen of the same kind, and lets it load; the parent, shown again, lists its own sub-tasks. */
	private static void childOver(ActivityController<?> parent, int row, Class<? extends Activity> cls) throws Exception {
		ListView list = (ListView) parent.get().findViewById(R.id.mlist_child);
		// own records the parent's sub-task rows before the child opens. The parent is stopped
		// before the child is created and restarted after the child loads, and must then list the
		// same rows.
		List<String> own = rows(list);
		Intent next = tapChild(parent.get(), row);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		parent.pause().stop();
		Activity child = open(cls, next);
		waitFor(() -> text(child, R.id.text_taskinfo_name).length() > 0);
		parent.restart().start();
		assertEquals(own, rows(list));
	}

	@Test
	public void aSubTaskOpenedInTheSameScreenLeavesTheParentsListsAlone() throws Exception {
		// Tasks 20 and 21 copy task 2 with different executors, giving the parents sub-task rows
		// that open different screens.
		server.db.table("tasks").add(new JSONObject(task("2").toString()).put("task_id", "20").put("to_user_id", "1").put("to_user_name", "王建国"));
		server.db.table("tasks").add(new JSONObject(task("2").toString()).put("task_id", "21").put("to_user_id", "2").put("to_user_name", "李明"));
		childOver(screen("2", TaskYwcActivity.class, "1"), 1, TaskYwcActivity.class);
		childOver(screen("2", TaskWwc1Activity.class, "1"), 2, TaskWwc1Activity.class);
		childOver(screen("1", TaskInfoActivity.class, "1"), 0, TaskInfoActivity.class);
	}
}
