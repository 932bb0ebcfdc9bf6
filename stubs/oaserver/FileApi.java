/*
 * Part of the server replacement (see OaServer): /interface_app/file_interface.php — shared files.
 * The files of the seed's "files" table are read from files/ beside the seed and served under /files/.
 */
package oaserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class FileApi implements OaServer.Api {

	private final Db db;

	FileApi(Db db) throws Exception {
		this.db = db;
		for (JSONObject f : db.table("files")) {
			String name = f.getString("file_name");
			String type = URLConnection.guessContentTypeFromName(name);
			byte[] data = Files.readAllBytes(Paths.get(db.seedDir, "files", name));
			f.put("file_url", db.putBlob("files", name, data, type == null ? "application/octet-stream" : type));
		}
	}

	@Override
	public JSONObject call(String func, OaServer.Req req) throws Exception {
		switch (func) {
		case "get_file_list":
			return Db.ok(list());
		default:
			return null;
		}
	}

	/** 全部文件, 新的在前: 类型, 标题, 大小, 日期, 地址, 保存名 */
	private JSONArray list() throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		day.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
		JSONArray out = new JSONArray();
		for (JSONObject f : Db.newestFirst(db.table("files"), "add_time")) {
			String name = f.getString("file_name");
			String url = f.getString("file_url");
			JSONObject o = new JSONObject();
			o.put("keywords", name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
			o.put("title", f.getString("title"));
			o.put("description", size(db.blobs.get(url.substring(OaServer.BASE.length())).data.length));
			o.put("add_time", day.format(new Date(f.getLong("add_time") * 1000)));
			o.put("file_url", url);
			o.put("file_name", name);
			out.put(o);
		}
		return out;
	}

	/** 文件大小: 328B, 1.2KB, 3.4MB */
	private static String size(int n) {
		if (n < 1024) {
			return n + "B";
		}
		return n < 1024 * 1024 ? String.format(Locale.ROOT, "%.1fKB", n / 1024.0) : String.format(Locale.ROOT, "%.1fMB", n / 1048576.0);
	}
}
