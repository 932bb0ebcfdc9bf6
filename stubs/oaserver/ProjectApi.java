/*
 * Part of the server replacement (see OaServer): /interface_app/project_interface.php — projects and their statistics.
 *
 * 项目 (表 "projects", 值都是字符串):
 *   id                           数字串, 新的更大; 列表新的在前
 *   name, description, logo      logo 是图片地址
 *   user_id                      创建人
 *   person_id, person_name       负责人, rank_id, rank_name 是他的部门
 *   customer_id, customer_name   客户 (表 "customers" {id, name, logo})
 *   agreement_code               合同编号 (表 "agreements" {id, customer_id, code, name, logo})
 *   process_id, process_name     流程, "0" = 还没选 (表 "processes" {id, process_name, points[{name, rank_id, user_id}]})
 *   start_time, end_time, add_time   秒
 *   status                       "2" 进行中, "5" 暂停, "3" 已归档 (客户端把 2、5 以外的都显示为完成)
 *   reason                       归档理由
 * 项目记录 (表 "project_events"): {id, project_id, user_id, content, add_time 秒}.
 * 操作记录 (表 "project_logs"): {project_id, user_id, time 秒, content}, 项目每次改动时记一条;
 * 项目任务的改动不另记, get_record 时从任务自己的动态 (TaskApi 的 events) 算出来.
 * 项目的任务是 tasks 表里 project_id 为项目 id 的任务 (见 TaskApi); 任务的时间是 "yyyy-MM-dd HH:mm",
 * 这里回给客户端的都换成秒.
 */
package oaserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ProjectApi implements OaServer.Api {

	private final Db db;

	ProjectApi(Db db) throws Exception {
		this.db = db;
		// 种子数据里的 logo 地址 (/uploads/ 下) 还没有图: 每个画一张纯色的小图
		String uploads = OaServer.BASE + "/uploads/";
		for (String table : new String[] { "projects", "customers", "agreements" }) {
			for (JSONObject row : db.table(table)) {
				String url = row.optString("logo");
				if (url.startsWith(uploads)) {
					db.putBlob("uploads", url.substring(uploads.length()), Db.png(48, 48, (url.hashCode() & 0xff) / 255f), "image/png");
				}
			}
		}
	}

	@Override
	public JSONObject call(String func, OaServer.Req req) throws Exception {
		JSONObject me = db.user(req.get("user_id"));
		switch (func) {
		case "project_all":
			return projectAll();
		case "select_task":
			return selectTask(me, req.arg("project_id"), req.arg("type"));
		case "start_pause":
			return startPause(me, req);
		case "add_user":
			return addUser();
		case "upload_img":
			JSONObject pic = db.putPic(req);
			return pic == null ? Db.error("1") : Db.ok(new JSONObject().put("pic_url", pic.getString("url")));
		case "insert":
		case "update":
			return write(me, req, func.equals("insert"));
		case "edit":
			return edit(req.arg("project_id1"));
		case "delete":
		case "save":
			return finish(me, req, func.equals("delete"));
		case "select_event":
			return selectEvent(req.arg("project_id1"));
		case "insert_event":
		case "update_event":
		case "delete_event":
			return writeEvent(me, req, func);
		case "get_record":
			return record(req.arg("project_id"));
		case "add_customer":
		case "search_customer":
			return customers(func, req.arg("search_name"));
		case "add_agreement":
		case "search_agreement":
			return agreements(func, req.arg("customer_id"), req.arg("search_code"));
		case "add_process":
			return processes();
		case "choose_process":
			return chooseProcess(me, req);
		case "get_process":
			return process(req.arg("process_id"));
		case "count":
			return count(req.arg("project_id"), req.arg("type"));
		// ---- 任务的草稿和抄送 (见下面的"任务"一段) ----
		case "get_edit":
			return taskEdit(req.get("user_id"));
		case "get_caosong":
			return taskChaosong(req.get("user_id"));
		// ---- 任务的草稿和抄送 完 ----
		default:
			return null;
		}
	}

	// ==== 项目 ====

	/** 项目列表, 新的在前: 每个带完成的任务数和全部任务数 */
	private JSONObject projectAll() throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject p : Db.newestFirst(db.table("projects"), "id")) {
			JSONObject o = new JSONObject(p, new String[] { "id", "name", "logo", "status" });
			List<JSONObject> tasks = tasks(p.getString("id"));
			o.put("complate_task", String.valueOf(done(tasks)));
			o.put("all_task", String.valueOf(tasks.size()));
			out.put(o);
		}
		return Db.ok(new JSONObject().put("project_all", out));
	}

	/**
	 * 项目详情和它的一类任务, 新的在前: type "0" 我的草稿, "1" 执行中 (未接受、进行中、暂停), "4" 待验收,
	 * "3" 已中止, "5" 已完成
	 */
	private JSONObject selectTask(JSONObject me, String projectId, String type) throws Exception {
		JSONObject p = db.find("projects", "id", projectId);
		if (p == null || me == null) {
			return Db.error("1");
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject t : db.all("tasks", "project_id", projectId)) {
			String status = t.optString("status");
			if (type.equals("0") ? t.optString("is_edit").equals("1") && t.optString("user_id").equals(me.getString("user_id"))
					: t.optString("is_edit").equals("2") && (type.equals("1") ? status.matches("[012]") : status.equals(type))) {
				rows.add(t);
			}
		}
		JSONArray out = new JSONArray();
		for (JSONObject t : Db.newestFirst(rows, "task_id")) {
			JSONObject o = new JSONObject(t, new String[] { "task_id", "title", "user_id", "to_user_id", "to_user_name" });
			String end = secs(t.optString("end_time"), "yyyy-MM-dd HH:mm");
			o.put("end_time", end);
			o.put("speed", String.valueOf(speed(t)));
			// 过了截止时间还没完成
			o.put("time_alarm", !TaskApi.finished(t) && !end.equals("0") && Long.parseLong(end) < Long.parseLong(Db.now()) ? "1" : "0");
			out.put(o);
		}
		JSONObject body = new JSONObject();
		body.put("project_detail", new JSONObject(p.toString()));
		body.put("project_task", out);
		return Db.ok(body);
	}

	/** 项目负责人、部门经理和董事长可以改项目 */
	private static boolean canOperate(JSONObject me, JSONObject p) {
		return me != null && p != null && (p.optString("person_id").equals(me.optString("user_id"))
				|| me.optString("credit_line").equals("1") || me.optString("credit_line").equals("3"));
	}

	/** status1 是项目现在的状态: "2" 进行中就暂停, 否则开始 */
	private JSONObject startPause(JSONObject me, OaServer.Req req) throws Exception {
		JSONObject p = db.find("projects", "id", req.arg("project_id1"));
		if (!canOperate(me, p)) {
			return Db.error("1");
		}
		boolean pause = req.arg("status1").equals("2");
		p.put("status", pause ? "5" : "2");
		log(p, me, pause ? "暂停了项目" : "开始了项目");
		return Db.ok(null);
	}

	/** 能当项目负责人的: 董事长和部门经理 (冻结的不算) */
	private JSONObject addUser() throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject u : db.table("users")) {
			if (!u.optString("credit_line").equals("0") && !u.optString("frozen").equals("1")) {
				JSONObject o = new JSONObject(u, new String[] { "user_id", "user_name", "rank_id" });
				o.put("rank_name", db.rank(u.optString("rank_id")).optString("rank_name"));
				out.put(o);
			}
		}
		return Db.ok(new JSONObject().put("person", out));
	}

	/**
	 * 新建 (insert, 董事长和部门经理) 或修改 (update) 项目. 名称和描述不能空, 客户、该客户的合同和负责人要有,
	 * 日期是 yyyy-MM-dd 且开始不晚于结束; 流程可以不选 ("null"). 名字都按 id 从表里取.
	 */
	private JSONObject write(JSONObject me, OaServer.Req req, boolean insert) throws Exception {
		JSONObject p = insert ? new JSONObject() : db.find("projects", "id", req.arg("project_id1"));
		JSONObject person = db.user(req.arg("person_id1"));
		JSONObject customer = db.find("customers", "id", req.arg("customer1"));
		JSONObject process = db.find("processes", "id", req.arg("process_id1"));
		String start = secs(req.arg("start1"), "yyyy-MM-dd");
		String end = secs(req.arg("end1"), "yyyy-MM-dd");
		if ((insert ? me == null || me.optString("credit_line").equals("0") : !canOperate(me, p))
				|| !req.filled("name1", "desc1")
				|| person == null || person.optString("credit_line").equals("0") || person.optString("frozen").equals("1")
				|| customer == null || db.find("agreements", "customer_id", customer.getString("id"), "code", req.arg("agreement_code1")) == null
				|| process == null && !req.arg("process_id1").matches("null|0|")
				|| start.equals("0") || end.equals("0") || Long.parseLong(start) > Long.parseLong(end)) {
			return Db.error("1");
		}
		if (insert) {
			p.put("id", db.newId());
			p.put("user_id", me.getString("user_id"));
			p.put("status", "2");
			p.put("add_time", Db.now());
			p.put("reason", "");
			db.table("projects").add(p);
		}
		p.put("name", req.arg("name1"));
		p.put("description", req.arg("desc1"));
		p.put("logo", req.arg("logo1"));
		p.put("person_id", person.getString("user_id"));
		p.put("person_name", person.optString("user_name"));
		p.put("rank_id", person.optString("rank_id"));
		p.put("rank_name", db.rank(person.optString("rank_id")).optString("rank_name"));
		p.put("customer_id", customer.getString("id"));
		p.put("customer_name", customer.optString("name"));
		p.put("agreement_code", req.arg("agreement_code1"));
		p.put("process_id", process == null ? "0" : process.getString("id"));
		p.put("process_name", process == null ? "" : process.optString("process_name"));
		p.put("start_time", start);
		p.put("end_time", end);
		log(p, me, insert ? "创建了项目" : "修改了项目信息");
		return Db.ok(null);
	}

	/** 编辑前取项目: body.project[0] */
	private JSONObject edit(String projectId) throws Exception {
		JSONObject p = db.find("projects", "id", projectId);
		if (p == null) {
			return Db.error("1");
		}
		return Db.ok(new JSONObject().put("project", new JSONArray().put(new JSONObject(p.toString()))));
	}

	/** 删除 (delete) 或归档 (save) 项目, 都要写理由 */
	private JSONObject finish(JSONObject me, OaServer.Req req, boolean delete) throws Exception {
		JSONObject p = db.find("projects", "id", req.arg("project_id1"));
		String reason = req.arg("reason1");
		if (!canOperate(me, p) || !req.filled("reason1")) {
			return Db.error("1");
		}
		if (delete) {
			db.table("projects").remove(p);
		} else {
			p.put("status", "3");
			p.put("reason", reason);
		}
		log(p, me, (delete ? "删除了项目，理由：" : "归档了项目，理由：") + reason);
		return Db.ok(null);
	}

	/** 项目记录, 新的在前 */
	private JSONObject selectEvent(String projectId) throws Exception {
		if (db.find("projects", "id", projectId) == null) {
			return Db.error("1");
		}
		JSONArray out = new JSONArray();
		for (JSONObject e : Db.newestFirst(db.all("project_events", "project_id", projectId), "add_time")) {
			out.put(new JSONObject(e, new String[] { "id", "content", "add_time" }));
		}
		return Db.ok(new JSONObject().put("project_event", out));
	}

	/** 写 (insert_event, 日期 yyyy/MM/dd)、改 (update_event, 只改内容) 或删 (delete_event) 一条项目记录 */
	private JSONObject writeEvent(JSONObject me, OaServer.Req req, String func) throws Exception {
		boolean insert = func.equals("insert_event");
		JSONObject e = insert ? new JSONObject() : db.find("project_events", "id", req.arg("project_event_id1"));
		JSONObject p = e == null ? null : db.find("projects", "id", insert ? req.arg("project_id1") : e.optString("project_id"));
		String content = insert ? req.arg("content1") : req.arg("content");
		String time = secs(req.arg("addtime1"), "yyyy/MM/dd");
		if (!canOperate(me, p) || !func.equals("delete_event") && content.trim().equals("") || insert && time.equals("0")) {
			return Db.error("1");
		}
		if (func.equals("delete_event")) {
			db.table("project_events").remove(e);
			log(p, me, "删除了项目记录：" + e.optString("content"));
			return Db.ok(null);
		}
		if (insert) {
			e.put("id", db.newId());
			e.put("project_id", p.getString("id"));
			e.put("user_id", me.getString("user_id"));
			e.put("add_time", time);
			db.table("project_events").add(e);
		}
		e.put("content", content);
		log(p, me, (insert ? "添加了项目记录：" : "修改了项目记录：") + content);
		return Db.ok(null);
	}

	/** 记一条操作记录 */
	private void log(JSONObject p, JSONObject me, String content) throws Exception {
		JSONObject l = new JSONObject();
		l.put("project_id", p.getString("id"));
		l.put("user_id", me.getString("user_id"));
		l.put("time", Db.now());
		l.put("content", content);
		db.table("project_logs").add(l);
	}

	/** 操作记录, 新的在前: 项目的改动加上项目里任务的动态 (删掉的项目也还查得到) */
	private JSONObject record(String projectId) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject l : db.all("project_logs", "project_id", projectId)) {
			rows.add(logRow(l.optString("user_id"), l.optString("time"), l.optString("content")));
		}
		for (JSONObject t : db.all("tasks", "project_id", projectId)) {
			JSONArray events = t.optJSONArray("events");
			for (int i = 0; events != null && i < events.length(); i++) {
				JSONObject e = events.getJSONObject(i);
				rows.add(logRow(e.optString("user_id"), secs(e.optString("time"), "yyyy-MM-dd HH:mm"),
						"【" + t.optString("title") + "】" + e.optString("content")));
			}
		}
		// 同一时间的, 后记的在前
		Collections.reverse(rows);
		return Db.ok(new JSONObject().put("project_log", new JSONArray(Db.newestFirst(rows, "edit_time"))));
	}

	private JSONObject logRow(String userId, String time, String content) throws Exception {
		JSONObject o = new JSONObject();
		o.put("edit_person", db.userName(userId));
		o.put("img", db.userField(userId, "headimgurl"));
		o.put("edit_time", time);
		o.put("edit_content", content);
		return o;
	}

	/** 客户列表 (add_customer) 或按名字搜 (search_customer) */
	private JSONObject customers(String func, String search) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject c : db.table("customers")) {
			if (func.equals("add_customer") || c.optString("name").contains(search)) {
				out.put(new JSONObject(c, new String[] { "id", "name", "logo" }));
			}
		}
		return Db.ok(new JSONObject().put(func.equals("add_customer") ? "customer" : "search_customer", out));
	}

	/** 客户的合同 (add_agreement) 或按编号、名称搜 (search_agreement); company 是客户的名字 */
	private JSONObject agreements(String func, String customerId, String search) throws Exception {
		JSONObject customer = db.find("customers", "id", customerId);
		if (customer == null) {
			return Db.error("1");
		}
		JSONArray out = new JSONArray();
		for (JSONObject a : db.all("agreements", "customer_id", customerId)) {
			if (func.equals("add_agreement") || a.optString("code").contains(search) || a.optString("name").contains(search)) {
				JSONObject o = new JSONObject(a, new String[] { "id", "code", "name", "logo" });
				o.put("company", customer.optString("name"));
				out.put(o);
			}
		}
		return Db.ok(new JSONObject().put(func.equals("add_agreement") ? "agreement" : "search_agreement", out));
	}

	private JSONObject processes() throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject p : db.table("processes")) {
			out.put(new JSONObject(p, new String[] { "id", "process_name" }));
		}
		return Db.ok(new JSONObject().put("process", out));
	}

	/** 给任务 (task_id 不是 "0" 时, 它的发布人或执行人) 或项目选流程 */
	private JSONObject chooseProcess(JSONObject me, OaServer.Req req) throws Exception {
		JSONObject process = db.find("processes", "id", req.arg("process_id"));
		String taskId = req.arg("task_id");
		if (!taskId.equals("") && !taskId.equals("0")) {
			JSONObject t = db.find("tasks", "task_id", taskId);
			if (process == null || t == null || me == null || !t.optString("to_user_id").equals(me.getString("user_id"))
					&& !t.optString("user_id").equals(me.getString("user_id"))) {
				return Db.error("1");
			}
			t.put("process_id", process.getString("id"));
			TaskApi.event(t, me.getString("user_id"), "选择了流程：" + process.optString("process_name"));
			return Db.ok(null);
		}
		JSONObject p = db.find("projects", "id", req.arg("project_id"));
		if (process == null || !canOperate(me, p)) {
			return Db.error("1");
		}
		p.put("process_id", process.getString("id"));
		p.put("process_name", process.optString("process_name"));
		log(p, me, "选择了流程：" + process.optString("process_name"));
		return Db.ok(null);
	}

	/** 流程的各步: 名称、负责的部门和人 */
	private JSONObject process(String processId) throws Exception {
		JSONObject process = db.find("processes", "id", processId);
		if (process == null) {
			return Db.error("1");
		}
		JSONArray points = process.getJSONArray("points");
		JSONArray out = new JSONArray();
		for (int i = 0; i < points.length(); i++) {
			JSONObject point = points.getJSONObject(i);
			JSONObject o = new JSONObject();
			o.put("name", point.optString("name"));
			o.put("rank_name", db.rank(point.optString("rank_id")).optString("rank_name"));
			o.put("user_name", db.userName(point.optString("user_id")));
			out.put(o);
		}
		return Db.ok(new JSONObject().put("process_point", out));
	}

	/**
	 * 统计, 按执行人分组 (按他在项目里的第一个任务排): type "1" 进度 (完成的/全部任务数, 每人的任务和各自进度),
	 * "2" 负载 (每人的任务数, 有完成的时带完成数)
	 */
	private JSONObject count(String projectId, String type) throws Exception {
		if (db.find("projects", "id", projectId) == null || !type.matches("[12]")) {
			return Db.error("1");
		}
		List<JSONObject> tasks = tasks(projectId);
		Map<String, List<JSONObject>> byDoer = new LinkedHashMap<String, List<JSONObject>>();
		for (JSONObject t : tasks) {
			byDoer.computeIfAbsent(t.optString("to_user_id"), k -> new ArrayList<JSONObject>()).add(t);
		}
		JSONArray out = new JSONArray();
		for (List<JSONObject> mine : byDoer.values()) {
			String head = db.userField(mine.get(0).optString("to_user_id"), "headimgurl");
			JSONObject o = new JSONObject();
			if (type.equals("1")) {
				JSONArray children = new JSONArray();
				for (JSONObject t : mine) {
					JSONObject c = new JSONObject(t, new String[] { "title" });
					c.put("img", head);
					c.put("speed", String.valueOf(speed(t)));
					children.put(c);
				}
				o.put("title", mine.get(0).optString("to_user_name"));
				o.put("headimgurl", head);
				o.put("taskc", String.valueOf(done(mine)));
				o.put("taskcount", String.valueOf(mine.size()));
				o.put("tasks", children);
			} else {
				o.put("to_user_name", mine.get(0).optString("to_user_name"));
				o.put("count", String.valueOf(mine.size()));
				if (done(mine) > 0) {
					o.put("complete", String.valueOf(done(mine)));
				}
			}
			out.put(o);
		}
		JSONObject body = new JSONObject();
		if (type.equals("1")) {
			body.put("project_complete", String.valueOf(done(tasks)));
			body.put("project_count", String.valueOf(tasks.size()));
			body.put("project_menu", out);
		} else {
			body.put("project_count", out);
		}
		return Db.ok(body);
	}

	/** 项目里已发布的任务 */
	private List<JSONObject> tasks(String projectId) {
		return db.all("tasks", "project_id", projectId, "is_edit", "2");
	}

	/** 已完成的任务数 */
	private static int done(List<JSONObject> tasks) {
		int n = 0;
		for (JSONObject t : tasks) {
			if (t.optString("status").equals("5")) {
				n++;
			}
		}
		return n;
	}

	/** 任务的进度 (百分数): 已完成是 100, 否则是完成的计划项的比例, 没有计划项是 0 */
	static int speed(JSONObject t) throws Exception {
		if (t.optString("status").equals("5")) {
			return 100;
		}
		JSONArray logs = t.optJSONArray("logs");
		int done = 0;
		for (int i = 0; logs != null && i < logs.length(); i++) {
			if (logs.getJSONObject(i).optString("status").equals("1")) {
				done++;
			}
		}
		return logs == null || logs.length() == 0 ? 0 : done * 100 / logs.length();
	}

	/** 按 format 写的时间换成秒的字符串, 空的或不合格式的是 "0" */
	static String secs(String time, String format) {
		SimpleDateFormat f = new SimpleDateFormat(format);
		f.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date d = f.parse(time, pos);
		return d == null || pos.getIndex() != time.length() ? "0" : String.valueOf(d.getTime() / 1000);
	}

	// ==== 项目 完 ====

	// ==== 任务: 我的草稿和抄送给我的任务 (任务记录见 TaskApi) ====

	/** 我的任务草稿, 新的在前: body.task_edit[] {task_id, title, content} */
	private JSONObject taskEdit(String me) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject t : Db.newestFirst(db.all("tasks", "user_id", me, "is_edit", "1"), "task_id")) {
			out.put(new JSONObject(t, new String[] { "task_id", "title", "content" }));
		}
		return Db.ok(new JSONObject().put("task_edit", out));
	}

	/**
	 * 抄送给我的任务, 新的在前: body.task_chaosong[], 行同任务列表. 抄送给谁见 TaskApi.copiedTo:
	 * 董事长直接派给员工的任务抄送给该员工的部门经理.
	 */
	private JSONObject taskChaosong(String me) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject t : db.table("tasks")) {
			JSONObject head = TaskApi.copiedTo(db, t);
			if (head != null && head.optString("user_id").equals(me)) {
				rows.add(t);
			}
		}
		JSONArray out = new JSONArray();
		for (JSONObject t : Db.newestFirst(rows, "task_id")) {
			out.put(TaskApi.row(db, t, me));
		}
		return Db.ok(new JSONObject().put("task_chaosong", out));
	}

	// ==== 任务 完 ====
}
