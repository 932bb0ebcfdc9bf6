/*
 * Part of the server replacement (see OaServer): /interface_app/notice_interface.php — notices.
 */
package oaserver;

import org.json.JSONObject;

class NoticeApi implements OaServer.Api {

	private final Db db;

	NoticeApi(Db db) {
		this.db = db;
	}

	@Override
	public JSONObject call(String func, OaServer.Req req) throws Exception {
		switch (func) {
		default:
			return null;
		}
	}
}
