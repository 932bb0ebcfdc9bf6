/*
 * Part of the server replacement (see OaServer): /interface_app/file_interface.php — shared files.
 */
package oaserver;

import org.json.JSONObject;

class FileApi implements OaServer.Api {

	private final Db db;

	FileApi(Db db) {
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
