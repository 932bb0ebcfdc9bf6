/*
 * Part of the server replacement (see OaServer): /interface_app/tel_interface.php — the address book.
 */
package oaserver;

import org.json.JSONObject;

class TelApi implements OaServer.Api {

	private final Db db;

	TelApi(Db db) {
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
