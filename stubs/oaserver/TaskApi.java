/*
 * Part of the server replacement (see OaServer): /interface_app/task_interface.php — tasks.
 *
 * 任务记录 (表 "tasks", 每条一个 JSONObject, 值都是字符串):
 *   task_id                      数字串, 新的更大; 列表按它倒序分页
 *   title, content
 *   user_id, user_name           发布人
 *   to_user_id, to_user_name     执行人
 *   to_rank_id, to_rank_name     执行人的部门
 *   start_time, end_time         "yyyy-MM-dd HH:mm", 客户端原样显示
 *   add_time                     发布(或存草稿)的时间, "yyyy-MM-dd HH:mm"
 *   status                       "0" 未接受, "1" 进行中, "2" 暂停, "3" 已终止, "4" 待审核, "5" 已完成
 *   is_edit                      "1" 草稿 (只有发布人看得到), "2" 已发布
 *   parent_id                    "0" 或父任务的 task_id (子任务)
 *   project_id                   "0" 或所属项目的 id
 *   process_id                   "0" = 还没选临床路径
 *   pics                         "0,12,13" 这样的图片 id 列表 (见 Db.pics)
 *   logs[]                       任务计划 {task_log_id, title, content, status "0" 未完成 / "1" 已完成}
 *   events[]                     动态 {user_id, time, content}, 按发生顺序
 *   todo                         (可无) 等发布人处理的申请 {type, content, user_id, time}:
 *                                type "1" 忙碌申请, "2" 延时申请, "3" 中止申请, "13" 完成申请
 * 列表、待办和抄送都由这些字段算出来.
 */
package oaserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

class TaskApi implements OaServer.Api {

	/** 列表每页条数 */
	private static final int PAGE = 10;

	private final Db db;

	TaskApi(Db db) {
		this.db = db;
	}

	@Override
	public JSONObject call(String func, OaServer.Req req) throws Exception {
		String me = req.get("user_id");
		switch (func) {
		case "list_c":
		case "list_b":
			// 我执行的: status "0" 未完成, "1" 已完成 (已完成和已终止)
			return list(req, t -> t.optString("to_user_id").equals(me) && finished(t) == req.arg("status").equals("1"));
		case "list_b_send":
			return list(req, t -> t.optString("user_id").equals(me));
		case "list_a":
			// other_send "0" 我发出的, "1" 各部门(别人)发出的
			return list(req, t -> t.optString("user_id").equals(me) == req.arg("other_send").equals("0"));
		case "get_ranks":
			return Db.ok(new JSONObject().put("ranks", ranks(me)));
		case "add":
			return add(req, me);
		case "show":
			return show(req, me);
		case "upload_img":
			JSONObject pic = db.putPic(req);
			return pic == null ? Db.error("1") : Db.ok(new JSONObject(pic, new String[] { "pic_id", "url" }));
		case "add_log":
			return addLog(req, me);
		case "edit_log":
			return editLog(req, me);

		// 详情页上的操作: 执行人的, 发布人处理申请的, 计划打钩和删除
		case "do_task":
		case "cancel_task":
		case "pause_task":
		case "goon_task":
		case "finish_task":
		case "stop_task":
		case "extend_task":
			return doerAct(func, req, me);
		case "do_finish":
		case "cancel_finish":
		case "update":
			return publisherAct(func, req, me);
		case "edit_log_status":
		case "delete_log":
			return planAct(func, req, me);
		default:
			return null;
		}
	}

	/** 已发布且符合条件的任务, 新的在前, 按 begin_id 分页, 放在 body.task_list */
	private JSONObject list(OaServer.Req req, Predicate<JSONObject> filter) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject t : db.table("tasks")) {
			if (t.optString("is_edit").equals("2") && filter.test(t)) {
				rows.add(t);
			}
		}
		JSONArray page = Db.page(rows, "task_id", req.arg("begin_id"), PAGE);
		JSONArray out = new JSONArray();
		for (int i = 0; i < page.length(); i++) {
			out.put(row(db, page.getJSONObject(i), req.get("user_id")));
		}
		return Db.ok(new JSONObject().put("task_list", out));
	}

	static boolean finished(JSONObject t) {
		return t.optString("status").equals("3") || t.optString("status").equals("5");
	}

	/** 列表的一行 (任务列表和抄送列表都用) */
	static JSONObject row(Db db, JSONObject t, String viewer) throws Exception {
		JSONObject o = new JSONObject(t, new String[] { "task_id", "title", "add_time", "user_name", "to_user_name",
				"content", "start_time", "end_time", "status", "is_edit" });
		o.put("is_todo", isTodo(t, viewer) ? "1" : "0");
		return o;
	}

	/** 等这个人处理: 执行人还没接受, 或发布人有申请要审 */
	static boolean isTodo(JSONObject t, String userId) {
		if (!t.optString("is_edit").equals("2")) {
			return false;
		}
		return t.optString("to_user_id").equals(userId) && t.optString("status").equals("0")
				|| t.optString("user_id").equals(userId) && t.optJSONObject("todo") != null;
	}

	/**
	 * 抄送给谁: 执行人所在部门的部门经理, 除非他自己就是发布人或执行人. 部门经理只给本部门发任务,
	 * 所以实际上是董事长越过部门经理直接派给员工的任务, 抄送给该员工的部门经理 (只有部门经理有"抄送"页).
	 * 草稿不抄送. 没有就是 null.
	 */
	static JSONObject copiedTo(Db db, JSONObject t) {
		if (!t.optString("is_edit").equals("2")) {
			return null;
		}
		JSONObject doer = db.user(t.optString("to_user_id"));
		if (doer == null || !doer.optString("credit_line").equals("0")) {
			return null;
		}
		JSONObject head = db.superior(doer);
		if (head == null || head.optString("user_id").equals(t.optString("user_id"))) {
			return null;
		}
		return head;
	}

	/**
	 * 能派任务的部门和人: 董事长是各部门 (除他自己), 其他人是本部门 (除他自己); 冻结的人和没人的部门不列.
	 * [{rank_id, rank_name, users:[{user_id, user_name}]}]
	 */
	JSONArray ranks(String me) throws Exception {
		JSONArray out = new JSONArray();
		JSONObject u = db.user(me);
		if (u == null) {
			return out;
		}
		for (JSONObject rank : db.table("ranks")) {
			String rankId = rank.optString("rank_id");
			if (!u.optString("credit_line").equals("3") && !rankId.equals(u.optString("rank_id"))) {
				continue;
			}
			JSONArray users = new JSONArray();
			for (JSONObject other : db.all("users", "rank_id", rankId)) {
				if (!other.optString("user_id").equals(me) && !other.optString("frozen").equals("1")) {
					users.put(new JSONObject(other, new String[] { "user_id", "user_name" }));
				}
			}
			if (users.length() > 0) {
				JSONObject r = new JSONObject(rank, new String[] { "rank_id", "rank_name" });
				r.put("users", users);
				out.put(r);
			}
		}
		return out;
	}

	/** 能不能把任务派给 userId */
	private boolean assignable(String me, String rankId, String userId) throws Exception {
		JSONArray ranks = ranks(me);
		for (int i = 0; i < ranks.length(); i++) {
			JSONArray users = ranks.getJSONObject(i).getJSONArray("users");
			for (int j = 0; j < users.length(); j++) {
				if (ranks.getJSONObject(i).getString("rank_id").equals(rankId) && users.getJSONObject(j).getString("user_id").equals(userId)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 新任务, 子任务 (parent_id), 项目的任务 (project_id), 或草稿 (is_edit "1"); 带 task_id 时改自己的草稿,
	 * 没带的 parent_id/project_id/pics 保持原样 (从草稿箱打开时客户端不知道它们). is_edit "2" 就发布.
	 */
	private JSONObject add(OaServer.Req req, String me) throws Exception {
		JSONObject u = db.user(me);
		String isEdit = req.arg("is_edit").equals("1") ? "1" : "2";
		if (u == null || u.optString("credit_line").equals("0") || req.arg("title").equals("") || req.arg("content").equals("")
				|| !assignable(me, req.arg("to_rank_id"), req.arg("to_user_id"))
				|| req.arg("start_time").compareTo(req.arg("end_time")) > 0) {
			return Db.error("1");
		}
		String parentId = req.arg("parent_id");
		if (!parentId.equals("") && !parentId.equals("0") && db.find("tasks", "task_id", parentId) == null) {
			return Db.error("1");
		}
		JSONObject t;
		String taskId = req.arg("task_id");
		if (!taskId.equals("") && !taskId.equals("0")) {
			t = db.find("tasks", "task_id", taskId);
			if (t == null || !t.optString("user_id").equals(me) || !t.optString("is_edit").equals("1")) {
				return Db.error("1");
			}
		} else {
			t = new JSONObject();
			t.put("task_id", db.newId());
			t.put("user_id", me);
			t.put("parent_id", "0");
			t.put("project_id", "0");
			t.put("process_id", "0");
			t.put("pics", "0");
			t.put("logs", new JSONArray());
			t.put("events", new JSONArray());
			db.table("tasks").add(t);
		}
		t.put("user_name", u.optString("user_name"));
		t.put("title", req.arg("title"));
		t.put("content", req.arg("content"));
		assign(t, req);
		t.put("add_time", Db.time());
		t.put("status", "0");
		t.put("is_edit", isEdit);
		if (!parentId.equals("") && !parentId.equals("0")) {
			t.put("parent_id", parentId);
		}
		if (!req.arg("project_id").equals("")) {
			t.put("project_id", req.arg("project_id"));
		}
		if (req.args.has("pics")) {
			t.put("pics", req.arg("pics"));
		}
		if (isEdit.equals("2")) {
			event(t, me, "发布了任务");
			JSONObject parent = db.find("tasks", "task_id", t.optString("parent_id"));
			if (parent != null) {
				event(parent, me, "新建子任务：" + t.optString("title"));
			}
		}
		return Db.ok(new JSONObject().put("task_id", t.getString("task_id")));
	}

	/** 按请求的 to_user_id、to_rank_id、start_time、end_time 设任务的执行人、他的部门和起止时间, 返回执行人 */
	private JSONObject assign(JSONObject t, OaServer.Req req) throws Exception {
		JSONObject doer = db.user(req.arg("to_user_id"));
		t.put("to_user_id", doer.optString("user_id"));
		t.put("to_user_name", doer.optString("user_name"));
		t.put("to_rank_id", req.arg("to_rank_id"));
		t.put("to_rank_name", db.rank(req.arg("to_rank_id")).optString("rank_name"));
		t.put("start_time", req.arg("start_time"));
		t.put("end_time", req.arg("end_time"));
		return doer;
	}

	/**
	 * 任务详情: task (带 pics[]), sub_task_list, task_log_list, task_event_list, todos, type_1, 有申请时 task_todo.
	 * 申请 (todos/task_todo) 只给要处理它的发布人看; type_1 "0" 表示看的人是执行人, 可以接受或拒绝.
	 */
	private JSONObject show(OaServer.Req req, String me) throws Exception {
		JSONObject t = db.find("tasks", "task_id", req.arg("task_id"));
		if (t == null) {
			return Db.error("1");
		}
		JSONObject task = new JSONObject(t, new String[] { "task_id", "title", "content", "user_id", "user_name",
				"to_user_id", "to_user_name", "to_rank_id", "to_rank_name", "start_time", "end_time", "add_time",
				"status", "is_edit", "parent_id", "project_id", "process_id" });
		task.put("pics", db.pics(t.optString("pics")));
		JSONArray subs = new JSONArray();
		for (JSONObject sub : db.all("tasks", "parent_id", t.optString("task_id"))) {
			// 别人的草稿不给看
			if (sub.optString("is_edit").equals("2") || sub.optString("user_id").equals(me)) {
				subs.put(new JSONObject(sub, new String[] { "task_id", "title", "to_user_name", "end_time", "status", "is_edit" }));
			}
		}
		JSONArray logs = new JSONArray();
		JSONArray tl = t.optJSONArray("logs");
		for (int i = 0; tl != null && i < tl.length(); i++) {
			logs.put(new JSONObject(tl.getJSONObject(i), new String[] { "task_log_id", "title", "content", "status" }));
		}
		JSONArray events = new JSONArray();
		JSONArray te = t.optJSONArray("events");
		for (int i = te == null ? -1 : te.length() - 1; i >= 0; i--) {
			JSONObject e = te.getJSONObject(i);
			JSONObject o = new JSONObject(e, new String[] { "time", "content" });
			db.putUser(o, e.optString("user_id"));
			events.put(o);
		}
		JSONObject body = new JSONObject();
		body.put("task", task);
		body.put("sub_task_list", subs);
		body.put("task_log_list", logs);
		body.put("task_event_list", events);
		JSONArray todos = new JSONArray();
		JSONObject todo = t.optJSONObject("todo");
		if (todo != null && t.optString("user_id").equals(me)) {
			todos.put(todo);
			body.put("task_todo", todo);
		}
		body.put("todos", todos);
		body.put("type_1", t.optString("to_user_id").equals(me) ? "0" : "1");
		return Db.ok(body);
	}

	/** 执行人给自己的任务加计划 */
	private JSONObject addLog(OaServer.Req req, String me) throws Exception {
		JSONObject t = db.find("tasks", "task_id", req.arg("task_id"));
		if (t == null || !t.optString("to_user_id").equals(me) || req.arg("title").equals("")) {
			return Db.error("1");
		}
		JSONObject log = new JSONObject();
		log.put("task_log_id", db.newId());
		log.put("title", req.arg("title"));
		log.put("content", req.arg("content"));
		log.put("status", "0");
		t.getJSONArray("logs").put(log);
		event(t, me, "添加了计划：" + log.getString("title"));
		return Db.ok(null);
	}

	private JSONObject editLog(OaServer.Req req, String me) throws Exception {
		JSONObject t = db.find("tasks", "task_id", req.arg("task_id"));
		JSONObject log = t == null ? null : log(t, req.arg("task_log_id"));
		if (log == null || !t.optString("to_user_id").equals(me) || req.arg("title").equals("")) {
			return Db.error("1");
		}
		log.put("title", req.arg("title"));
		log.put("content", req.arg("content"));
		event(t, me, "修改了计划：" + log.getString("title"));
		return Db.ok(null);
	}

	/** 任务的一条计划, 没有就是 null */
	static JSONObject log(JSONObject t, String taskLogId) throws Exception {
		JSONArray logs = t.getJSONArray("logs");
		for (int i = 0; i < logs.length(); i++) {
			if (logs.getJSONObject(i).optString("task_log_id").equals(taskLogId)) {
				return logs.getJSONObject(i);
			}
		}
		return null;
	}

	/** 记一条动态 */
	static void event(JSONObject t, String userId, String content) throws Exception {
		JSONObject e = new JSONObject();
		e.put("user_id", userId);
		e.put("time", Db.time());
		e.put("content", content);
		t.getJSONArray("events").put(e);
	}

	private static final String[] TODO_NAMES = { "1", "忙碌申请", "2", "延时申请", "3", "中止申请", "13", "完成申请" };

	/**
	 * 这个人的待办 (index.php get_todo_list 用): 每条 {"type":"task","type_name","title","time","content"}
	 * 派给他还没接受的任务, 和他发布的任务上等他处理的申请.
	 */
	static void todos(Db db, String userId, JSONArray out) throws Exception {
		for (JSONObject t : db.table("tasks")) {
			if (!isTodo(t, userId)) {
				continue;
			}
			JSONObject todo = t.optJSONObject("todo");
			if (t.optString("user_id").equals(userId) && todo != null) {
				String name = todo.optString("type");
				for (int i = 0; i < TODO_NAMES.length; i += 2) {
					if (TODO_NAMES[i].equals(name)) {
						name = TODO_NAMES[i + 1];
					}
				}
				out.put(Db.todo("task", "任务", t.optString("title"), todo.optString("time"),
						t.optString("to_user_name") + "的" + name + "：" + todo.optString("content")));
			} else {
				out.put(Db.todo("task", "任务", t.optString("title"), t.optString("add_time"), t.optString("user_name") + "派给你的任务，等你接受"));
			}
		}
	}

	// ---- 详情页上的操作 ----

	/**
	 * 执行人的操作: 接受 (0→1, 也撤回拒绝), 拒绝 (仍是 0, 给发布人一条忙碌申请 "1"), 暂停 (1→2), 继续 (2→1),
	 * 完成 (计划都打了钩, 1→4 待审核, 完成申请 "13"), 申请中止 ("3") 和申请延时 ("2"). 新的申请顶替还没处理的.
	 */
	private JSONObject doerAct(String func, OaServer.Req req, String me) throws Exception {
		JSONObject t = db.find("tasks", "task_id", req.arg("task_id"));
		if (t == null || !t.optString("is_edit").equals("2") || !t.optString("to_user_id").equals(me)) {
			return Db.error("1");
		}
		String status = t.optString("status");
		String reason = req.arg("content");
		switch (func) {
		case "do_task":
			if (!status.equals("0")) {
				return Db.error("1");
			}
			t.put("status", "1");
			t.remove("todo");
			event(t, me, "接受了任务");
			return Db.ok(null);
		case "cancel_task":
			return apply(t, me, status.equals("0"), "1", reason, "拒绝了任务：" + reason);
		case "pause_task":
			return move(t, me, status.equals("1"), "2", "暂停了任务");
		case "goon_task":
			return move(t, me, status.equals("2"), "1", "继续了任务");
		case "finish_task":
			JSONArray logs = t.getJSONArray("logs");
			for (int i = 0; i < logs.length(); i++) {
				if (logs.getJSONObject(i).optString("status").equals("0")) {
					return Db.error("1");
				}
			}
			if (status.equals("1")) {
				t.put("status", "4");
			}
			return apply(t, me, status.equals("1"), "13", "任务已完成，请审核", "申请完成任务");
		case "stop_task":
			return apply(t, me, status.equals("1"), "3", reason, "申请中止任务：" + reason);
		default:
			return apply(t, me, status.equals("1"), "2", reason, "申请延时：" + reason);
		}
	}

	/** 状态对 (ok) 就改成 to 并记动态 */
	private static JSONObject move(JSONObject t, String me, boolean ok, String to, String what) throws Exception {
		if (!ok) {
			return Db.error("1");
		}
		t.put("status", to);
		event(t, me, what);
		return Db.ok(null);
	}

	/** 状态对 (ok) 就给发布人一条 type 的申请, 记动态 */
	private static JSONObject apply(JSONObject t, String me, boolean ok, String type, String content, String what) throws Exception {
		if (!ok) {
			return Db.error("1");
		}
		JSONObject todo = new JSONObject();
		todo.put("type", type);
		todo.put("content", content);
		todo.put("user_id", me);
		todo.put("time", Db.time());
		t.put("todo", todo);
		event(t, me, what);
		return Db.ok(null);
	}

	/**
	 * 发布人处理申请, 处理完申请就没了: do_finish 同意完成 (4→5), cancel_finish 驳回完成 (4→1);
	 * update 按 type: "1" 改派 (部门、负责人、起止时间, 回到 0 等新执行人接受), "2" 改截止时间,
	 * "3" 带 status "1" 同意中止 (→3), 带 status "2" 驳回中止.
	 */
	private JSONObject publisherAct(String func, OaServer.Req req, String me) throws Exception {
		JSONObject t = db.find("tasks", "task_id", req.arg("task_id"));
		JSONObject todo = t == null ? null : t.optJSONObject("todo");
		if (todo == null || !t.optString("user_id").equals(me)) {
			return Db.error("1");
		}
		String type = func.equals("update") ? req.arg("type") : "13";
		if (!todo.optString("type").equals(type)) {
			return Db.error("1");
		}
		if (func.equals("do_finish")) {
			t.put("status", "5");
			event(t, me, "同意了完成申请");
		} else if (func.equals("cancel_finish")) {
			t.put("status", "1");
			event(t, me, "驳回了完成申请：" + req.arg("content"));
		} else if (type.equals("1")) {
			String start = req.arg("start_time"), end = req.arg("end_time");
			if (!assignable(me, req.arg("to_rank_id"), req.arg("to_user_id")) || start.equals("") || start.compareTo(end) > 0) {
				return Db.error("1");
			}
			JSONObject doer = assign(t, req);
			t.put("status", "0");
			event(t, me, "把任务改派给" + doer.optString("user_name"));
		} else if (type.equals("2")) {
			if (req.arg("end_time").compareTo(t.optString("start_time")) < 0) {
				return Db.error("1");
			}
			t.put("end_time", req.arg("end_time"));
			event(t, me, "同意延时到" + req.arg("end_time"));
		} else if (req.arg("status").equals("1")) {
			t.put("status", "3");
			event(t, me, "同意中止任务");
		} else if (req.arg("status").equals("2")) {
			event(t, me, "驳回了中止申请：" + req.arg("content"));
		} else {
			return Db.error("1");
		}
		t.remove("todo");
		return Db.ok(null);
	}

	/** 执行人在进行中的任务上给计划打钩 (status "1") 或取消 ("0"), 或删掉计划 */
	private JSONObject planAct(String func, OaServer.Req req, String me) throws Exception {
		JSONObject t = db.find("tasks", "task_id", req.arg("task_id"));
		JSONObject log = t == null ? null : log(t, req.arg("task_log_id"));
		String status = req.arg("status");
		if (log == null || !t.optString("to_user_id").equals(me) || !t.optString("status").equals("1")
				|| func.equals("edit_log_status") && !status.equals("0") && !status.equals("1")) {
			return Db.error("1");
		}
		if (func.equals("edit_log_status")) {
			log.put("status", status);
			event(t, me, (status.equals("1") ? "完成了计划：" : "重开了计划：") + log.optString("title"));
		} else {
			JSONArray logs = t.getJSONArray("logs");
			for (int i = logs.length() - 1; i >= 0; i--) {
				if (logs.getJSONObject(i) == log) {
					logs.remove(i);
				}
			}
			event(t, me, "删除了计划：" + log.optString("title"));
		}
		return Db.ok(null);
	}
}
