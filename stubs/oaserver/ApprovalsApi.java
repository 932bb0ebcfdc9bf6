/*
 * Part of the server replacement (see OaServer): /interface_app/approvals_interface.php — approvals.
 *
 * An approval is a record in table "approvals":
 *   approval_id, type ("0" 其他 .. "6" 报销), type_name, user_id (the requester), approver_id (who must decide now:
 *   the requester's superior, or the chairman once the head passed it on), add_time ("yyyy-MM-dd HH:mm"), status ("1" pending, "2" finished),
 *   rank_status (the head's decision) and admin_status (the chairman's), both "0" while undecided,
 *   and the fields its form sent: title, content, pics ("0,<pic_id>,..." as sent, "0" for none);
 *   leave/field work/overtime: start_time, end_time; field work: address, vehicle, points ("lng,lat");
 *   expense: money; document: number, sign_type, rank_name (the drafting department), rank_id, rank_user_id
 *   (as the form sent them; the requester's own department is looked up through user_id).
 * Decisions (approvals_back) add head_id (the head who decided), admin_id (the chairman who decided) and reason
 * (a refusal's); a field-work sign-in adds sign_address, sign_points and sign_time.
 * show serves each request as a plain HTML page under /approvals/<approval_id>.html.
 */
package oaserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

class ApprovalsApi implements OaServer.Api {

	/** 类型编号 -> 名称 */
	static final String[] TYPE_NAMES = { "其他", "请假", "外勤", "加班", "文件", "采购", "报销" };
	/** 各类型除 title、content 外必填的字段 */
	private static final String[][] REQUIRED = { {}, { "start_time", "end_time" },
			{ "start_time", "end_time", "address" }, { "start_time", "end_time" }, { "number", "sign_type", "rank_name" },
			{}, { "money" } };
	/** 各类型存下的其他字段 */
	private static final String[][] FIELDS = { {}, { "start_time", "end_time" },
			{ "start_time", "end_time", "address", "vehicle", "points" }, { "start_time", "end_time" },
			{ "number", "sign_type", "rank_name", "rank_id", "rank_user_id" }, {}, { "money" } };

	private final Db db;

	ApprovalsApi(Db db) {
		this.db = db;
	}

	@Override
	public JSONObject call(String func, OaServer.Req req) throws Exception {
		switch (func) {
		case "get_approvals_user":
			return approvalsUser(req);
		case "upload_img":
			JSONObject pic = db.putPic(req);
			return pic == null ? Db.error("1") : Db.ok(new JSONObject().put("pic_id", pic.getString("pic_id")));
		case "add":
			return add(req);
		case "list":
			return list(req);
		case "received_list":
			return receivedList(req);
		case "is_received":
			return isReceived(req);
		case "show":
			return show(req);
		case "approvals_back":
			return approvalsBack(req);
		case "sign":
			return sign(req);
		default:
			return null;
		}
	}

	/** 审批人: 员工是部门经理, 部门经理是董事长 */
	private JSONObject approvalsUser(OaServer.Req req) throws Exception {
		JSONObject me = db.user(req.get("user_id"));
		JSONObject approver = db.superior(me);
		if (approver == null) {
			return Db.error("1");
		}
		return Db.ok(new JSONObject().put("approvals_user", db.userInfo(approver)));
	}

	/** 新的申请: 存下它的字段, 等审批人处理 */
	private JSONObject add(OaServer.Req req) throws Exception {
		JSONObject me = db.user(req.get("user_id"));
		JSONObject approver = db.superior(me);
		int type = typeOf(req.arg("type"));
		if (approver == null || type < 0 || !req.filled("title", "content") || !req.filled(REQUIRED[type])) {
			return Db.error("1");
		}
		if (type == 6) {
			try {
				if (Double.parseDouble(req.arg("money")) <= 0) {
					return Db.error("1");
				}
			} catch (NumberFormatException e) {
				return Db.error("1");
			}
		}
		JSONObject a = new JSONObject();
		a.put("approval_id", db.newId());
		a.put("type", String.valueOf(type));
		a.put("type_name", TYPE_NAMES[type]);
		a.put("user_id", me.getString("user_id"));
		a.put("approver_id", approver.getString("user_id"));
		a.put("add_time", Db.time());
		a.put("status", "1");
		a.put("rank_status", "0");
		a.put("admin_status", "0");
		a.put("title", req.arg("title"));
		a.put("content", req.arg("content"));
		a.put("pics", req.arg("pics").equals("") ? "0" : req.arg("pics"));
		for (String key : FIELDS[type]) {
			a.put(key, req.arg(key));
		}
		db.table("approvals").add(a);
		return Db.ok(new JSONObject().put("approval_id", a.getString("approval_id")));
	}

	/** 我发出的: status "1" 待审批, "2" 已审批 */
	private JSONObject list(OaServer.Req req) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject a : Db.newestFirst(db.all("approvals", "user_id", req.get("user_id")), "approval_id")) {
			if (a.getString("status").equals(req.arg("status"))) {
				JSONObject row = new JSONObject(a, new String[] { "approval_id", "title", "add_time", "type_name" });
				row.put("rank_user_name", db.userName(a.getString("approver_id")));
				out.put(row);
			}
		}
		return Db.ok(new JSONObject().put("approval_list", out));
	}

	/**
	 * 我收到的 (received_list、is_received 共用), 按 status:
	 * "1" 等我处理: approver_id 是我, 还没结束;
	 * "2" 我处理过的: 我作为部门经理同意或拒绝的 (head_id, rank_status "1"/"2"), 作为董事长同意或拒绝的 (admin_id, admin_status "1"/"2");
	 * "3" 转交的 (FragmentOther): 部门经理转给董事长的 (rank_status "3"), 转出的经理 (head_id) 和接手的董事长 (approver_id) 都能看到.
	 */
	private List<JSONObject> received(String userId, String status) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject a : Db.newestFirst(db.table("approvals"), "approval_id")) {
			boolean mine;
			if (status.equals("1")) {
				mine = a.optString("approver_id").equals(userId) && a.optString("status").equals("1");
			} else if (status.equals("2")) {
				mine = a.optString("head_id").equals(userId) && decided(a.optString("rank_status"))
						|| a.optString("admin_id").equals(userId) && decided(a.optString("admin_status"));
			} else if (status.equals("3")) {
				mine = a.optString("rank_status").equals("3")
						&& (a.optString("head_id").equals(userId) || a.optString("approver_id").equals(userId));
			} else {
				mine = false;
			}
			if (mine) {
				out.add(a);
			}
		}
		return out;
	}

	/** 同意或拒绝 */
	private static boolean decided(String status) {
		return status.equals("1") || status.equals("2");
	}

	/** 我收到的某类申请 */
	private JSONObject receivedList(OaServer.Req req) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject a : received(req.get("user_id"), req.arg("status"))) {
			if (a.getString("type").equals(req.arg("type"))) {
				JSONObject row = new JSONObject(a, new String[] { "approval_id", "title", "content", "add_time", "type_name" });
				JSONObject requester = db.userInfo(db.user(a.getString("user_id")));
				row.put("user_name", requester.getString("user_name"));
				row.put("rank_name", requester.getString("rank_name"));
				out.put(row);
			}
		}
		return Db.ok(new JSONObject().put("approvals_list", out));
	}

	/** 我收到的各类申请的条数 (其他 .. 报销, 按类型编号), 有的显示红点 */
	private JSONObject isReceived(OaServer.Req req) throws Exception {
		int[] counts = new int[TYPE_NAMES.length];
		for (JSONObject a : received(req.get("user_id"), req.arg("status"))) {
			counts[Integer.parseInt(a.getString("type"))]++;
		}
		JSONArray types = new JSONArray();
		for (int n : counts) {
			types.put(n);
		}
		return Db.ok(new JSONObject().put("types_todo", types));
	}

	/** 一条申请: 它的记录 (含 rank_status、admin_status), 外勤是否已签到, 和它的网页 */
	private JSONObject show(OaServer.Req req) throws Exception {
		JSONObject a = db.find("approvals", "approval_id", req.arg("approval_id"));
		if (a == null) {
			return Db.error("1");
		}
		JSONObject approval = new JSONObject(a.toString());
		JSONObject requester = db.userInfo(db.user(a.getString("user_id")));
		approval.put("user_name", requester.getString("user_name"));
		approval.put("rank_name", requester.getString("rank_name"));
		JSONObject body = new JSONObject();
		body.put("approval", approval);
		body.put("signed", a.has("sign_time") ? "1" : "0");
		body.put("url", db.putBlob("approvals", a.getString("approval_id") + ".html",
				page(a, requester).getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8"));
		return Db.ok(body);
	}

	/** 详情页的字段名 */
	private static final String[][] LABELS = { { "start_time", "开始时间" }, { "end_time", "结束时间" },
			{ "address", "外勤地点" }, { "vehicle", "交通工具" }, { "money", "金额" }, { "number", "文号" },
			{ "sign_type", "文件类型" }, { "rank_name", "拟稿部门" } };

	/** 申请的网页: 申请人、内容、各字段、图片、审批经过、签到 */
	private String page(JSONObject a, JSONObject requester) throws Exception {
		StringBuilder h = new StringBuilder();
		h.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(esc(a.getString("title")))
				.append("</title></head><body>\n");
		h.append("<h3>").append(esc(a.getString("title"))).append("</h3>\n");
		row(h, "类型", a.getString("type_name"));
		row(h, "申请人", requester.getString("user_name") + " (" + requester.getString("rank_name") + ")");
		row(h, "申请时间", a.getString("add_time"));
		for (String[] l : LABELS) {
			if (a.has(l[0])) {
				row(h, l[1], a.getString(l[0]));
			}
		}
		row(h, "内容", a.getString("content"));
		JSONArray pics = db.pics(a.getString("pics"));
		for (int i = 0; i < pics.length(); i++) {
			h.append("<p><img src=\"").append(esc(pics.getJSONObject(i).getString("url"))).append("\" width=\"100%\"></p>\n");
		}
		if (!a.optString("head_id").equals("")) {
			row(h, db.userName(a.getString("head_id")), DECISIONS[Integer.parseInt(a.getString("rank_status"))]);
		}
		if (!a.optString("admin_id").equals("")) {
			row(h, db.userName(a.getString("admin_id")), DECISIONS[Integer.parseInt(a.getString("admin_status"))]);
		}
		if (a.getString("status").equals("1")) {
			row(h, db.userName(a.getString("approver_id")), "审批中");
		}
		if (a.has("reason")) {
			row(h, "拒绝理由", a.getString("reason"));
		}
		if (a.has("sign_time")) {
			row(h, "签到", a.getString("sign_time") + " " + a.getString("sign_address"));
		}
		return h.append("</body></html>\n").toString();
	}

	private static final String[] DECISIONS = { "", "同意", "拒绝", "转董事长审批" };

	private static void row(StringBuilder h, String label, String value) {
		h.append("<p>").append(esc(label)).append(": ").append(esc(value)).append("</p>\n");
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * 审批 (ShowWebViewActivity 的按钮, RefuseReasonActivity 的拒绝理由). 只有当前审批人 (approver_id) 能处理待审批的申请.
	 * 部门经理 (credit_line "1", 详情页 B 组三个按钮) 的决定存在 rank_status:
	 *   "1" 同意, "2" 拒绝 (content 是理由, 不能为空): 申请结束 (status "2");
	 *   "3" 转董事长 (同意拒绝按钮): 经理不自己定, 申请转给董事长 (approver_id), 仍待审批; 两人的 "3" 列表 (FragmentOther) 里有它.
	 * 董事长 (credit_line "3", 详情页 A 组两个按钮) 的决定存在 admin_status: "1" 同意, "2" 拒绝 (要理由), 申请结束.
	 * 结束了而 rank_status、admin_status 都不是 "2" 的申请是通过了 (外勤可以签到); 有 "2" 的被拒绝, 详情页不再显示按钮.
	 */
	private JSONObject approvalsBack(OaServer.Req req) throws Exception {
		JSONObject a = db.find("approvals", "approval_id", req.arg("approval_id"));
		JSONObject me = db.user(req.get("user_id"));
		String status = req.arg("status");
		if (a == null || me == null || !a.getString("status").equals("1") || !a.getString("approver_id").equals(me.getString("user_id"))
				|| status.equals("2") && !req.filled("content")) {
			return Db.error("1");
		}
		String credit = me.getString("credit_line");
		JSONObject chairman = db.superior(me);
		if (credit.equals("1") && (decided(status) || status.equals("3") && chairman != null)) {
			a.put("rank_status", status);
			a.put("head_id", me.getString("user_id"));
			if (status.equals("3")) {
				a.put("approver_id", chairman.getString("user_id"));
			}
		} else if (credit.equals("3") && decided(status)) {
			a.put("admin_status", status);
			a.put("admin_id", me.getString("user_id"));
		} else {
			return Db.error("1");
		}
		if (decided(status)) {
			a.put("status", "2");
		}
		if (status.equals("2")) {
			a.put("reason", req.arg("content").trim());
		}
		return Db.ok(null);
	}

	/** 外勤签到: 申请人在外勤申请通过后签一次, 带上定位的地址和坐标 ("经度,纬度") */
	private JSONObject sign(OaServer.Req req) throws Exception {
		JSONObject a = db.find("approvals", "approval_id", req.arg("approval_id"));
		if (a == null || !a.getString("user_id").equals(req.get("user_id")) || !a.getString("type").equals("2")
				|| !passed(a) || a.has("sign_time") || !point(req.arg("points"))) {
			return Db.error("1");
		}
		a.put("sign_address", req.arg("address").equals("null") ? "" : req.arg("address"));
		a.put("sign_points", req.arg("points"));
		a.put("sign_time", Db.time());
		return Db.ok(null);
	}

	/** 结束了, 部门经理和董事长都没有拒绝 */
	private static boolean passed(JSONObject a) {
		return a.optString("status").equals("2") && !a.optString("rank_status").equals("2") && !a.optString("admin_status").equals("2");
	}

	/** 这个人这天 ("yyyy-MM-dd") 在通过了的请假里 (日志的"请假"标记用; 请假的起止是 "yyyy-MM-dd HH:mm") */
	static boolean onLeave(Db db, String userId, String day) {
		for (JSONObject a : db.all("approvals", "user_id", userId)) {
			// "~" 比数字大: 起始在这天或更早, 结束在这天或更晚
			if (a.optString("type").equals("1") && passed(a) && a.optString("start_time").compareTo(day + "~") < 0
					&& a.optString("end_time").compareTo(day) >= 0) {
				return true;
			}
		}
		return false;
	}

	/** "经度,纬度" */
	private static boolean point(String points) {
		String[] p = points.split(",");
		try {
			return p.length == 2 && Math.abs(Double.parseDouble(p[0])) <= 180 && Math.abs(Double.parseDouble(p[1])) <= 90;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static int typeOf(String type) {
		for (int i = 0; i < TYPE_NAMES.length; i++) {
			if (String.valueOf(i).equals(type)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 这个人的待办 (index.php get_todo_list 用): 每条 {"type":"approval","type_name","title","time","content"}
	 */
	static void todos(Db db, String userId, JSONArray out) throws Exception {
		for (JSONObject a : db.all("approvals", "approver_id", userId)) {
			if (a.getString("status").equals("1")) {
				out.put(Db.todo("approval", "审批", db.userName(a.getString("user_id")) + "的" + a.getString("type_name") + "申请",
						a.getString("add_time"), a.getString("title")));
			}
		}
	}
}
