/*
 * Exercises the work-log screens against the test server: writing and publishing a log with
 * pictures, keeping a draft, paging and refreshing one's own list, replies, the chairman's and a
 * head's views of a chosen day, and full-screen pictures. Each test logs in, opens a screen, then
 * waits with reply() until the server has taken the expected number of calls of one kind and the
 * loading dialog is gone. The counts in server.calls add up over the whole test, so later waits
 * name the running total, not a per-screen count. Rows are built through the adapters and laid out
 * by shownRow so that nested lists and grids have their items.
 */
package com.galvetia.oamanager;

import static com.galvetia.oamanager.TestServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;

import com.galvetia.oamanager.adapter.LogLvAdapter;
import com.galvetia.oamanager.ui.BaseActivity;
import com.galvetia.oamanger.constant.Constant;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

	@Rule
	public final TestRule fresh = TestServer.fresh();

	/** Waits until the server has had n calls of this kind and the screen has handled the last one. */
	private void reply(BaseActivity a, String call, int n) throws Exception {
		// Also passes when mLoading is null, for screens without a dialog. For example, reply(log,
		// "blog_interface.php list", 2) after loadMore waits for the second list call to be made
		// and handled.
		waitFor(() -> Collections.frequency(server.calls, call) >= n && (a.mLoading == null || !a.mLoading.isShowing()));
	}

	private JSONObject blog(String id) {
		return server.db.find("blogs", "blog_id", id);
	}

	/** Taps a Topbar's back image (its first child). */
	private static void back(Activity a, int id) {
		((ViewGroup) a.findViewById(id)).getChildAt(0).performClick();
	}

	/** Row i of an XListView as its adapter builds it, laid out (so that its inner lists have their rows). */
	private static View shownRow(Activity a, int listId, int i) {
		View v = row(a.<ListView>findViewById(listId), i);
		// A fixed width of 480 and an unbounded height make every nested list and grid inside
		// measure all of its rows.
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		v.layout(0, 0, 480, v.getMeasuredHeight());
		return v;
	}

	/** The to-do messages the user has now, one a line. */
	private String todos() throws Exception {
		MessageActivity msg = open(MessageActivity.class);
		// The expected count is taken right after the screen opened, so the wait ends once those
		// calls are made and the loading dialog has closed.
		reply(msg, "index.php get_todo_list", Collections.frequency(server.calls, "index.php get_todo_list"));
		return String.join("\n", rows(msg.<ListView>findViewById(R.id.xlist_message)));
	}

	private static void clickItem(View parent, int id, int position) {
		AdapterView<?> v = parent.findViewById(id);
		// The row view comes from the adapter and the position doubles as the id, which is what
		// the item listeners receive.
		v.performItemClick(v.getAdapter().getView(position, null, v), position, position);
	}

	/** Picks y年 m月 d日 in the calendar list of LogAManager / LogBManage. */
	private static void pickDate(Activity a, int calendarId, int y, int m, int d) {
		click(a, R.id.ll_year);
		ListView cal = a.findViewById(calendarId);
		// The same list view is tapped three times: row y - 2016 for the year, then m - 1 for the
		// month and d - 1 for the day, so year 2016, month 1 and day 1 are each row 0.
		for (int i : new int[] { y - 2016, m - 1, d - 1 }) {
			cal.getAdapter().getView(i, null, cal).findViewById(R.id.text_calerdar_date).performClick();
		}
	}

	private ActivityController<WriteLogActivity> writeLog(String draftText) throws Exception {
		ActivityController<WriteLogActivity> c = Robolectric.buildActivity(WriteLogActivity.class).setup();
		// Waits until the draft text is in the editor and the loading dialog has closed, so later
		// steps start after the draft's reply.
		waitFor(() -> text(c.get(), R.id.et_writelog).equals(draftText) && !c.get().mLoading.isShowing());
		return c;
	}

	/** Grid cell i's picture: a local file is decoded at once, a URL loads later. */
	private static ImageView cell(AdapterView<?> grid, int i) {
		return grid.getAdapter().getView(i, null, grid).findViewById(R.id.image_writelog);
	}

	@Test
	public void writeLogWithDraftPicturesDeleteOneAndPublish() throws Exception {
		loginAs("3");
		ActivityController<WriteLogActivity> c = writeLog("今天上午:");
		WriteLogActivity w = c.get();
		AdapterView<?> grid = w.findViewById(R.id.gv_writelog);
		// The draft brings one picture, so the grid starts with one cell.
		assertEquals(1, grid.getAdapter().getCount());
		type(w, R.id.et_writelog, "");
		rightClick(w, R.id.topbar_writelog);
		// With the text emptied, publishing shows the refusal toast.
		assertEquals("发布内容不允许为空", waitToast());
		// a photo from the camera, then one from the gallery: each is uploaded at once
		takePhoto(w);
		pickPicture(w);
		// Each new picture adds a cell: one from the draft plus two gives three.
		assertEquals(3, grid.getAdapter().getCount());
		int n = server.db.table("pics").size();
		// The last two rows of the pics table are the two uploads just made, camera first.
		String camId = server.db.table("pics").get(n - 2).getString("pic_id");
		String galleryId = server.db.table("pics").get(n - 1).getString("pic_id");
		// the draft's picture opens full screen and goes to the bin; the camera's takes its cell
		grid.performItemClick(null, 0, 0);
		// Tapping cell 0, the draft's picture, shows the full-screen layer rl_log with the bin.
		assertEquals(View.VISIBLE, w.findViewById(R.id.rl_log).getVisibility());
		click(w, R.id.image_trash);
		assertEquals("删除图片成功", waitToast());
		assertEquals(2, grid.getAdapter().getCount());
		// The deleted picture's row is gone from the server.
		assertEquals(null, server.db.find("pics", "pic_id", "706"));
		// After the delete, the camera's local picture sits in cell 0, and a local file is drawn
		// at once.
		assertTrue(cell(grid, 0).getDrawable() != null);
		type(w, R.id.et_writelog, "今天上午:联调完成。");
		rightClick(w, R.id.topbar_writelog);
		assertEquals("发布日志成功", waitToast());
		assertTrue(w.isFinishing());
		// Drives the finished activity through the rest of its lifecycle before the server is
		// read.
		c.pause().stop().destroy();
		assertEquals("0", blog("10").getString("is_draft"));
		assertEquals("今天上午:联调完成。", blog("10").getString("content"));
		// pics keeps the camera and gallery ids in the order they were added, after the leading 0
		// entry.
		assertEquals("0," + camId + "," + galleryId, blog("10").getString("pics"));
		// Exactly one add call was made, while blog 10 now holds the published content.
		assertEquals(1, Collections.frequency(server.calls, "blog_interface.php add"));
	}

	@Test
	public void leavingWithoutPublishingKeepsTheDraft() throws Exception {
		loginAs("5");
		Constant.number = 1;// as a draft with one picture left it
		ActivityController<WriteLogActivity> c = writeLog("");
		type(c.get(), R.id.et_writelog, "拜访客户的准备");
		takePhoto(c.get());
		assertTrue(cell(c.get().findViewById(R.id.gv_writelog), 0).getDrawable() != null);
		// Leaving by the topbar's back image and then ending the activity saves the draft; its
		// toast is read only after destroy.
		back(c.get(), R.id.topbar_writelog);
		c.pause().stop().destroy();
		assertEquals("草稿已保存", waitToast());
		// A new WriteLog screen must load the saved text; its one picture is a URL, so the test
		// waits for it to load.
		AdapterView<?> grid = writeLog("拜访客户的准备").get().findViewById(R.id.gv_writelog);
		assertEquals(1, grid.getAdapter().getCount());
		ImageView draftPic = cell(grid, 0);
		waitFor(() -> draftPic.getDrawable() != null);
		// Exactly one draft row exists for user 5 after saving.
		assertEquals(1, server.db.all("blogs", "user_id", "5").stream().filter(b -> b.optString("is_draft").equals("1")).count());
	}

	@Test
	public void myLogsShowNewestFirstWithPicturesAndRepliesThenOlderAndRefresh() throws Exception {
		loginAs("3");
		LogActivity log = open(LogActivity.class);
		reply(log, "blog_interface.php list", 1);
		ListView list = log.findViewById(R.id.ll_main_listView);
		// Subtracting two from the adapter count gives the number of logs shown: five on the first
		// page.
		assertEquals(5, list.getAdapter().getCount() - 2);
		String first = texts(shownRow(log, R.id.ll_main_listView, 0));
		assertTrue(first, first.contains("下班前整理了接口文档。") && first.contains("张伟 | ") && first.contains("未被阅"));
		assertTrue(first, first.contains("李明:文档发我看看。") && first.contains("张伟回复李明:好的,已发邮件。"));
		// Row 1 is laid out too, so its picture grid reports all three pictures.
		AdapterView<?> pics = shownRow(log, R.id.ll_main_listView, 1).findViewById(R.id.gv_listView_main_gridView);
		assertEquals(3, pics.getAdapter().getCount());
		// load older: the one left
		loadMore(list);
		// Loading more appends the one older log, so the count goes from five to six.
		reply(log, "blog_interface.php list", 2);
		assertEquals(6, list.getAdapter().getCount() - 2);
		String last = texts(shownRow(log, R.id.ll_main_listView, 5));
		assertTrue(last, last.contains("搭好了测试环境。") && last.contains("已被阅"));
		// pull down: the first page again
		pullDown(list);
		// Pulling down loads the first page again, so the list goes back to five instead of
		// growing.
		reply(log, "blog_interface.php list", 3);
		assertEquals(5, list.getAdapter().getCount() - 2);
	}

	@Test
	public void aFailedLoadMoreOrRefreshCanBeTriedAgain() throws Exception {
		loginAs("3");
		LogActivity log = open(LogActivity.class);
		reply(log, "blog_interface.php list", 1);
		ListView list = log.findViewById(R.id.ll_main_listView);
		offline(true);
		loadMore(list);
		// With the server offline, both load more and refresh end in the same network error toast.
		assertEquals("网路错误", waitToast());
		pullDown(list);
		assertEquals("网路错误", waitToast());
		offline(false);
		loadMore(list);
		// Back online, the same load more succeeds with six logs, so a failed attempt did not stop
		// further paging.
		reply(log, "blog_interface.php list", 2);
		assertEquals(6, list.getAdapter().getCount() - 2);
		pullDown(list);
		reply(log, "blog_interface.php list", 3);
		// the head's home list too
		loginAs("2");
		// Call counts keep growing across users, so the head's first list call is the fourth of
		// the test.
		LogBActivity b = open(LogBActivity.class);
		reply(b, "blog_interface.php list", 4);
		offline(true);
		pullDown(b.findViewById(R.id.xlist_logb));
		assertEquals("网路错误", waitToast());
		offline(false);
		pullDown(b.findViewById(R.id.xlist_logb));
		reply(b, "blog_interface.php list", 5);
	}

	@Test
	public void replyToALogAndToAComment() throws Exception {
		loginAs("3");
		LogActivity log = open(LogActivity.class);
		reply(log, "blog_interface.php list", 1);
		// Taps reply under log row 1 to aim the input at that log.
		shownRow(log, R.id.ll_main_listView, 1).findViewById(R.id.text_logitem_reply).performClick();
		click(log, R.id.bte_log_send);
		// An empty reply is refused with a toast.
		assertEquals("回复内容不允许为空", waitToast());
		type(log, R.id.et_log_send, "图片是联调的截图。");
		click(log, R.id.bte_log_send);
		assertEquals("回复成功", waitToast());
		// After a reply the list is fetched again, the second list call, and row 1 then shows the
		// new reply.
		reply(log, "blog_interface.php list", 2);
		assertTrue(texts(shownRow(log, R.id.ll_main_listView, 1)).contains("张伟:图片是联调的截图。"));
		// the head's comment under the first log
		clickItem(shownRow(log, R.id.ll_main_listView, 0), R.id.lv_item_listView, 0);
		// Tapping the first comment under row 0 aims the next reply at that comment.
		type(log, R.id.et_log_send, "已补充到文档里。");
		click(log, R.id.bte_log_send);
		assertEquals("回复成功", waitToast());
		reply(log, "blog_interface.php list", 3);
		assertTrue(texts(shownRow(log, R.id.ll_main_listView, 0)).contains("张伟回复李明:已补充到文档里。"));
		// The stored reply's parents_id is 1, tying it to the comment that was tapped.
		assertEquals("1", server.db.find("blog_res", "content", "已补充到文档里。").getString("parents_id"));
	}

	@Test
	public void chairmanPicksADayAndReadsAHeadsLogs() throws Exception {
		loginAs("1");
		// Before reading, the chairman's to-do list includes the head's log.
		String before = todos();
		assertTrue(before, before.contains("日志 2024-08-05 18:30 李明的日志 安排了下周的上线。"));
		LogAManagerActivity a = open(LogAManagerActivity.class);
		// LogAManager asks is_received on opening and again after a date is picked, hence the
		// waits for the first and second call.
		reply(a, "blog_interface.php is_received", 1);
		pickDate(a, R.id.mylist_loga, 2024, 8, 5);
		reply(a, "blog_interface.php is_received", 2);
		ExpandableListView ranks = a.findViewById(R.id.expandable_list_view);
		String tech = texts(ranks.getExpandableListAdapter().getGroupView(0, false, null, ranks));
		// The first group shows its department with the ratio 2/3.
		assertTrue(tech, tech.contains("技术部") && tech.contains("2/3"));
		ranks.expandGroup(0);
		String lee = texts(ranks.getExpandableListAdapter().getChildView(0, 0, false, null, ranks));
		assertTrue(lee, lee.contains("李明"));
		// With group 0 expanded, flat position 0 is the group row and position 1 its first child,
		// so this opens that head's logs.
		ranks.performItemClick(null, 1, 0);
		LogActivity boss = follow(a, LogActivity.class);
		reply(boss, "blog_interface.php show", 1);
		String first = texts(shownRow(boss, R.id.ll_main_listView, 0));
		assertTrue(first, first.contains("安排了下周的上线。") && first.contains("李明 | ") && first.contains("未阅"));
		// The date extra is passed without zero padding.
		assertEquals("2024-8-5", boss.getIntent().getStringExtra("date"));
		// Reading marks blog 9 as no longer a to-do, and it then leaves the chairman's message
		// list.
		assertEquals("0", blog("9").getString("is_todo"));
		assertFalse(todos().contains("李明的日志"));
	}

	@Test
	public void headSeesOwnLogsTheUnreadCountAndAStaffDay() throws Exception {
		loginAs("3");
		ActivityController<WriteLogActivity> w = writeLog("今天上午:");
		// User 3 first publishes the draft as it stands, before the head looks.
		rightClick(w.get(), R.id.topbar_writelog);
		waitFor(w.get()::isFinishing);
		loginAs("2");
		LogBActivity b = open(LogBActivity.class);
		reply(b, "blog_interface.php list", 1);
		// The wait ends once the summary reads one of two logs written and one unread.
		waitFor(() -> text(b, R.id.text_logb_per).equals("已写1/2  未阅1"));
		View own = shownRow(b, R.id.xlist_logb, 0);
		assertTrue(texts(own).contains("安排了下周的上线。") && texts(own).contains("未被阅"));
		assertEquals(2, own.<AdapterView<?>>findViewById(R.id.gv_listView_main_gridView).getAdapter().getCount());
		// Row 1's grid is empty, so row 0's two pictures do not carry over into it.
		assertEquals(0, shownRow(b, R.id.xlist_logb, 1).<AdapterView<?>>findViewById(R.id.gv_listView_main_gridView).getAdapter().getCount());
		click(b, R.id.ll_showb);
		LogBManageActivity m = follow(b, LogBManageActivity.class);
		// Counts run over the whole test, so this waits for the second is_received call, and the
		// next wait for the third after the date is picked.
		reply(m, "blog_interface.php is_received", 2);
		pickDate(m, R.id.mylist_logb, 2024, 8, 5);
		reply(m, "blog_interface.php is_received", 3);
		assertTrue(texts(shownRow(m, R.id.xlist_logb, 0)).contains("张伟"));
		ListView staff = m.findViewById(R.id.xlist_logb);
		// Opens the staff member at list position 1 in LogActivity.
		staff.performItemClick(null, 1, 0);
		LogActivity boss = follow(m, LogActivity.class);
		reply(boss, "blog_interface.php show", 1);
		// Two logs of that day are shown, and both, blogs 8 and 6, stop being to-dos once read.
		assertEquals(2, boss.<ListView>findViewById(R.id.ll_main_listView).getAdapter().getCount() - 2);
		assertEquals("0", blog("8").getString("is_todo"));
		assertEquals("0", blog("6").getString("is_todo"));
	}

	@Test
	public void aPictureOpensFullScreenAndSwipesToTheNext() throws Exception {
		loginAs("3");
		LogActivity log = open(LogActivity.class);
		reply(log, "blog_interface.php list", 1);
		// Tapping picture 0 of row 1 swaps the log list for the full-screen layer.
		clickItem(shownRow(log, R.id.ll_main_listView, 1), R.id.gv_listView_main_gridView, 0);
		assertEquals(View.VISIBLE, log.findViewById(R.id.rl_show).getVisibility());
		assertEquals(View.GONE, log.findViewById(R.id.ll_log).getVisibility());
		ViewPager pager = log.findViewById(R.id.vp_show);
		// Idling the main looper lets the pager lay out before its width is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, pager.getAdapter().getCount());
		pager.beginFakeDrag();
		// Dragging left by 80 percent of a page settles the pager on the next page, item 1.
		pager.fakeDragBy(-pager.getWidth() * 0.8f);
		pager.endFakeDrag();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, pager.getCurrentItem());
		back(log, R.id.topbar_show_image);
		// The topbar's back image restores the log list.
		assertEquals(View.VISIBLE, log.findViewById(R.id.ll_log).getVisibility());
		// the head's home shows its pictures in the image switcher
		loginAs("2");
		LogBActivity b = open(LogBActivity.class);
		reply(b, "blog_interface.php list", 1);
		View first = shownRow(b, R.id.xlist_logb, 0);
		shownRow(b, R.id.xlist_logb, 1);// the list binds its rows top to bottom
		clickItem(first, R.id.gv_listView_main_gridView, 0);
		assertEquals(View.VISIBLE, b.findViewById(R.id.rl_log).getVisibility());
		ImageSwitcher switcher = b.findViewById(R.id.imageswitcher1);
		waitFor(() -> ((ImageView) switcher.getCurrentView()).getDrawable() != null);
		View shown = switcher.getCurrentView();
		long t = SystemClock.uptimeMillis();
		// A down at x 300 and an up at x 50 on the same row is a right-to-left swipe, and the
		// switcher moves on to the next picture.
		switcher.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		switcher.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 100, 0));
		waitFor(() -> switcher.getCurrentView() != shown);
		// The adapter's static ImgPos follows the shown picture, now index 1.
		assertEquals(1, LogLvAdapter.ImgPos);
		// Back first closes the full-screen layer and brings the list back instead of leaving the
		// screen.
		b.onBackPressed();
		assertEquals(View.VISIBLE, b.findViewById(R.id.ll_show_all).getVisibility());
		assertFalse(b.isFinishing());
	}
}
