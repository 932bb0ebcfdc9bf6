/*
 * Part of the server replacement (see OaServer): /interface_app/index.php — check-in, login,
 * user info and passwords, the head photo, log out.
 */
package oaserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Random;

class IndexApi implements OaServer.Api {

	private final Db db;
	private final Random random = new Random();

	IndexApi(Db db) {
		this.db = db;
	}

	@Override
	public JSONObject call(String func, OaServer.Req req) throws Exception {
		switch (func) {
		case "checkin":
			return Db.ok(null);
		case "login":
			return login(req);
		case "get_userinfo":
			JSONObject me = db.user(req.get("user_id"));
			return me == null ? Db.error("1") : Db.ok(db.userInfo(me));
		case "send_checkcode":
			return sendCheckcode(req);
		case "set_password":
			return setPassword(req);
		case "get_todo_list":
			JSONArray todos = new JSONArray();
			ApprovalsApi.todos(db, req.get("user_id"), todos);
			TaskApi.todos(db, req.get("user_id"), todos);
			BlogApi.todos(db, req.get("user_id"), todos);
			return Db.ok(new JSONObject().put("todo_list", todos));
		case "remove_img":
			return removeImg(req);
		case "logout":
			// 这台设备不再算登录着
			db.devices.remove(req.get("user_id"));
			return Db.ok(null);
		case "set_user_headimg":
			return setUserHeadimg(req);
		default:
			return null;
		}
	}

	private JSONObject login(OaServer.Req req) throws Exception {
		JSONObject u = db.find("users", "mobile_phone", req.arg("mobile_phone"));
		if (u == null) {
			return Db.error("1");
		}
		if (u.optString("frozen").equals("1")) {
			return Db.error("2");
		}
		if (u.optString("password").equals("")) {
			// 还没有设置密码: 先去设置
			return Db.ok(new JSONObject().put("is_set_password", "0"));
		}
		if (!u.optString("password").equals(req.arg("password"))) {
			return Db.error("1");
		}
		db.devices.put(u.getString("user_id"), req.get("eq_id"));
		JSONObject body = db.userInfo(u);
		body.put("is_set_password", "1");
		return Db.ok(body);
	}

	/** 删除上传过的图片: 表里的记录和它的文件 */
	private JSONObject removeImg(OaServer.Req req) throws Exception {
		JSONObject pic = db.find("pics", "pic_id", req.arg("pic_id"));
		if (pic == null) {
			return Db.error("1");
		}
		db.table("pics").remove(pic);
		db.blobs.remove(pic.getString("url").substring(OaServer.BASE.length()));
		return Db.ok(null);
	}

	/** 换头像: 存下上传的 image, 从此 headimgurl 指向它 */
	private JSONObject setUserHeadimg(OaServer.Req req) throws Exception {
		JSONObject u = db.user(req.get("user_id"));
		JSONObject pic = u == null ? null : db.putPic(req);
		if (pic == null) {
			return Db.error("1");
		}
		u.put("headimgurl", pic.getString("url"));
		return Db.ok(new JSONObject().put("headimgurl", pic.getString("url")));
	}

	/** 短信服务的替代: 验证码只记下并打印在控制台 */
	private JSONObject sendCheckcode(OaServer.Req req) throws Exception {
		String phone = req.arg("mobile_phone");
		if (db.find("users", "mobile_phone", phone) == null) {
			return Db.error("1");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		db.checkcodes.put(phone, code);
		System.out.println("[oaserver] SMS to " + phone + ": " + code);
		return Db.ok(null);
	}

	/** change_type "1": checkcode 是原密码; 其他: checkcode 是短信验证码 */
	private JSONObject setPassword(OaServer.Req req) throws Exception {
		String phone = req.arg("mobile_phone");
		JSONObject u = db.find("users", "mobile_phone", phone);
		if (u == null || req.arg("password").length() < 6) {
			return Db.error("1");
		}
		String checkcode = req.arg("checkcode");
		boolean allowed = req.arg("change_type").equals("1") ? checkcode.equals(u.optString("password"))
				: checkcode.equals(db.checkcodes.get(phone));
		if (!allowed) {
			return Db.error("1");
		}
		db.checkcodes.remove(phone);
		u.put("password", req.arg("password"));
		return Db.ok(null);
	}
}
