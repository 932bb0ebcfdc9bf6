/*
 * Part of the server replacement (see OaServer): /interface_app/blog_interface.php — daily logs.
 * Table "blogs": {blog_id, user_id, content, pics ("0,12,13"), is_draft, is_todo, add_time}; is_todo "1"
 * until the writer's superior opens the log with show. Table "blog_res": {blog_re_id, blog_id, user_id,
 * parents_id, content}.
 */
package oaserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class BlogApi implements OaServer.Api {

	/** 每页几条 */
	private static final int PAGE = 5;

	private final Db db;

	BlogApi(Db db) throws Exception {
		this.db = db;
		// 种子数据里日志的图片 (pics 里的 id) 还没有: 每张记进 pics 表, 画一张纯色的小图
		for (JSONObject blog : db.table("blogs")) {
			for (String id : blog.optString("pics").split(",")) {
				if (id.equals("0") || db.find("pics", "pic_id", id) != null) {
					continue;
				}
				db.addPic(id, ".png", Db.png(64, 48, 0.3f * Integer.parseInt(id)), blog.getString("user_id"));
			}
		}
	}

	@Override
	public JSONObject call(String func, OaServer.Req req) throws Exception {
		JSONObject me = db.user(req.get("user_id"));
		switch (func) {
		case "list":
			return list(me, req);
		case "show":
			return show(me, req);
		case "re_blog":
			return reBlog(me, req);
		case "get_draft_blog":
			return draft(me);
		case "add":
			return add(me, req);
		case "upload_img":
			JSONObject pic = db.putPic(req);
			return pic == null ? Db.error("1") : Db.ok(new JSONObject(pic, new String[] { "pic_id", "url" }));
		case "is_received":
			return isReceived(me, req);
		default:
			return null;
		}
	}

	/** 自己发布的日志, 新的在前, 按 begin_id 分页 */
	private JSONObject list(JSONObject me, OaServer.Req req) throws Exception {
		List<JSONObject> mine = db.all("blogs", "user_id", me.getString("user_id"), "is_draft", "0");
		JSONArray page = Db.page(mine, "blog_id", req.arg("begin_id"), PAGE);
		JSONArray out = new JSONArray();
		for (int i = 0; i < page.length(); i++) {
			JSONObject row = row(page.getJSONObject(i));
			row.put("headimgurl", me.optString("headimgurl"));
			row.put("blog_user_name", me.optString("user_name"));
			row.put("tag", me.optString("tag"));
			out.put(row);
		}
		return Db.ok(new JSONObject().put("blog_list", out));
	}

	/** 一个人某一天的日志; 上级打开后这些日志算已阅 (回复里是打开前的状态) */
	private JSONObject show(JSONObject me, OaServer.Req req) throws Exception {
		JSONObject writer = db.user(req.arg("blog_user_id"));
		if (writer == null) {
			return Db.error("1");
		}
		List<JSONObject> day = written(writer, day(req.arg("date")));
		JSONArray blogs = new JSONArray();
		for (JSONObject blog : Db.newestFirst(day, "blog_id")) {
			blogs.put(row(blog));
		}
		JSONObject superior = db.superior(writer);
		if (superior != null && superior.getString("user_id").equals(me.getString("user_id"))) {
			for (JSONObject blog : day) {
				blog.put("is_todo", "0");
			}
		}
		JSONObject body = new JSONObject();
		body.put("blogs", blogs);
		body.put("blog_user", db.userInfo(writer));
		return Db.ok(body);
	}

	/** 回复日志, 有 parents_id 时是回复那条评论 */
	private JSONObject reBlog(JSONObject me, OaServer.Req req) throws Exception {
		if (db.find("blogs", "blog_id", req.arg("blog_id")) == null) {
			return Db.error("1");
		}
		JSONObject re = new JSONObject();
		re.put("blog_re_id", db.newId());
		re.put("blog_id", req.arg("blog_id"));
		re.put("user_id", me.getString("user_id"));
		re.put("parents_id", req.arg("parents_id"));
		re.put("content", req.arg("content"));
		db.table("blog_res").add(re);
		return Db.ok(null);
	}

	/** 草稿: 没有时 blog 是 "" */
	private JSONObject draft(JSONObject me) throws Exception {
		JSONObject blog = draftOf(me);
		JSONObject body = new JSONObject();
		body.put("blog", blog == null ? "" : new JSONObject(blog, new String[] { "blog_id", "content" }));
		body.put("pics", blog == null ? new JSONArray() : db.pics(blog.optString("pics")));
		return Db.ok(body);
	}

	/** 发布 (is_draft "0") 或存草稿 ("1"); 有 blog_id 时改那条, 每人最多一条草稿 */
	private JSONObject add(JSONObject me, OaServer.Req req) throws Exception {
		JSONObject blog = req.arg("blog_id").equals("") ? draftOf(me) : db.find("blogs", "blog_id", req.arg("blog_id"));
		if (blog == null) {
			blog = new JSONObject();
			blog.put("blog_id", db.newId());
			blog.put("user_id", me.getString("user_id"));
			db.table("blogs").add(blog);
		} else if (!blog.getString("user_id").equals(me.getString("user_id"))) {
			return Db.error("1");
		}
		blog.put("content", req.arg("content"));
		blog.put("pics", req.arg("pics").equals("") ? "0" : req.arg("pics"));
		blog.put("is_draft", req.arg("is_draft").equals("1") ? "1" : "0");
		blog.put("is_todo", "1");
		blog.put("add_time", Db.time());
		return Db.ok(null);
	}

	/**
	 * 某天谁写了日志: 董事长得到 ranks[] (各部门和它的 users[]), 其他人得到自己下属的 users[]。
	 * is_blog 写了没有, is_todo 有没有上级还没看的日志。
	 */
	private JSONObject isReceived(JSONObject me, OaServer.Req req) throws Exception {
		String date = day(req.arg("date"));
		JSONArray ranks = new JSONArray();
		if (me.optString("credit_line").equals("3")) {
			for (JSONObject rank : db.table("ranks")) {
				JSONArray users = new JSONArray();
				int wrote = 0;
				boolean todo = false;
				for (JSONObject u : db.all("users", "rank_id", rank.getString("rank_id"))) {
					if (!u.getString("user_id").equals(me.getString("user_id"))) {
						JSONObject o = state(u, date);
						wrote += o.getString("is_blog").equals("1") ? 1 : 0;
						todo |= o.getString("is_todo").equals("1");
						users.put(o);
					}
				}
				if (users.length() > 0) {
					JSONObject o = new JSONObject();
					o.put("rank_name", rank.getString("rank_name"));
					o.put("is_todo", todo ? "1" : "0");
					o.put("is_blog", String.valueOf(wrote));
					o.put("blog_count", String.valueOf(users.length()));
					o.put("users", users);
					ranks.put(o);
				}
			}
		}
		JSONArray users = new JSONArray();
		for (JSONObject u : db.table("users")) {
			JSONObject superior = db.superior(u);
			if (superior != null && superior.getString("user_id").equals(me.getString("user_id"))) {
				users.put(state(u, date));
			}
		}
		JSONObject body = new JSONObject();
		body.put("ranks", ranks);
		body.put("users", users);
		return Db.ok(body);
	}

	/** 一个人在某天 ("yyyy-MM-dd") 的日志情况, 和这天是否请了假 */
	private JSONObject state(JSONObject u, String date) throws Exception {
		List<JSONObject> day = written(u, date);
		boolean todo = false;
		for (JSONObject blog : day) {
			todo |= blog.optString("is_todo").equals("1");
		}
		JSONObject o = new JSONObject(u, new String[] { "user_id", "user_name", "tag", "headimgurl" });
		o.put("is_blog", day.isEmpty() ? "0" : "1");
		o.put("is_todo", todo ? "1" : "0");
		o.put("is_leave", ApprovalsApi.onLeave(db, u.optString("user_id"), date) ? "1" : "0");
		return o;
	}

	/** 客户端的日期 (2024-08-05, 2024-8-5 都行) 写成 "yyyy-MM-dd" */
	private static String day(String date) {
		String[] ymd = date.split("-");
		return ymd.length == 3 ? String.format("%s-%02d-%02d", ymd[0].trim(), Integer.parseInt(ymd[1].trim()), Integer.parseInt(ymd[2].trim())) : date;
	}

	/** 这个人在这天 ("yyyy-MM-dd") 发布的日志 */
	private List<JSONObject> written(JSONObject u, String day) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject blog : db.all("blogs", "user_id", u.optString("user_id"))) {
			if (blog.optString("is_draft").equals("0") && blog.optString("add_time").startsWith(day)) {
				out.add(blog);
			}
		}
		return out;
	}

	private JSONObject draftOf(JSONObject me) {
		return db.find("blogs", "user_id", me.optString("user_id"), "is_draft", "1");
	}

	/** 一条日志的回复字段: 图片和回复 */
	private JSONObject row(JSONObject blog) throws Exception {
		JSONObject row = new JSONObject(blog, new String[] { "blog_id", "content", "add_time", "is_todo" });
		row.put("pics", db.pics(blog.optString("pics")));
		JSONArray res = new JSONArray();
		for (JSONObject re : db.all("blog_res", "blog_id", blog.getString("blog_id"))) {
			JSONObject parent = db.find("blog_res", "blog_re_id", re.optString("parents_id"));
			JSONObject o = new JSONObject(re, new String[] { "blog_re_id", "user_id", "content" });
			o.put("user_name", db.userName(re.getString("user_id")));
			o.put("parents_user_name", parent == null ? "" : db.userName(parent.getString("user_id")));
			res.put(o);
		}
		row.put("re_list", res);
		return row;
	}

	/**
	 * 这个人的待办 (index.php get_todo_list 用): 每条 {"type":"blog","type_name","title","time","content"}
	 */
	static void todos(Db db, String userId, JSONArray out) throws Exception {
		for (JSONObject blog : db.table("blogs")) {
			JSONObject writer = db.user(blog.optString("user_id"));
			JSONObject superior = db.superior(writer);
			if (blog.optString("is_draft").equals("0") && blog.optString("is_todo").equals("1") && superior != null
					&& superior.getString("user_id").equals(userId)) {
				out.put(Db.todo("blog", "日志", writer.optString("user_name") + "的日志", blog.optString("add_time"), blog.optString("content")));
			}
		}
	}
}
