/*
 * Part of the server replacement (see OaServer): /interface_app/task_interface.php — tasks.
 */
package oaserver;

import org.json.JSONArray;
import org.json.JSONObject;

class TaskApi implements OaServer.Api {

	private final Db db;

	TaskApi(Db db) {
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
	 * 这个人的待办 (index.php get_todo_list 用): 每条 {"type":"task","type_name","title","time","content"}
	 */
	static void todos(Db db, String userId, JSONArray out) throws Exception {
	}
}
