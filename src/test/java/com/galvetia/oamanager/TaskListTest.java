/*
 * Exercises the task lists and the task creation screens. home logs in and opens TaskAActivity
 * with an int role in the userId extra. tab turns the pager and returns one page's list, and the
 * TestServer helpers rows, tap and opens read rows and check which screen a tap starts. The
 * writing tests fill WriteTaskActivity or OneTaskLcActivity through pickers and typed fields, then
 * publish from the top bar's right button. They read the stored task back from server.db by title.
 */
package com.galvetia.oamanager;

import static com.galvetia.oamanager.TestServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskListTest {

	@Rule
	public final TestRule fresh = TestServer.fresh();

	/** The task home as HomeActivity opens it: the userId extra is the credit_line. */
	private TaskAActivity home(String userId, int role) throws Exception {
		// The session user and the role are set separately. The role alone picks the tabs: 0 gives
		// two, 1 gives five and 3 gives three, as the tests below assert.
		loginAs(userId);
		return open(TaskAActivity.class, new Intent(app(), TaskAActivity.class).putExtra("userId", role));
	}

	/** Turns to a tab and returns its list (mlist_mysendtask for tasks and copies, xlist_caogao for drafts). */
	private ListView tab(TaskAActivity a, int tab, int listId) throws Exception {
		ViewPager pager = (ViewPager) a.findViewById(R.id.vp_taska);
		// The pager's pages exist only after it has laid out, so nothing is read from it before
		// that.
		waitFor(() -> pager.getChildCount() > 0);
		// first let the built task lists have their replies: one that arrives after its page is gone finds getActivity() null
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (f instanceof MySendTaskFragment) {
				ListView l = (ListView) f.getView().findViewById(R.id.mlist_mysendtask);
				// A task list counts as ready once its ListView has an adapter.
				waitFor(() -> l.getAdapter() != null);
			}
		}
		// The full name TestServer.tab is needed because this class's own tab method hides the
		// statically imported one.
		return TestServer.tab(pager, tab, listId);
	}

	private static List<String> titles(TaskAActivity a) {
		ViewPager pager = (ViewPager) a.findViewById(R.id.vp_taska);
		List<String> out = new ArrayList<String>();
		// Titles are read from the adapter, not from built pages, so every tab of the role is
		// listed even if it has not been created.
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			out.add(pager.getAdapter().getPageTitle(i).toString());
		}
		return out;
	}

	/** Opens a picker, taps item and returns every item it offered. */
	private static List<String> choose(Activity a, int id, String item) {
		click(a, id);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
			items.add(dialog.getListView().getAdapter().getItem(i).toString());
		}
		// The item must be among those offered. The whole list is returned so tests can assert
		// exactly what the picker held, for example only 技术部 for a department head.
		shadowOf(dialog).clickOnItem(items.indexOf(item));
		return items;
	}

	/** Waits for the departments, picks department and person, types title and content. */
	private static WriteTaskActivity fill(WriteTaskActivity w, String rank, String user, String title) throws Exception {
		// The department row gets its listener only once departments have loaded. The department
		// must be picked before the person, because the person picker lists the chosen
		// department's staff.
		waitFor(() -> w.findViewById(R.id.ll_writetask_bm).hasOnClickListeners());
		choose(w, R.id.ll_writetask_bm, rank);
		choose(w, R.id.ll_fzr, user);
		type(w, R.id.et_writetask_name, title);
		type(w, R.id.et_writetask_content, title + "的内容");
		return w;
	}

	private JSONObject task(String title) {
		// Tasks are found by title, so every test gives the tasks it creates a title of its own.
		return server.db.find("tasks", "title", title);
	}

	@Test
	public void staffSeeUnfinishedAndFinishedAndRowsOpenTheirScreens() throws Exception {
		// With user 3 and role 0, the unfinished tab lists two tasks newest first. Each row joins
		// title, start time, content, executor, deadline and state.
		TaskAActivity a = home("3", 0);
		assertEquals(Arrays.asList("未完成", "已完成"), titles(a));
		List<String> rows = rows(tab(a, 0, R.id.mlist_mysendtask), 2);
		assertTrue(rows.get(0), rows.get(0).startsWith("服务器巡检 2024-05-08 09:00 检查全部服务器的备份和磁盘 负责人：张伟 截止日期：2024-05-20 18:00 进行中"));
		assertTrue(rows.get(1), rows.get(1).startsWith("登录页改版") && rows.get(1).endsWith("未接受"));
		// tab is called again before the tap so the list is the current page's. The intent targets
		// TaskWwcActivity for task 3, which is opened to check the publisher line.
		Intent next = tap(tab(a, 0, R.id.mlist_mysendtask), 0);
		opens(next, TaskWwcActivity.class, "3");
		TaskWwcActivity wwc = open(TaskWwcActivity.class, next);
		waitFor(() -> text(wwc, R.id.text_taskinfo_name).equals("服务器巡检"));
		assertEquals("发布人：王建国", text(wwc, R.id.text_taskinfo_fb));
		ListView finished = tab(a, 1, R.id.mlist_mysendtask);
		assertTrue(rows(finished, 1).get(0).startsWith("整理测试用例"));
		// A finished task opens the read-only TaskYwcActivity.
		opens(tap(finished, 0), TaskYwcActivity.class, "4");
	}

	@Test
	public void headSeesHisTasksPublishedDraftsAndCopies() throws Exception {
		TaskAActivity a = home("2", 1);
		assertEquals(Arrays.asList("未完成", "已完成", "已发布", "草稿", "抄送"), titles(a));
		ListView mine = tab(a, 0, R.id.mlist_mysendtask);
		assertTrue(rows(mine, 1).get(0).startsWith("新版客户端开发"));
		opens(tap(mine, 0), TaskWwc1Activity.class, "1");
		// User 2's finished tab is empty, so waiting for 0 rows returns an empty list.
		assertEquals(0, rows(tab(a, 1, R.id.mlist_mysendtask), 0).size());
		ListView sent = tab(a, 2, R.id.mlist_mysendtask);
		List<String> rows = rows(sent, 2);
		assertTrue(rows.get(0).startsWith("整理测试用例") && rows.get(1).startsWith("登录页改版"));
		opens(tap(sent, 0), TaskInfoActivity.class, "4");
		ListView drafts = tab(a, 3, R.id.xlist_caogao);
		assertEquals(Arrays.asList("性能优化 列表页滑动卡顿的优化"), rows(drafts, 1));
		Intent next = tap(drafts, 0);
		opens(next, WriteTaskActivity.class, "5");
		// A draft row opens WriteTaskActivity for task 5 with isCaoGao 1.
		assertEquals(1, next.getIntExtra("isCaoGao", 0));
		ListView copies = tab(a, 4, R.id.mlist_mysendtask);
		assertTrue(rows(copies, 1).get(0).startsWith("服务器巡检"));
		next = tap(copies, 0);
		opens(next, TaskYwcActivity.class, "3");
		TaskYwcActivity ywc = open(TaskYwcActivity.class, next);
		waitFor(() -> text(ywc, R.id.text_taskinfo_name).equals("服务器巡检"));
	}

	@Test
	public void chairmanSeesSentByHimSentByDepartmentsAndDrafts() throws Exception {
		TaskAActivity a = home("1", 3);
		assertEquals(Arrays.asList("我发出的", "部门发出的", "草稿"), titles(a));
		ListView mine = tab(a, 0, R.id.mlist_mysendtask);
		assertTrue(rows(mine, 2).get(1).startsWith("新版客户端开发"));
		opens(tap(mine, 0), TaskInfoActivity.class, "3");
		ListView departments = tab(a, 1, R.id.mlist_mysendtask);
		List<String> rows = rows(departments, 3);
		assertTrue(rows.get(0).startsWith("展会物料") && rows.get(2).startsWith("登录页改版"));
		opens(tap(departments, 0), TaskYwcActivity.class, "6");
		tab(a, 2, R.id.xlist_caogao);
		// The drafts page is checked only through its get_edit call reaching the server.
		waitFor(() -> server.calls.contains("project_interface.php get_edit"));
	}

	@Test
	public void listsRefreshAndLoadMore() throws Exception {
		// Adds tasks 100 to 110, titled 巡检100 to 巡检110, as copies of the seeded inspection. User 3
		// then has 13 unfinished tasks, and the first page shows 10 newest first.
		for (int i = 100; i < 111; i++) {
			server.db.table("tasks").add(new JSONObject(task("服务器巡检").toString()).put("task_id", "" + i).put("title", "巡检" + i));
		}
		TaskAActivity a = home("3", 0);
		ListView list = tab(a, 0, R.id.mlist_mysendtask);
		assertTrue(rows(list, 10).get(0).startsWith("巡检110"));
		server.db.table("tasks").add(new JSONObject(task("巡检110").toString()).put("task_id", "111").put("title", "巡检111"));
		// Pulling down brings 巡检111 to the top while the page stays at 10 rows. Load more appends
		// the rest to 14: rows 0 to 11 are 巡检111 down to 巡检100, and row 13 is the seeded 登录页改版.
		pullDown(list);
		waitFor(() -> rows(list).get(0).startsWith("巡检111"));
		assertEquals(10, rows(list).size());
		loadMore(list);
		List<String> rows = rows(list, 14);
		assertTrue(rows.get(9).startsWith("巡检102") && rows.get(10).startsWith("巡检101") && rows.get(13).startsWith("登录页改版"));
	}

	@Test
	public void listsStopLoadingWhenTheNetworkFails() throws Exception {
		ListView list = tab(home("3", 0), 0, R.id.mlist_mysendtask);
		rows(list, 2);
		// With the server stopped, both gestures toast 网络错误. The hints must return to their idle
		// texts so the list is not left loading.
		server.stop();
		pullDown(list);
		assertEquals("网络错误", waitToast());
		loadMore(list);
		assertEquals("网络错误", waitToast());
		ListAdapter all = list.getAdapter();
		// Position 0 of the wrapped adapter is the header and the last position is the footer.
		assertEquals("下拉刷新 查看更多", ((TextView) all.getView(0, null, list).findViewById(R.id.xlistview_header_hint_textview)).getText() + " "
				+ ((TextView) all.getView(all.getCount() - 1, null, list).findViewById(R.id.xlistview_footer_hint_textview)).getText());
	}

	@Test
	public void taskListsComeBackWhenTheScreenIsRecreatedAndLeavingBeforeTheirRepliesIsSafe() throws Exception {
		loginAs("2");
		Intent intent = new Intent(app(), TaskAActivity.class).putExtra("userId", 1);
		// setup runs the activity through create, start and resume. recreate rebuilds it, and the
		// rebuilt pager must show the same list again.
		ActivityController<TaskAActivity> c = Robolectric.buildActivity(TaskAActivity.class, intent).setup();
		tab(c.get(), 0, R.id.mlist_mysendtask);
		c.recreate();
		ListView mine = tab(c.get(), 0, R.id.mlist_mysendtask);
		assertTrue(rows(mine, 1).get(0).startsWith("新版客户端开发"));
		opens(tap(mine, 0), TaskWwc1Activity.class, "1");
		// the user turns to the copies and leaves before any list has its reply
		ActivityController<TaskAActivity> left = Robolectric.buildActivity(TaskAActivity.class, intent);
		// Setup, the turn to tab 4 and destroy all run while server.db is held. settle then lets
		// pending work run, and the test passes if both list calls were made without a crash.
		synchronized (server.db) {
			left.setup();
			((ViewPager) left.get().findViewById(R.id.vp_taska)).setCurrentItem(4, false);
			left.get().finish();
			left.pause().stop().destroy();
		}
		settle();
		assertTrue(server.calls.contains("project_interface.php get_edit") && server.calls.contains("project_interface.php get_caosong"));
	}

	@Test
	public void aPictureDeletedBeforeSendingTheTaskIsNotAttached() throws Exception {
		loginAs("2");
		OneTaskLcActivity o = open(OneTaskLcActivity.class);
		waitFor(() -> o.findViewById(R.id.ll_onetask_bm).hasOnClickListeners());
		choose(o, R.id.ll_onetask_bm, "技术部");
		choose(o, R.id.ll_onetask_fzr, "周杰");
		type(o, R.id.et_onetask_name, "机房巡检");
		type(o, R.id.et_onetask_content, "巡检全部机柜");
		type(o, R.id.text_onetask_stime, "2024-06-02 09:00");
		type(o, R.id.text_onetask_etime, "2024-06-09 18:00");
		// Two photos are taken and the first is removed through its trash button. Only one picture
		// id ends up in the stored pics.
		takePhoto(o);
		takePhoto(o);
		GridView grid = (GridView) o.findViewById(R.id.gv_onetask);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.image_writelog).performClick();
		click(o, R.id.image_trash);
		assertEquals(1, grid.getAdapter().getCount());
		rightClick(o, R.id.topbar_onetask);
		assertEquals("发布成功", waitToast());
		assertEquals(1, server.db.pics(task("机房巡检").getString("pics")).length());
	}

	@Test
	public void headCreatesATaskWithPicturesForHisStaff() throws Exception {
		// Counting the pictures beforehand lets the test show that only the kept photo was stored.
		int seededPics = server.db.table("pics").size();
		TaskAActivity a = home("2", 1);
		rightClick(a, R.id.topbar_taska);
		WriteTaskActivity w = follow(a, WriteTaskActivity.class);
		// Publishing is tried at each stage to walk the checks in order: empty title, then empty
		// content, then a start that is not before the end (06-02 09:00 against 06-01 09:00).
		rightClick(w, R.id.topbar_writetask);
		assertEquals("标题不允许为空", waitToast());
		waitFor(() -> w.findViewById(R.id.ll_writetask_bm).hasOnClickListeners());
		assertEquals(Arrays.asList("技术部"), choose(w, R.id.ll_writetask_bm, "技术部"));
		assertEquals(Arrays.asList("张伟", "周杰"), choose(w, R.id.ll_fzr, "周杰"));
		type(w, R.id.et_writetask_name, "接口文档");
		rightClick(w, R.id.topbar_writetask);
		assertEquals("内容不允许为空", waitToast());
		// A content with a newline and quotes must be stored unchanged.
		type(w, R.id.et_writetask_content, "补全\n全部\"接口\"的文档");
		type(w, R.id.text_writetask_stime, "2024-06-02 09:00");
		type(w, R.id.text_writetask_etime, "2024-06-01 09:00");
		rightClick(w, R.id.topbar_writetask);
		assertEquals("起始时间必须小于结束时间", waitToast());
		type(w, R.id.text_writetask_etime, "2024-06-09 18:00");
		takePhoto(w);
		takePhoto(w);
		GridView grid = (GridView) w.findViewById(R.id.gv_writetask);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.image_writelog).performClick();
		click(w, R.id.image_trash);
		assertEquals("删除图片成功", waitToast());
		assertEquals(1, grid.getAdapter().getCount());
		rightClick(w, R.id.topbar_writetask);
		assertEquals("发布成功", waitToast());
		assertTrue(w.isFinishing());
		JSONObject t = task("接口文档");
		// The stored row reads publisher 2, executor 7 in 技术部, status 0 and the typed times.
		// is_edit is 2 for a published task, and the draft test shows 1 for a task saved with
		// sound_switch1 on.
		assertEquals("2 7 周杰 技术部 0 2 2024-06-02 09:00 2024-06-09 18:00", t.getString("user_id") + " " + t.getString("to_user_id") + " " + t.getString("to_user_name") + " "
				+ t.getString("to_rank_name") + " " + t.getString("status") + " " + t.getString("is_edit") + " " + t.getString("start_time") + " " + t.getString("end_time"));
		assertEquals("补全\n全部\"接口\"的文档", t.getString("content"));
		assertEquals(1, server.db.pics(t.getString("pics")).length());
		assertEquals(seededPics + 1, server.db.table("pics").size());
		// The new task appears first on user 2's published tab and first on user 7's unfinished
		// tab.
		assertTrue(rows(tab(home("2", 1), 2, R.id.mlist_mysendtask), 3).get(0).startsWith("接口文档"));
		assertTrue(rows(tab(home("7", 0), 0, R.id.mlist_mysendtask), 1).get(0).startsWith("接口文档"));
	}

	@Test
	public void chairmanAssignsAcrossDepartmentsAndTheStaffsHeadGetsACopy() throws Exception {
		TaskAActivity a = home("1", 3);
		rightClick(a, R.id.topbar_taska);
		WriteTaskActivity w = follow(a, WriteTaskActivity.class);
		waitFor(() -> w.findViewById(R.id.ll_writetask_bm).hasOnClickListeners());
		// Role 3 is offered both departments, and the person picker then lists the staff of 市场部.
		assertEquals(Arrays.asList("技术部", "市场部"), choose(w, R.id.ll_writetask_bm, "市场部"));
		assertEquals(Arrays.asList("赵丽", "钱芳"), choose(w, R.id.ll_fzr, "钱芳"));
		type(w, R.id.et_writetask_name, "客户回访");
		type(w, R.id.et_writetask_content, "回访十家重点客户");
		rightClick(w, R.id.topbar_writetask);
		assertEquals("发布成功", waitToast());
		// User 4's copies tab lists the new task and user 2's does not, so the copy follows the
		// executor's department.
		assertTrue(rows(tab(home("4", 1), 4, R.id.mlist_mysendtask), 1).get(0).startsWith("客户回访"));
		assertEquals(0, rows(tab(home("2", 1), 4, R.id.mlist_mysendtask), 1).stream().filter(r -> r.startsWith("客户回访")).count());
	}

	@Test
	public void draftIsSavedFoundOpenedFilledAndPublished() throws Exception {
		TaskAActivity a = home("2", 1);
		rightClick(a, R.id.topbar_taska);
		WriteTaskActivity w = fill(follow(a, WriteTaskActivity.class), "技术部", "张伟", "季度总结");
		// Toggling sound_switch1 before publishing stores the task with is_edit 1, and it then
		// heads the drafts tab as title and content.
		click(w, R.id.sound_switch1);
		rightClick(w, R.id.topbar_writetask);
		assertEquals("发布成功", waitToast());
		assertEquals("1", task("季度总结").getString("is_edit"));
		ListView drafts = tab(a, 3, R.id.xlist_caogao);
		assertEquals("季度总结 季度总结的内容", rows(drafts, 2).get(0));
		WriteTaskActivity d = open(WriteTaskActivity.class, tap(drafts, 0));
		waitFor(() -> text(d, R.id.et_writetask_name).equals("季度总结"));
		assertEquals("季度总结的内容 技术部 张伟", text(d, R.id.et_writetask_content) + " " + text(d, R.id.text_writetask_bm) + " " + text(d, R.id.text_fzr));
		// Reopened from the drafts tab, the form is filled back in. Toggling again and publishing
		// sets is_edit 2, status 0 and executor 3, and the drafts tab is back to its one seeded
		// draft.
		click(d, R.id.sound_switch1);
		rightClick(d, R.id.topbar_writetask);
		assertEquals("发布成功", waitToast());
		assertEquals("2 0 3", task("季度总结").getString("is_edit") + " " + task("季度总结").getString("status") + " " + task("季度总结").getString("to_user_id"));
		assertEquals(1, rows(tab(home("2", 1), 3, R.id.xlist_caogao), 1).size());
		assertTrue(rows(tab(home("3", 0), 0, R.id.mlist_mysendtask), 3).get(0).startsWith("季度总结"));
	}

	@Test
	public void subTaskFromTheTaskAndTaskOfAProject() throws Exception {
		TaskWwc1Activity parent = detail("2", TaskWwc1Activity.class, "1");
		assertEquals("新版客户端开发", text(parent, R.id.text_taskinfo_name));
		click(parent, R.id.ll_hbtask);
		click(parent, R.id.ll_addtask);
		// A task added from the detail panel gets parent_id 1, the task that was open. It becomes
		// row 1 of the parent's child list.
		click(parent, R.id.ll_taskinfo_one);
		WriteTaskActivity w = fill(follow(parent, WriteTaskActivity.class), "技术部", "张伟", "设置页改版");
		rightClick(w, R.id.topbar_writetask);
		assertEquals("发布成功", waitToast());
		assertEquals("1", task("设置页改版").getString("parent_id"));
		ListView children = (ListView) detail("2", TaskWwc1Activity.class, "1").findViewById(R.id.mlist_child);
		rows(children, 2);
		// The row text puts the executor on the line after the title, and the two spaces after the
		// name are part of it.
		assertTrue(texts(row(children, 1)).contains("设置页改版\n张伟  "));

		// Opening with isCaoGao 2 and projectId 7 creates a project task with project_id 7 and
		// parent_id 0.
		w = fill(open(WriteTaskActivity.class, new Intent(app(), WriteTaskActivity.class).putExtra("isCaoGao", 2).putExtra("projectId", 7)), "技术部", "周杰", "项目验收");
		rightClick(w, R.id.topbar_writetask);
		assertEquals("发布成功", waitToast());
		assertEquals("7 0", task("项目验收").getString("project_id") + " " + task("项目验收").getString("parent_id"));
	}

	@Test
	public void planItemsAreAddedAddedAgainAndEditedAndShowInTheDetail() throws Exception {
		TaskWwcActivity wwc = detail("3", TaskWwcActivity.class, "3");
		assertEquals("进行中", text(wwc, R.id.text_taskinfo_states));
		click(wwc, R.id.ll_hb);
		click(wwc, R.id.ll_addproC);
		AddTaskJhActivity add = follow(wwc, AddTaskJhActivity.class);
		type(add, R.id.et_add_title, "备份检查");
		type(add, R.id.et_add_content, "核对昨晚的备份");
		// text_add_agin saves and clears the form but keeps the screen open for another item.
		// btn_add_ok saves and closes.
		click(add, R.id.text_add_agin);
		assertEquals("处理完成", waitToast());
		assertEquals("", text(add, R.id.et_add_title));
		assertTrue(!add.isFinishing());
		type(add, R.id.et_add_title, "磁盘检查");
		click(add, R.id.btn_add_ok);
		assertEquals("处理完成", waitToast());
		assertTrue(add.isFinishing());
		TaskWwcActivity shown = detail("3", TaskWwcActivity.class, "3");
		ListView plans = (ListView) shown.findViewById(R.id.mylist_progress);
		rows(plans, 2);
		// The 编辑 and 删除 button labels are stripped so only the title and content are compared.
		assertEquals("备份检查\n核对昨晚的备份\n", texts(row(plans, 0)).replace("编辑\n", "").replace("删除\n", ""));
		// The edit button of row 1 opens AddTaskJhActivity filled with that plan. Saving renames
		// it, and the newest event records the change.
		row(plans, 1).findViewById(R.id.text_progress_update).performClick();
		AddTaskJhActivity edit = follow(shown, AddTaskJhActivity.class);
		assertEquals("磁盘检查", text(edit, R.id.et_add_title));
		type(edit, R.id.et_add_title, "磁盘和内存检查");
		click(edit, R.id.btn_add_ok);
		assertEquals("处理完成", waitToast());
		ListView after = (ListView) detail("3", TaskWwcActivity.class, "3").findViewById(R.id.mylist_progress);
		assertTrue(rows(after, 2).get(1).startsWith("磁盘和内存检查"));
		assertEquals("修改了计划：磁盘和内存检查", TaskWwcActivity.taskEventList.getJSONObject(0).getString("content"));
	}

	@Test
	public void unacceptedTasksAndApplicationsWaitInTheTodoList() throws Exception {
		loginAs("3");
		ListView list = (ListView) open(MessageActivity.class).findViewById(R.id.xlist_message);
		waitFor(() -> rows(list).stream().anyMatch(row -> row.contains("登录页改版")));
		loginAs("4");
		ListView todos = (ListView) open(MessageActivity.class).findViewById(R.id.xlist_message);
		waitFor(() -> rows(todos).stream().anyMatch(row -> row.contains("钱芳的完成申请：物料已全部备齐")));
		// the publisher opens it: the completion waits for his yes or no
		TaskInfoActivity info = detail("4", TaskInfoActivity.class, "6");
		assertEquals("展会物料", text(info, R.id.text_taskinfo_name));
		assertEquals("13", info.task_todo.getString("type"));
		assertEquals(View.VISIBLE, info.findViewById(R.id.ll_buandty).getVisibility());
	}
}
