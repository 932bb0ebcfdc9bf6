/*
 * Robolectric tests for the notice screens, run against the shared TestServer, whose database the
 * tests seed and read and whose call log they count. Notices are put straight into the server's
 * notices table, a user opens a list from the home screen or directly, and the tests drive it with
 * pull-down, load-more, taps and typing. They then check rows, unread markers, toasts, replies and
 * read records. Offline mode is switched through the same server to show that failed loads can be
 * retried, and publishing is checked for a user who may publish and one the server refuses.
 */
package com.galvetia.oamanager;

import static com.galvetia.oamanager.TestServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

	/**
	 * Every test runs under this rule from TestServer; the counts asserted below, such as three
	 * seeded notices and three list calls, assume each test starts from the same seed.
	 */
	@Rule
	public final TestRule fresh = TestServer.fresh();

	/** A notice by the chairman, stored as insert stores it. */
	private void addNotice(String title) throws Exception {
		// The id comes from the server's own generator, so added notices never clash with the
		// seeded ones.
		JSONObject n = new JSONObject();
		n.put("id", server.db.newId());
		n.put("user_id", "1");
		n.put("title", title);
		n.put("content", "内容" + title);
		// All added notices share this one time, yet the tests expect the last one added on top,
		// so their order among themselves does not come from this field.
		n.put("time", "2024-07-01 08:00");
		server.db.table("notices").add(n);
	}

	@Test
	public void staffSeeNoticesNewestFirstRefreshAndLoadOlder() throws Exception {
		// Ten notices exactly fill the first page: the list shows 10 rows, and only a load-more
		// brings in the three seeded, older notices as rows 10 to 12.
		for (int i = 1; i <= 10; i++) {
			addNotice("新公告" + i);
		}
		Activity ann = fromHome("3", R.id.ll_home_ann, AnniuncementActivity.class);
		ListView list = (ListView) ann.findViewById(R.id.xlist_ann);
		List<String> rows = rows(list, 10);
		assertTrue(rows.get(0).contains("新公告10 "));
		assertTrue(rows.get(9).contains("新公告1 "));
		// A notice this user has never opened shows the red unread marker.
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.image_ann_red).getVisibility());
		loadMore(list);
		rows = rows(list, 13);
		assertTrue(rows.get(10).contains("季度总结会"));
		assertTrue(rows.get(12).contains("关于五一放假的通知 5月1日至5月3日放假, 5月4日正常上班。"));
		assertTrue(rows.get(12).contains("王建国 2024-04-25 09:00"));
		// Added after the list has loaded, so only the pull-down refresh below can bring it to the
		// top.
		addNotice("最新公告");
		pullDown(list);
		assertTrue(rows(list, 10).get(0).contains("最新公告"));
	}

	/** Taps where the list shows its second row (the finger lands on the list as drawn). */
	private static void touchSecondRow(ListView list) {
		// Child 2 is taken as the second row, and the touch lands 5 pixels below its top; DOWN and
		// UP share one time and point, so the list sees a tap and not a scroll.
		int y = list.getChildAt(2).getTop() + 5;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, y, 0));
	}

	@Test
	public void aNoticeTappedWhileTheListReloadsDoesNotCrash() throws Exception {
		Activity ann = fromHome("3", R.id.ll_home_ann, AnniuncementActivity.class);
		ListView list = (ListView) ann.findViewById(R.id.xlist_ann);
		// The tap comes right after the pull-down, before the reload's reply, and the test passes
		// if nothing throws and the list comes back with its three rows.
		rows(list, 3);
		pullDown(list);
		touchSecondRow(list);
		rows(list, 3);
	}

	@Test
	public void publisherListRetriesAFailedLoadMoreAndRefresh() throws Exception {
		loginAs("2");
		ListView list = (ListView) open(ManagerAnnouncementActivity.class).findViewById(R.id.xlist_announcement);
		rows(list, 3);
		// While offline, the load-more and the tap that follows a pull-down both end in the
		// network-error toast.
		offline(true);
		loadMore(list);
		assertEquals("网络错误,请检查", waitToast());
		pullDown(list);
		touchSecondRow(list);
		assertEquals("网络错误,请检查", waitToast());
		offline(false);
		pullDown(list);
		rows(list, 3);
		loadMore(list);
		// The count of 3 covers the first load plus the refresh and load-more made back online, so
		// the attempts made while offline are not counted in server.calls.
		waitFor(() -> Collections.frequency(server.calls, "notice_interface.php list") == 3);
	}

	@Test
	public void openedNoticeShowsItsRepliesAndTakesANewOne() throws Exception {
		Activity ann = fromHome("3", R.id.ll_home_ann, AnniuncementActivity.class);
		ListView list = (ListView) ann.findViewById(R.id.xlist_ann);
		rows(list, 3);
		// Position 3 opens the oldest of the three seeded notices, the last row shown.
		list.performItemClick(null, 3, 3);
		ShowAnnActivity show = follow(ann, ShowAnnActivity.class);
		waitFor(() -> text(show, R.id.text_showann_title).length() > 0);
		assertEquals("关于五一放假的通知", text(show, R.id.text_showann_title));
		assertEquals("发布人：王建国", text(show, R.id.text_showann_person));
		assertEquals("5月1日至5月3日放假, 5月4日正常上班。", text(show, R.id.text_showann_content));
		assertEquals("留言 1", text(show, R.id.text_showann_ly));
		ListView replies = (ListView) show.findViewById(R.id.mylist_showann);
		assertEquals("李明\n2024-04-25 09:12\n收到\n", texts(row(replies, 0)));
		// The comma and double quotes check that the reply text survives the trip to the server
		// and back unchanged.
		type(show, R.id.et_shoeaa_send, "好的, \"知道了\"");
		click(show, R.id.bte_shoeann_send);
		assertEquals("回复成功", waitToast());
		// The count rises from 1 to 2 only after the server's reply, so the test waits rather than
		// checking at once.
		waitFor(() -> text(show, R.id.text_showann_ly).equals("留言 2"));
		assertTrue(texts(row(replies, 1)).startsWith("张伟\n"));
		assertTrue(texts(row(replies, 1)).endsWith("好的, \"知道了\"\n"));
		assertEquals("", text(show, R.id.et_shoeaa_send));
		// opened: no longer unread for this user, still unread for another
		JSONObject mine = server.db.find("notice_reads", "notice_id", "1");
		assertEquals("3", mine.getString("user_id"));
		assertEquals(1, server.db.all("notice_reads", "notice_id", "1").size());
	}

	@Test
	public void publisherWritesANoticeThatTopsBothLists() throws Exception {
		loginAs("2");
		HomeActivity home = open(HomeActivity.class);
		click(home, R.id.ll_home_ann);
		ActivityController<ManagerAnnouncementActivity> mc = Robolectric.buildActivity(ManagerAnnouncementActivity.class,
				shadowOf(home).getNextStartedActivity()).setup();
		ManagerAnnouncementActivity manager = mc.get();
		ListView mlist = (ListView) manager.findViewById(R.id.xlist_announcement);
		rows(mlist, 3);
		rightClick(manager, R.id.topbar_announcement);
		WriteAnnActivity write = follow(manager, WriteAnnActivity.class);
		rightClick(write, R.id.topbar_writeann);
		// With both fields empty, the first submit is refused.
		assertEquals("标题内容不允许为空", waitToast());
		type(write, R.id.et_writeann_title, "安全检查");
		rightClick(write, R.id.topbar_writeann);
		assertEquals("标题内容不允许为空", waitToast());
		// A title alone is still refused with the same toast, and neither refusal sends an insert
		// to the server.
		assertFalse(server.calls.contains("notice_interface.php insert"));
		type(write, R.id.et_content_writeann, "下周一全公司消防安全检查。");
		rightClick(write, R.id.topbar_writeann);
		assertEquals("提交数据成功", waitToast());
		assertTrue(write.isFinishing());
		// Pausing and resuming the manager screen makes it reload, which is how the new notice
		// reaches its list as a fourth row.
		mc.pause().resume();
		String top = rows(mlist, 4).get(0);
		// A new notice has no replies, so its row shows a reply count of 0.
		assertTrue(top, top.startsWith("安全检查 ") && top.contains("留言  0"));
		// staff see it on top, unread
		loginAs("5");
		ListView list = (ListView) open(AnniuncementActivity.class).findViewById(R.id.xlist_ann);
		top = rows(list, 4).get(0);
		assertTrue(top, top.contains("李明") && top.contains("安全检查 下周一全公司消防安全检查。"));
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.image_ann_red).getVisibility());
	}

	@Test
	public void onlyUsersWithIsNoticeMayPublish() throws Exception {
		// the market head (credit_line "1", is_notice "0"; Home sends him to the plain list) is refused by the server
		loginAs("4");
		WriteAnnActivity write = open(WriteAnnActivity.class);
		type(write, R.id.et_writeann_title, "标题");
		type(write, R.id.et_content_writeann, "内容");
		rightClick(write, R.id.topbar_writeann);
		assertEquals("提交数据失败", waitToast());
		assertFalse(write.isFinishing());
		// The refusal leaves the screen open and the table at its three seeded notices.
		assertEquals(3, server.db.table("notices").size());
	}
}
