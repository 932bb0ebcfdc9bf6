/*
 * Part of the server replacement (see OaServer): /interface_app/approvals_interface.php — approvals.
 *
 * An approval is a record in table "approvals":
 *   approval_id, type ("0" 其他 .. "6" 报销), type_name, user_id (the requester), approver_id (who must decide now:
 *   the requester's superior), add_time ("yyyy-MM-dd HH:mm"), status ("1" pending, "2" finished),
 *   rank_status (the head's decision) and admin_status (the chairman's), both "0" while undecided,
 *   and the fields its form sent: title, content, pics ("0,<pic_id>,..." as sent, "0" for none);
 *   leave/field work/overtime: start_time, end_time; field work: address, vehicle, points ("lng,lat");
 *   expense: money; document: number, sign_type, rank_name (the drafting department), rank_id, rank_user_id
 *   (as the form sent them; the requester's own department is looked up through user_id).
 */
package oaserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
		default:
			return null;
		}
	}

	/** 审批人: 员工是部门经理, 部门经理是董事长 */
	private JSONObject approvalsUser(OaServer.Req req) throws Exception {
		JSONObject me = db.user(req.get("user_id"));
		JSONObject approver = me == null ? null : db.superior(me);
		if (approver == null) {
			return Db.error("1");
		}
		return Db.ok(new JSONObject().put("approvals_user", db.userInfo(approver)));
	}

	/** 新的申请: 存下它的字段, 等审批人处理 */
	private JSONObject add(OaServer.Req req) throws Exception {
		JSONObject me = db.user(req.get("user_id"));
		JSONObject approver = me == null ? null : db.superior(me);
		int type = typeOf(req.arg("type"));
		if (approver == null || type < 0 || !filled(req, "title", "content") || !filled(req, REQUIRED[type])) {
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
		a.put("add_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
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
		for (JSONObject a : newestFirst(db.all("approvals", "user_id", req.get("user_id")))) {
			if (a.getString("status").equals(req.arg("status"))) {
				JSONObject row = new JSONObject(a, new String[] { "approval_id", "title", "add_time", "type_name" });
				row.put("rank_user_name", db.user(a.getString("approver_id")).getString("user_name"));
				out.put(row);
			}
		}
		return Db.ok(new JSONObject().put("approval_list", out));
	}

	/** 我收到的某类申请: status "1" 等我处理, "2" 已处理 */
	private JSONObject receivedList(OaServer.Req req) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject a : newestFirst(db.all("approvals", "approver_id", req.get("user_id")))) {
			if (a.getString("status").equals(req.arg("status")) && a.getString("type").equals(req.arg("type"))) {
				JSONObject row = new JSONObject(a, new String[] { "approval_id", "title", "content", "add_time", "type_name" });
				JSONObject requester = db.userInfo(db.user(a.getString("user_id")));
				row.put("user_name", requester.getString("user_name"));
				row.put("rank_name", requester.getString("rank_name"));
				out.put(row);
			}
		}
		return Db.ok(new JSONObject().put("approvals_list", out));
	}

	private static int typeOf(String type) {
		for (int i = 0; i < TYPE_NAMES.length; i++) {
			if (String.valueOf(i).equals(type)) {
				return i;
			}
		}
		return -1;
	}

	private static boolean filled(OaServer.Req req, String... keys) {
		for (String key : keys) {
			if (req.arg(key).trim().equals("")) {
				return false;
			}
		}
		return true;
	}

	/** 新的在前 */
	private static List<JSONObject> newestFirst(List<JSONObject> rows) {
		List<JSONObject> out = new ArrayList<JSONObject>(rows);
		out.sort((x, y) -> Integer.parseInt(y.optString("approval_id")) - Integer.parseInt(x.optString("approval_id")));
		return out;
	}

	/**
	 * 这个人的待办 (index.php get_todo_list 用): 每条 {"type":"approval","type_name","title","time","content"}
	 */
	static void todos(Db db, String userId, JSONArray out) throws Exception {
		for (JSONObject a : db.all("approvals", "approver_id", userId)) {
			if (a.getString("status").equals("1")) {
				JSONObject todo = new JSONObject();
				todo.put("type", "approval");
				todo.put("type_name", "审批");
				todo.put("title", db.user(a.getString("user_id")).getString("user_name") + "的" + a.getString("type_name") + "申请");
				todo.put("time", a.getString("add_time"));
				todo.put("content", a.getString("title"));
				out.put(todo);
			}
		}
	}
}
