/*
 * Part of the server replacement (see OaServer): /interface_app/project_interface.php — projects and their statistics.
 */
package oaserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class ProjectApi implements OaServer.Api {

	private final Db db;

	ProjectApi(Db db) {
		this.db = db;
	}

	@Override
	public JSONObject call(String func, OaServer.Req req) throws Exception {
		switch (func) {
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

	// ==== 任务: 我的草稿和抄送给我的任务 (任务记录见 TaskApi) ====

	/** 我的任务草稿, 新的在前: body.task_edit[] {task_id, title, content} */
	private JSONObject taskEdit(String me) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject t : db.all("tasks", "user_id", me)) {
			if (t.optString("is_edit").equals("1")) {
				rows.add(t);
			}
		}
		JSONArray page = Db.page(rows, "task_id", "0", Integer.MAX_VALUE);
		JSONArray out = new JSONArray();
		for (int i = 0; i < page.length(); i++) {
			out.put(new JSONObject(page.getJSONObject(i), new String[] { "task_id", "title", "content" }));
		}
		JSONObject body = new JSONObject();
		body.put("task_edit", out);
		return Db.ok(body);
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
		JSONArray page = Db.page(rows, "task_id", "0", Integer.MAX_VALUE);
		JSONArray out = new JSONArray();
		for (int i = 0; i < page.length(); i++) {
			out.put(TaskApi.row(db, page.getJSONObject(i), me));
		}
		JSONObject body = new JSONObject();
		body.put("task_chaosong", out);
		return Db.ok(body);
	}

	// ==== 任务 完 ====
}
