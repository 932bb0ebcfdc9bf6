/*
 * Part of the server replacement (see OaServer): the in-memory state. Every top-level array of the
 * seed file becomes a table of JSON records; what one call writes, the next call reads.
 */
package oaserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class Db {

	/** 上传或共享的文件, 按路径提供下载 */
	public static class Blob {
		public final byte[] data;
		public final String type;

		Blob(byte[] data, String type) {
			this.data = data;
			this.type = type;
		}
	}

	public final Map<String, List<JSONObject>> tables = new HashMap<String, List<JSONObject>>();
	/** user_id -> 最近一次登录的设备 eq_id */
	public final Map<String, String> devices = new HashMap<String, String>();
	public final Map<String, Blob> blobs = new HashMap<String, Blob>();
	/** 手机号 -> 短信验证码 (短信服务的替代: 只打印在控制台) */
	public final Map<String, String> checkcodes = new HashMap<String, String>();
	public final String seedDir;
	private int nextId = 1000;

	public Db(String seedFile) throws IOException, JSONException {
		seedDir = Paths.get(seedFile).toAbsolutePath().getParent().toString();
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8));
		Iterator<String> keys = seed.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			JSONArray arr = seed.getJSONArray(key);
			List<JSONObject> rows = table(key);
			for (int i = 0; i < arr.length(); i++) {
				rows.add(arr.getJSONObject(i));
			}
		}
	}

	public List<JSONObject> table(String name) {
		List<JSONObject> rows = tables.get(name);
		if (rows == null) {
			rows = new ArrayList<JSONObject>();
			tables.put(name, rows);
		}
		return rows;
	}

	/** 表里每对 key、value 都相等的第一条 (keyValues 是 key1, value1, key2, value2 ...), 没有就是 null */
	public JSONObject find(String table, String... keyValues) {
		for (JSONObject row : table(table)) {
			if (matches(row, keyValues)) {
				return row;
			}
		}
		return null;
	}

	/** 表里每对 key、value 都相等的全部, 按表里的顺序 */
	public List<JSONObject> all(String table, String... keyValues) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject row : table(table)) {
			if (matches(row, keyValues)) {
				out.add(row);
			}
		}
		return out;
	}

	private static boolean matches(JSONObject row, String[] keyValues) {
		for (int i = 0; i < keyValues.length; i += 2) {
			if (!row.optString(keyValues[i]).equals(keyValues[i + 1])) {
				return false;
			}
		}
		return true;
	}

	public String newId() {
		return String.valueOf(nextId++);
	}

	/** 当前时间, 秒 */
	public static String now() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	/** 当前时间, "yyyy-MM-dd HH:mm" (客户端原样显示的那种) */
	public static String time() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	public JSONObject user(String userId) {
		return find("users", "user_id", userId);
	}

	/** 用户的一个字段, 没有这个人就是 "" */
	public String userField(String userId, String key) {
		JSONObject u = user(userId);
		return u == null ? "" : u.optString(key);
	}

	/** 用户的名字, 没有这个人就是 "" */
	public String userName(String userId) {
		return userField(userId, "user_name");
	}

	/** 在 o 里放上这个人的 user_name 和 headimgurl (没有这个人就是 "") */
	public void putUser(JSONObject o, String userId) throws JSONException {
		o.put("user_name", userName(userId));
		o.put("headimgurl", userField(userId, "headimgurl"));
	}

	public JSONObject rank(String rankId) {
		return find("ranks", "rank_id", rankId);
	}

	/** 上级: 员工是本部门的部门经理 (credit_line "1"), 部门经理是董事长 ("3"), 董事长和 null 没有 */
	public JSONObject superior(JSONObject u) {
		if (u == null) {
			return null;
		}
		String credit = u.optString("credit_line");
		for (JSONObject other : table("users")) {
			if (credit.equals("0") ? other.optString("credit_line").equals("1") && other.optString("rank_id").equals(u.optString("rank_id"))
					: credit.equals("1") && other.optString("credit_line").equals("3")) {
				return other;
			}
		}
		return null;
	}

	/** 用户的公开信息 (没有密码) */
	public JSONObject userInfo(JSONObject u) throws JSONException {
		JSONObject o = new JSONObject(u, new String[] { "user_id", "user_name", "tag", "mobile_phone", "email",
				"credit_line", "is_notice", "rank_id", "headimgurl" });
		JSONObject rank = rank(u.optString("rank_id"));
		o.put("rank_name", rank == null ? "" : rank.optString("rank_name"));
		o.put("user_rank", u.optString("rank_id"));
		return o;
	}

	/** 存一个文件, 返回它的下载地址 */
	public String putBlob(String dir, String name, byte[] data, String type) {
		String path = "/" + dir + "/" + name;
		blobs.put(path, new Blob(data, type));
		return OaServer.BASE + path;
	}

	/** 存上传的图片 (表单里的 image), 见 addPic */
	public JSONObject putPic(OaServer.Req req) throws JSONException {
		byte[] data = req.files.get("image");
		if (data == null) {
			return null;
		}
		String id = newId();
		String name = req.fileNames.get("image");
		return addPic(id, name != null && name.contains(".") ? name.substring(name.lastIndexOf('.')) : ".png", data, req.get("user_id"));
	}

	/** 存一张图片 (ext 是 ".png" 或 ".jpg" 这样的), 记在 pics 表里: pic_id, url, user_id */
	public JSONObject addPic(String id, String ext, byte[] data, String userId) throws JSONException {
		JSONObject pic = new JSONObject();
		pic.put("pic_id", id);
		pic.put("url", putBlob("uploads", id + ext, data, ext.equalsIgnoreCase(".png") ? "image/png" : "image/jpeg"));
		pic.put("user_id", userId);
		table("pics").add(pic);
		return pic;
	}

	/** 一张纯色的 png (种子数据里的图片用), hue 是色相 */
	public static byte[] png(int width, int height, float hue) throws IOException {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				img.setRGB(x, y, Color.HSBtoRGB(hue, 0.5f, 0.85f));
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** "0,12,13" 这样的图片 id 列表 -> [{pic_id, url}] */
	public JSONArray pics(String ids) throws JSONException {
		JSONArray out = new JSONArray();
		for (String id : ids.split(",")) {
			JSONObject pic = find("pics", "pic_id", id.trim());
			if (pic != null) {
				out.put(new JSONObject(pic, new String[] { "pic_id", "url" }));
			}
		}
		return out;
	}

	/** 待办 (index.php get_todo_list) 的一条: {type, type_name, title, time, content} */
	public static JSONObject todo(String type, String typeName, String title, String time, String content) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("type", type);
		o.put("type_name", typeName);
		o.put("title", title);
		o.put("time", time);
		o.put("content", content);
		return o;
	}

	public static JSONObject ok(Object body) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("error", "0");
		o.put("body", body == null ? new JSONObject() : body);
		return o;
	}

	public static JSONObject error(String code) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("error", code);
		o.put("body", new JSONObject());
		return o;
	}

	/** 按 key (id 或秒, 数字串) 排好的副本, 大的 (新的) 在前, 一样大的保持原来的顺序 */
	public static List<JSONObject> newestFirst(List<JSONObject> rows, String key) {
		List<JSONObject> out = new ArrayList<JSONObject>(rows);
		out.sort((a, b) -> Long.compare(Long.parseLong(b.optString(key)), Long.parseLong(a.optString(key))));
		return out;
	}

	/** 按 begin_id 分页, 新的在前: begin_id 为 "0" 时从头开始, 否则取 idKey 比它小的 */
	public static JSONArray page(List<JSONObject> rows, String idKey, String beginId, int size) {
		JSONArray out = new JSONArray();
		long begin = beginId.equals("") || beginId.equals("0") ? Long.MAX_VALUE : Long.parseLong(beginId);
		for (JSONObject row : newestFirst(rows, idKey)) {
			if (Long.parseLong(row.optString(idKey)) < begin && out.length() < size) {
				out.put(row);
			}
		}
		return out;
	}
}
