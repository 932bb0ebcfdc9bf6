/*
 * Part of the server replacement (see OaServer): /interface_app/tel_interface.php — the address book.
 */
package oaserver;

import org.json.JSONArray;
import org.json.JSONObject;

class TelApi implements OaServer.Api {

	private final Db db;

	TelApi(Db db) {
		this.db = db;
	}

	@Override
	public JSONObject call(String func, OaServer.Req req) throws Exception {
		switch (func) {
		case "get_tel_list":
			return telList(req);
		default:
			return null;
		}
	}

	/** 通讯录: admin_user 是自己的上级 (董事长没有), ranks 是各部门和它的人 (冻结的账号不列) */
	private JSONObject telList(OaServer.Req req) throws Exception {
		JSONObject me = db.user(req.get("user_id"));
		if (me == null) {
			return Db.error("1");
		}
		JSONObject body = new JSONObject();
		JSONObject boss = db.superior(me);
		if (boss != null) {
			body.put("admin_user", db.userInfo(boss));
		}
		JSONArray ranks = new JSONArray();
		for (JSONObject rank : db.table("ranks")) {
			JSONArray users = new JSONArray();
			for (JSONObject u : db.all("users", "rank_id", rank.optString("rank_id"))) {
				if (!u.optString("frozen").equals("1")) {
					users.put(db.userInfo(u));
				}
			}
			JSONObject r = new JSONObject(rank, new String[] { "rank_id", "rank_name" });
			r.put("users", users);
			ranks.put(r);
		}
		body.put("ranks", ranks);
		return Db.ok(body);
	}
}
