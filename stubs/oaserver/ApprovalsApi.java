/*
 * Part of the server replacement (see OaServer): /interface_app/approvals_interface.php — approvals.
 */
package oaserver;

import org.json.JSONArray;
import org.json.JSONObject;

class ApprovalsApi implements OaServer.Api {

	private final Db db;

	ApprovalsApi(Db db) {
		this.db = db;
	}

	@Override
	public JSONObject call(String func, OaServer.Req req) throws Exception {
		switch (func) {
		default:
			return null;
		}
	}

	/**
	 * 这个人的待办 (index.php get_todo_list 用): 每条 {"type":"approval","type_name","title","time","content"}
	 */
	static void todos(Db db, String userId, JSONArray out) throws Exception {
	}
}
