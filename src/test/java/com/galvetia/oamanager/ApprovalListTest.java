/*
 * Robolectric tests that drive the approval screens end to end against the in-process TestServer
 * under the TestServer.fresh() rule. Each test logs in as a user id, files requests through the
 * form screens, then opens list and detail activities and checks what they show against the
 * server's approvals table and API answers. send, other and fieldWork create requests and return
 * the new approval_id. detail, received and sent open one screen as a given user and wait until
 * its data has loaded. decide and api change a request's state, through the UI or directly.
 */
package com.galvetia.oamanager;

import static com.galvetia.oamanager.ApprovalFormTest.OTHER;
import static com.galvetia.oamanager.ApprovalFormTest.WQ;
import static com.galvetia.oamanager.ApprovalFormTest.openForm;
import static com.galvetia.oamanager.ApprovalFormTest.pickPlace;
import static com.galvetia.oamanager.TestServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import oaserver.OaServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ApprovalFormTest.ShadowPlaces.class)
public class ApprovalListTest {

	@Rule
	public final TestRule fresh = TestServer.fresh();

	/** Sends a request from RepleTypeActivity's grid as `user`; returns its approval_id. */
	private String send(String user, ApprovalFormTest.Form<?> f, Consumer<Activity> fill) throws Exception {
		loginAs(user);
		Activity form = openForm(f);
		fill.accept(form);
		rightClick(form, f.topbar);
		assertEquals("发布成功", waitToast());
		// The request just sent is taken to be the last row of the approvals table, so nothing
		// else may add an approval between the tap and this read.
		List<JSONObject> all = server.db.table("approvals");
		return all.get(all.size() - 1).getString("approval_id");
	}

	/**
	 * Files an "other"-type request with the given title and a fixed reason, and returns its
	 * approval_id.
	 */
	private String other(String user, String title) throws Exception {
		return send(user, OTHER, f -> {
			type(f, R.id.et_other_name, title);
			type(f, R.id.ed_cg_reason, "请批准");
		});
	}

	/**
	 * The field-work form needs a place picked before its name and reason are typed.
	 */
	private String fieldWork(String user, String title) throws Exception {
		return send(user, WQ, f -> {
			pickPlace(f);
			type(f, R.id.et_wq_name, title);
			type(f, R.id.ed_wq_reason, "见客户");
		});
	}

	/**
	 * User 3 files a request, and user 2 finds it in the received tabs with the dot on type 0 and
	 * agrees to it. The request then leaves 2's pending list, enters 2's done list, and moves from
	 * 3's pending sent list to the done one.
	 */
	@Test
	public void approverSeesTheRequestAgreesAndItMovesToDone() throws Exception {
		String id = other("3", "借用会议室");
		loginAs("2");
		ReplyBActivity menu = open(ReplyBActivity.class);
		waitFor(() -> menu.findViewById(R.id.image_reply_state).getVisibility() == View.VISIBLE);
		click(menu, R.id.rl_reply_get);
		// Tapping rl_reply_get clears Constant.mySend, which marks the received side rather than
		// the sent side.
		assertFalse(Constant.mySend);
		ReplyAActivity tabs = follow(menu, ReplyAActivity.class);
		ListView types = types(tabs, FragmentNoreply.class);
		assertTrue(dot(types, 0));
		assertFalse(dot(types, 1));
		// types_todo holds one pending count per type; only type 0 has a request, which matches
		// the dot on row 0 and its absence on row 1.
		assertEquals("[1,0,0,0,0,0,0]", api("is_received", "2", "{\"status\":\"1\"}").getJSONObject("body").getString("types_todo"));
		types.performItemClick(null, 0, 0);
		NoReplyListActivity pending = follow(tabs, NoReplyListActivity.class);
		ListView list = pending.findViewById(R.id.mlist_noreply_list);
		rows(list, 1);
		assertEquals("张伟", column(list, R.id.text_noreplylist_name).get(0));
		// Position 1 is the first request, because row 0 of an XListView is its header.
		list.performItemClick(null, 1, 1);
		ShowWebViewActivity show = follow(pending, ShowWebViewActivity.class);
		waitFor(() -> shown(show, R.id.ll_show_bottom));
		assertTrue(page(show).contains("<h3>借用会议室</h3>"));
		assertTrue(page(show).contains("申请人: 张伟 (技术部)"));
		decide(show, R.id.btn_show_yes, null);
		// After the head agrees, status becomes 2 and rank_status becomes 1.
		assertEquals("2", record(id).getString("status"));
		assertEquals("1", record(id).getString("rank_status"));
		assertEquals(List.of(), received("2", 1, 0));
		assertEquals(List.of("借用会议室"), received("2", 2, 0));
		assertEquals(List.of(), sent("3", false));
		assertEquals(List.of("借用会议室/审批人：李明"), sent("3", true));
	}

	@Test
	public void refusingNeedsAReasonAndHidesTheButtons() throws Exception {
		String id = other("3", "借投影仪");
		ShowWebViewActivity show = detail("2", id, "no", "其他");
		click(show, R.id.btn_show_no);
		RefuseReasonActivity refuse = follow(show, RefuseReasonActivity.class);
		// An empty reason is rejected before anything is sent.
		click(refuse, R.id.btn_refuse_ok);
		assertEquals("提交内容不允许为空", waitToast());
		// A reason of only spaces gets past the empty check, but the request still fails and
		// status stays 1.
		type(refuse, R.id.et_refuse_content, "  ");
		click(refuse, R.id.btn_refuse_ok);
		assertEquals("处理失败", waitToast());
		assertEquals("1", record(id).getString("status"));
		decide(show, R.id.btn_show_no, "投影仪在维修");
		assertEquals("2", record(id).getString("rank_status"));
		assertEquals("投影仪在维修", record(id).getString("reason"));
		// Reopened after the refusal, the request shows no decision buttons, and its page carries
		// the stored reason.
		ShowWebViewActivity again = detail("2", id, "no", "其他");
		assertFalse(shown(again, R.id.ll_show_bottom));
		assertTrue(page(again).contains("拒绝理由: 投影仪在维修"));
	}

	/**
	 * Two levels are checked. User 2, as head, has agree, refuse and forward buttons, and forward
	 * sends c on to user 1. d and e are filed by 2 itself, so they go straight to user 1, who has
	 * only two buttons.
	 */
	@Test
	public void headDecidesWithThreeButtonsAndTheChairmanWithTwo() throws Exception {
		String a = other("3", "甲申请"), b = other("3", "乙申请"), c = other("3", "丙申请");
		String d = other("2", "丁申请"), e = other("2", "戊申请");
		ShowWebViewActivity show = detail("2", a, "no", "其他");
		assertTrue(shown(show, R.id.btn_show_yesno));
		assertFalse(shown(show, R.id.ll_show_signA));
		decide(show, R.id.btn_show_yes, null);
		decide(detail("2", b, "no", "其他"), R.id.btn_show_no, "不需要");
		decide(detail("2", c, "no", "其他"), R.id.btn_show_yesno, null);
		assertEquals(List.of("丙申请/等待王建国审批中..."), sent("3", false));
		assertEquals(List.of("丙申请"), received("2", 3, 0));
		// Lists come newest first, so the forwarded c follows d and e in user 1's pending list.
		assertEquals(List.of("戊申请", "丁申请", "丙申请"), received("1", 1, 0));
		assertEquals(List.of("丙申请"), received("1", 3, 0));
		show = detail("1", d, "no", "其他");
		assertTrue(shown(show, R.id.btn_show_yes1) && shown(show, R.id.btn_show_no1));
		assertFalse(shown(show, R.id.ll_show_signB));
		decide(show, R.id.btn_show_yes1, null);
		decide(detail("1", e, "no", "其他"), R.id.btn_show_no1, "预算不够");
		decide(detail("1", c, "no", "其他"), R.id.btn_show_yes1, null);
		// Each row is {id, rank_status, admin_status}. a agreed by the head gives 1,0; b refused
		// gives 2,0; c forwarded, then agreed by user 1, gives 3,1; d agreed by user 1 gives 0,1;
		// e refused by user 1 gives 0,2.
		String[][] statuses = { { a, "1", "0" }, { b, "2", "0" }, { c, "3", "1" }, { d, "0", "1" }, { e, "0", "2" } };
		for (String[] s : statuses) {
			JSONObject approval = showReply(s[0]).getJSONObject("approval");
			assertEquals(s[1] + s[2], approval.getString("rank_status") + approval.getString("admin_status"));
			assertEquals("2", approval.getString("status"));
		}
		assertEquals(List.of("乙申请", "甲申请"), received("2", 2, 0));
		assertEquals(List.of("丙申请"), received("2", 3, 0));
		assertEquals(List.of("戊申请", "丁申请", "丙申请"), received("1", 2, 0));
		assertEquals(List.of(), received("1", 1, 0));
		assertEquals(List.of("丙申请/审批人：王建国", "乙申请/审批人：李明", "甲申请/审批人：李明"), sent("3", true));
		assertEquals(List.of("戊申请/审批人：王建国", "丁申请/审批人：王建国"), sent("2", true));
	}

	@Test
	public void fieldWorkIsSignedInAtTheLocationAfterApproval() throws Exception {
		// A location fix must exist before the request is filed, or signing is refused as in
		// signingBeforeTheFirstFixWaitsForIt.
		locate(39.98, 116.31);
		String id = fieldWork("3", "拜访客户");
		// Approval goes straight through the API, because only the requester's signing is under
		// test.
		assertEquals("0", api("approvals_back", "2", agree(id)).getString("error"));
		loginAs("3");
		ReplyCActivity mine = open(ReplyCActivity.class);
		ListView done = mine.findViewById(R.id.mlist_mysendok);
		rows(done, 1);
		done.performItemClick(null, 1, 1);
		ShowWebViewActivity show = follow(mine, ShowWebViewActivity.class);
		waitFor(() -> shown(show, R.id.btn_show_sign));
		// signed is still 0 after approval; only the sign button sets it to 1.
		assertEquals("0", showReply(id).getString("signed"));
		click(show, R.id.btn_show_sign);
		assertEquals("处理完成", waitToast());
		assertFalse(shown(show, R.id.ll_show_bottom));
		// sign_points stores longitude first: the fix 39.98, 116.31 becomes "116.31,39.98".
		assertEquals("116.31,39.98", record(id).getString("sign_points"));
		assertEquals("北京市海淀区中关村", record(id).getString("sign_address"));
		assertEquals("1", showReply(id).getString("signed"));
		ShowWebViewActivity again = detail("3", id, "yes", "外勤");
		assertFalse(shown(again, R.id.ll_show_bottom));
		assertTrue(page(again).contains("签到: " + record(id).getString("sign_time") + " 北京市海淀区中关村"));
	}

	/**
	 * The same home entry leads each role to its own screen: user 3 to ReplyCActivity, user 2 to
	 * ReplyBActivity, user 1 to ReplyAActivity with three tabs.
	 */
	@Test
	public void eachRoleReachesItsListsFromHome() throws Exception {
		other("3", "请假条");
		other("2", "年会预算");
		ReplyCActivity c = fromHome("3", R.id.ll_home_sp, ReplyCActivity.class);
		ListView mine = c.findViewById(R.id.mlist_mysendno);
		waitFor(() -> mine.getAdapter() != null);
		assertEquals(List.of("请假条"), column(mine, R.id.text_mysengno_state));
		rightClick(c, R.id.topbar_replyc);
		follow(c, RepleTypeActivity.class);

		ReplyBActivity b = fromHome("2", R.id.ll_home_sp, ReplyBActivity.class);
		waitFor(() -> shown(b, R.id.image_reply_state) && shown(b, R.id.image_reply_state1));
		click(b, R.id.ll_reply_new);
		follow(b, RepleTypeActivity.class);
		click(b, R.id.rl_reply_send);
		assertTrue(Constant.mySend);
		follow(b, MySendBActivity.class);
		click(b, R.id.rl_reply_get);
		assertFalse(Constant.mySend);
		follow(b, ReplyAActivity.class);

		// Forwarding the first approval (status 3) puts an item in user 1's forward tab, so its
		// dot shows.
		api("approvals_back", "2", "{\"status\":\"3\",\"approval_id\":\"" + server.db.table("approvals").get(0).getString("approval_id") + "\"}");
		ReplyAActivity a = fromHome("1", R.id.ll_home_sp, ReplyAActivity.class);
		assertEquals("未处理\n已处理\n转交\n", texts(a.findViewById(R.id.tab_layout)));
		ListView pending = types(a, FragmentNoreply.class);
		assertTrue(dot(pending, 0));
		assertFalse(dot(types(a, FragmentOkReply.class), 0));
		((ViewGroup) ((ViewGroup) a.findViewById(R.id.tab_layout)).getChildAt(0)).getChildAt(2).performClick();
		ListView passed = types(a, FragmentOther.class);
		assertTrue(dot(passed, 0));
		passed.performItemClick(null, 0, 0);
		OkReplyListActivity list = follow(a, OkReplyListActivity.class);
		// The list is read only after its loading dialog closes, so the rows come from the
		// server's answer.
		waitFor(() -> !list.mLoading.isShowing());
		assertEquals(List.of("请假条"), column(list.findViewById(R.id.mlist_okreply_list), R.id.text_okreplylist_title));
	}

	@Test
	public void theDetailShowsTheButtonsOfWhoLooks() throws Exception {
		String w = fieldWork("3", "巡检机房");
		// A requester sees no buttons on its own pending request.
		assertFalse(shown(detail("3", w, "no", "外勤"), R.id.ll_show_bottom));
		ShowWebViewActivity head = detail("2", w, "no", "外勤");
		// The head sees the signB bar on a pending field-work request, not the requester's sign
		// button.
		assertTrue(shown(head, R.id.ll_show_signB) && !shown(head, R.id.ll_show_sign));
		String h = fieldWork("2", "客户回访");
		// h was filed by user 2, so user 1 approves it.
		api("approvals_back", "1", agree(h));
		ReplyBActivity menu = open(ReplyBActivity.class);
		click(menu, R.id.rl_reply_send);
		MySendBActivity sent = follow(menu, MySendBActivity.class);
		ListView done = sent.findViewById(R.id.mlist_mysendok);
		waitFor(() -> done.getAdapter() != null);
		done.performItemClick(null, 1, 1);
		ShowWebViewActivity own = follow(sent, ShowWebViewActivity.class);
		waitFor(() -> shown(own, R.id.ll_show_bottom));
		// On its own approved field-work request, user 2 gets the sign button and not the
		// approver's bar.
		assertTrue(shown(own, R.id.btn_show_sign) && !shown(own, R.id.ll_show_signB));
		assertFalse(shown(detail("1", h, "yes", "外勤"), R.id.ll_show_bottom));
		// Once the head refuses w, its requester has nothing to sign, so the detail shows no
		// bottom bar.
		api("approvals_back", "2", "{\"status\":\"2\",\"approval_id\":\"" + w + "\",\"content\":\"下雨\"}");
		assertFalse(shown(detail("3", w, "yes", "外勤"), R.id.ll_show_bottom));
	}

	@Test
	public void signingBeforeTheFirstFixWaitsForIt() throws Exception {
		// No locate call is made here, so no fix exists when the sign button is tapped.
		String id = fieldWork("3", "拜访客户");
		api("approvals_back", "2", agree(id));
		ShowWebViewActivity show = detail("3", id, "yes", "外勤");
		waitFor(() -> shown(show, R.id.btn_show_sign));
		click(show, R.id.btn_show_sign);
		assertEquals("正在定位,请稍后再签到", waitToast());
		// The refused tap stores no sign_time.
		assertFalse(record(id).has("sign_time"));
	}

	@Test
	public void theReceivedListsStopSpinningWhenTheNetworkFails() throws Exception {
		loginAs("2");
		NoReplyListActivity pending = open(NoReplyListActivity.class);
		OkReplyListActivity done = open(OkReplyListActivity.class);
		// Both lists must finish their first load before the server stops, so that the failures
		// come only from refresh and load more.
		waitFor(() -> !pending.mLoading.isShowing() && !done.mLoading.isShowing());
		server.stop();
		for (ListView list : List.of((ListView) pending.findViewById(R.id.mlist_noreply_list), done.findViewById(R.id.mlist_okreply_list))) {
			pullDown(list);
			assertEquals("网络错误", waitToast());
			loadMore(list);
			assertEquals("网络错误", waitToast());
			ListAdapter rows = list.getAdapter();
			// Adapter position 0 is the header and the last position is the footer; both spinners
			// must be hidden after a failure.
			assertEquals(View.GONE, rows.getView(0, null, list).findViewById(R.id.xlistview_header_progressbar).getVisibility());
			assertEquals(View.GONE, rows.getView(rows.getCount() - 1, null, list).findViewById(R.id.xlistview_footer_progressbar).getVisibility());
		}
	}

	@Test
	public void leavingTheTabsBeforeTheyAnswerDoesNotCrash() throws Exception {
		loginAs("2");
		synchronized (server.db) {// the server answers only after the screens are gone
			ActivityController<ReplyAActivity> a = Robolectric.buildActivity(ReplyAActivity.class).setup();
			// Moves the pager to tab 2 while the server is held, so that tab's request is also
			// still waiting when the screen is destroyed.
			tab(a.get().findViewById(R.id.vp_replya), 2, R.id.mlist_fragment);
			ActivityController<MySendBActivity> b = Robolectric.buildActivity(MySendBActivity.class).setup();
			a.pause().stop().destroy();
			b.pause().stop().destroy();
		}
		// Lets the held answers arrive after both screens are destroyed; the test passes if
		// nothing throws.
		settle();
	}

	/** One call to approvals_interface.php as `user` on this device. */
	private static JSONObject api(String func, String user, String args) throws Exception {
		return call("approvals_interface.php", func, user, args);
	}

	/**
	 * Body of an approvals_back call that agrees (status 1) with empty content.
	 */
	private static String agree(String id) {
		return "{\"status\":\"1\",\"approval_id\":\"" + id + "\",\"content\":\"\"}";
	}

	/** show's approval record. */
	private static JSONObject showReply(String id) throws Exception {
		// The record is always fetched as user 1, and only its body is kept.
		return api("show", "1", "{\"approval_id\":\"" + id + "\"}").getJSONObject("body");
	}

	/**
	 * Reads the row straight from the server's table, with no API call.
	 */
	private JSONObject record(String id) {
		return server.db.find("approvals", "approval_id", id);
	}

	/** Opens a request as the lists do (state "no" from a pending list, "yes" from a done one) and waits for its page. */
	private ShowWebViewActivity detail(String user, String id, String state, String type) throws Exception {
		loginAs(user);
		ShowWebViewActivity show = open(ShowWebViewActivity.class, new Intent(app(), ShowWebViewActivity.class)
				.putExtra("id", id).putExtra("state", state).putExtra("type", type));
		// The detail counts as open once its WebView has been given a URL.
		waitFor(() -> shadowOf((WebView) show.findViewById(R.id.wv_show_web)).getLastLoadedUrl() != null);
		return show;
	}

	/** The page the WebView loaded, as the server serves it. */
	private String page(ShowWebViewActivity show) {
		String url = shadowOf((WebView) show.findViewById(R.id.wv_show_web)).getLastLoadedUrl();
		// The URL minus OaServer.BASE is the key of the page's blob on the server.
		return new String(server.db.blobs.get(url.substring(OaServer.BASE.length())).data, StandardCharsets.UTF_8);
	}

	private static boolean shown(Activity a, int id) {
		// isShown is true only if the view and all its ancestors are visible, so a hidden parent
		// bar hides its buttons too.
		return a.findViewById(id).isShown();
	}

	/** Taps a decision button; 拒绝 goes through RefuseReasonActivity with `reason`. */
	private void decide(ShowWebViewActivity show, int button, String reason) throws Exception {
		click(show, button);
		if (reason != null) {
			RefuseReasonActivity refuse = follow(show, RefuseReasonActivity.class);
			type(refuse, R.id.et_refuse_content, reason);
			click(refuse, R.id.btn_refuse_ok);
			assertEquals("处理完成", waitToast());
			// Robolectric does not hand RefuseReasonActivity's result back on its own, so it is
			// passed to show by hand; show needs it before it hides its buttons.
			shadowOf(show).receiveResult(new Intent(show, RefuseReasonActivity.class), shadowOf(refuse).getResultCode(),
					shadowOf(refuse).getResultIntent());
		} else {
			assertEquals("处理完成", waitToast());
		}
		assertFalse(shown(show, R.id.ll_show_bottom));
	}

	/** The text of view `id` in each row of an XListView (its header and footer left out). */
	private static List<String> column(ListView list, int id) {
		List<String> out = new ArrayList<String>();
		// The count minus 2 drops the header and footer rows.
		for (int i = 0; i < list.getAdapter().getCount() - 2; i++) {
			out.add(((TextView) row(list, i).findViewById(id)).getText().toString());
		}
		return out;
	}

	/** Titles of the user's received list of a status (1 NoReplyList, 2/3 OkReplyList, as the fragments open them). */
	private List<String> received(String user, int status, int type) throws Exception {
		loginAs(user);
		// Status 1 opens the pending list. Status 2 and 3 open the done list, and 3 also sets
		// other to 1; position carries the type.
		Class<? extends BaseActivity> cls = status == 1 ? NoReplyListActivity.class : OkReplyListActivity.class;
		BaseActivity a = open(cls, new Intent(app(), cls).putExtra("position", type).putExtra("other", status == 3 ? 1 : 0));
		ListView list = a.findViewById(status == 1 ? R.id.mlist_noreply_list : R.id.mlist_okreply_list);
		waitFor(() -> !a.mLoading.isShowing());
		return column(list, status == 1 ? R.id.text_noreplylist_title : R.id.text_okreplylist_title);
	}

	/** "title/approver" rows of the user's own sent list, pending or done. */
	private List<String> sent(String user, boolean done) throws Exception {
		loginAs(user);
		MySendBActivity a = open(MySendBActivity.class);
		ListView list = a.findViewById(done ? R.id.mlist_mysendok : R.id.mlist_mysendno);
		// At least 2 rows means the header and footer are in place, so the list has been built,
		// even with no requests.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
		List<String> titles = column(list, done ? R.id.text_mysengok_state : R.id.text_mysengno_state);
		List<String> who = column(list, done ? R.id.text_mysengok_persion : R.id.text_mysengno_persion);
		for (int i = 0; i < titles.size(); i++) {
			titles.set(i, titles.get(i) + "/" + who.get(i));
		}
		return titles;
	}

	/** The type list of one of the host's fragments, once is_received has answered. */
	private static ListView types(FragmentActivity host, Class<? extends Fragment> cls) throws Exception {
		// Picks the first fragment of the class and waits until its type list has an adapter.
		for (Fragment f : host.getSupportFragmentManager().getFragments()) {
			if (cls.isInstance(f)) {
				ListView list = f.getView().findViewById(R.id.mlist_fragment);
				waitFor(() -> list.getAdapter() != null);
				return list;
			}
		}
		throw new AssertionError(cls.getSimpleName() + " not shown");
	}

	private static boolean dot(ListView types, int type) {
		// A type row has a pending item when its image_noreply_state dot is visible.
		return types.getAdapter().getView(type, null, types).findViewById(R.id.image_noreply_state).getVisibility() == View.VISIBLE;
	}
}
