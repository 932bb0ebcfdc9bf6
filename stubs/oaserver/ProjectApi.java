/*
 * Part of the server replacement (see OaServer): /interface_app/project_interface.php — projects and their statistics.
 */
package oaserver;

import org.json.JSONObject;

class ProjectApi implements OaServer.Api {

	private final Db db;

	ProjectApi(Db db) {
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
