/*
 * Part of the server replacement (see OaServer): /interface_app/notice_interface.php — notices.
 * Tables: notices {id, user_id, title, content, time}, notice_res {notice_re_id, notice_id, user_id,
 * content, time}, notice_reads {notice_id, user_id} (who has opened which notice).
 */
package oaserver;

import org.json.JSONArray;
import org.json.JSONObject;

class NoticeApi implements OaServer.Api {

	/** 每页条数 */
	private static final int PAGE = 10;

	private final Db db;

	NoticeApi(Db db) {
		this.db = db;
	}

	@Override
	public JSONObject call(String func, OaServer.Req req) throws Exception {
		switch (func) {
		case "list":
			return list(req);
		case "show":
			return show(req);
		case "re_notice":
			return reNotice(req);
		case "insert":
			return insert(req);
		default:
			return null;
		}
	}

	/** 公告列表, 新的在前, 按 begin_id 分页; 所有人看到全部公告 */
	private JSONObject list(OaServer.Req req) throws Exception {
		String me = req.get("user_id");
		JSONArray page = Db.page(db.table("notices"), "id", req.arg("begin_id"), PAGE);
		JSONArray body = new JSONArray();
		for (int i = 0; i < page.length(); i++) {
			JSONObject n = page.getJSONObject(i);
			JSONObject row = new JSONObject(n, new String[] { "id", "title", "time", "content" });
			db.putUser(row, n.optString("user_id"));
			row.put("notice_re_count", String.valueOf(db.all("notice_res", "notice_id", n.getString("id")).size()));
			row.put("notice_todo", unread(n, me) ? "1" : "0");
			body.put(row);
		}
		return Db.ok(body);
	}

	/** 公告详情和它的留言 (先留的在前); 打开即算已读 */
	private JSONObject show(OaServer.Req req) throws Exception {
		JSONObject n = db.find("notices", "id", req.arg("notice_id"));
		JSONObject body = new JSONObject();
		JSONArray res = new JSONArray();
		body.put("notice_re_list", res);
		if (n == null) {
			JSONObject o = Db.error("1");
			o.put("body", body);
			return o;
		}
		String me = req.get("user_id");
		if (unread(n, me)) {
			JSONObject read = new JSONObject();
			read.put("notice_id", n.getString("id"));
			read.put("user_id", me);
			db.table("notice_reads").add(read);
		}
		JSONObject info = new JSONObject(n, new String[] { "id", "title", "time", "content" });
		db.putUser(info, n.optString("user_id"));
		body.put("notice_info", info);
		for (JSONObject re : db.all("notice_res", "notice_id", n.getString("id"))) {
			JSONObject row = new JSONObject(re, new String[] { "notice_re_id", "content", "time" });
			db.putUser(row, re.getString("user_id"));
			res.put(row);
		}
		return Db.ok(body);
	}

	/** 回复公告 */
	private JSONObject reNotice(OaServer.Req req) throws Exception {
		JSONObject n = db.find("notices", "id", req.arg("notice_id"));
		String content = req.arg("content");
		if (n == null || !req.filled("content")) {
			return Db.error("1");
		}
		JSONObject re = new JSONObject();
		re.put("notice_re_id", db.newId());
		re.put("notice_id", n.getString("id"));
		re.put("user_id", req.get("user_id"));
		re.put("content", content);
		re.put("time", Db.time());
		db.table("notice_res").add(re);
		return Db.ok(null);
	}

	/** 发布公告: 只有 is_notice 为 "1" 的人可以 */
	private JSONObject insert(OaServer.Req req) throws Exception {
		JSONObject u = db.user(req.get("user_id"));
		if (u == null || !u.optString("is_notice").equals("1") || !req.filled("title", "content")) {
			return Db.error("1");
		}
		JSONObject n = new JSONObject();
		n.put("id", db.newId());
		n.put("user_id", u.getString("user_id"));
		n.put("title", req.arg("title"));
		n.put("content", req.arg("content"));
		n.put("time", Db.time());
		db.table("notices").add(n);
		return Db.ok(null);
	}

	/** 不是发布人, 也还没打开过 */
	private boolean unread(JSONObject n, String userId) {
		if (n.optString("user_id").equals(userId)) {
			return false;
		}
		return db.find("notice_reads", "notice_id", n.optString("id"), "user_id", userId) == null;
	}
}
