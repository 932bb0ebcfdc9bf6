/*
 * Replacement for the app's PHP server (which can't be had): an in-process HTTP server on the JDK's
 * com.sun.net.httpserver. Each /interface_app/<script>.php path has one handler that dispatches on
 * func_name; the state lives in memory (Db), seeded from seed.json beside this file. Uploaded
 * pictures and shared files are served back under /uploads/ and /files/, with Content-Length and Range.
 * The app reaches it through the JVM's proxy setting (http.proxyHost/http.proxyPort), whatever host
 * name its URLs carry.
 */
package oaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OaServer {

	/** 所有回复里的文件地址都用这个主机名, 经代理回到本服务 */
	public static final String BASE = "http://oa.example";

	public final Db db;
	private final HttpServer server;
	private final Map<String, Api> apis = new HashMap<String, Api>();
	/** 收到过的调用, "脚本 func_name", 按顺序 */
	public final List<String> calls = new ArrayList<String>();

	/** 一个 php 脚本: 按 func_name 处理请求 */
	public interface Api {
		JSONObject call(String func, Req req) throws Exception;
	}

	/** 一次请求: 参数(查询串或表单字段), 上传的文件, arguments 解析后的对象 */
	public static class Req {
		public final Map<String, String> params = new HashMap<String, String>();
		public final Map<String, byte[]> files = new HashMap<String, byte[]>();
		public final Map<String, String> fileNames = new HashMap<String, String>();
		public JSONObject args = new JSONObject();

		public String get(String key) {
			String v = params.get(key);
			return v == null ? "" : v;
		}

		/** arguments 里的字符串, 没有就是 "" */
		public String arg(String key) {
			return args.optString(key, "");
		}

		/** 这些 arguments 去掉首尾空白后都不是 "" */
		public boolean filled(String... keys) {
			for (String key : keys) {
				if (arg(key).trim().equals("")) {
					return false;
				}
			}
			return true;
		}
	}

	public OaServer(int port, String seedFile) throws Exception {
		db = new Db(seedFile);
		apis.put("index.php", new IndexApi(db));
		apis.put("tel_interface.php", new TelApi(db));
		apis.put("notice_interface.php", new NoticeApi(db));
		apis.put("blog_interface.php", new BlogApi(db));
		apis.put("file_interface.php", new FileApi(db));
		apis.put("project_interface.php", new ProjectApi(db));
		apis.put("task_interface.php", new TaskApi(db));
		apis.put("approvals_interface.php", new ApprovalsApi(db));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/interface_app/")) {
				String script = path.substring("/interface_app/".length());
				Api api = apis.get(script);
				if (api == null) {
					send(ex, 404, "text/plain", new byte[0]);
					return;
				}
				Req req = parse(ex);
				JSONObject reply;
				synchronized (db) {
					calls.add(script + " " + req.get("func_name"));
					reply = dispatch(api, req);
				}
				String text = reply.toString();
				System.out.println("[oaserver] " + path + " " + req.get("func_name") + " " + req.args + " -> " + text);
				send(ex, 200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
			} else {
				Db.Blob blob;
				synchronized (db) {
					blob = db.blobs.get(path);
				}
				if (blob == null) {
					send(ex, 404, "text/plain", new byte[0]);
				} else {
					sendRange(ex, blob);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private JSONObject dispatch(Api api, Req req) throws Exception {
		String func = req.get("func_name");
		// 同一个人在别的设备上登录后, 旧设备的请求回 "2"
		String userId = req.get("user_id");
		String device = db.devices.get(userId);
		if (!userId.equals("") && device != null && !device.equals(req.get("eq_id"))) {
			return Db.error("2");
		}
		JSONObject reply = api.call(func, req);
		return reply == null ? Db.error("1") : reply;
	}

	private static Req parse(HttpExchange ex) throws IOException {
		Req req = new Req();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			formDecode(query, req.params);
		}
		if ("POST".equals(ex.getRequestMethod())) {
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				Multipart.parse(body, type.substring(type.indexOf("boundary=") + 9), req);
			} else {
				formDecode(new String(body, StandardCharsets.UTF_8), req.params);
			}
		}
		String args = req.params.get("arguments");
		if (args != null && !args.equals("")) {
			try {
				req.args = new JSONObject(args);
			} catch (Exception e) {
				System.out.println("[oaserver] bad arguments: " + args);
			}
		}
		return req;
	}

	private static void formDecode(String s, Map<String, String> into) {
		for (String pair : s.split("&")) {
			if (pair.equals("")) {
				continue;
			}
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	/** 文件下载: 支持 Range: bytes=a-b */
	private static void sendRange(HttpExchange ex, Db.Blob blob) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		byte[] data = blob.data;
		if (range != null && range.startsWith("bytes=")) {
			String[] ab = range.substring(6).split("-", -1);
			int from = Integer.parseInt(ab[0].trim());
			if (from >= data.length) {
				// 起点已过文件末尾 (最后一个下载线程的块可能整个落在文件外)
				ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
				send(ex, 416, "text/plain", new byte[0]);
				return;
			}
			int to = ab[1].trim().equals("") ? data.length - 1 : Math.min(Integer.parseInt(ab[1].trim()), data.length - 1);
			byte[] part = new byte[Math.max(0, to - from + 1)];
			System.arraycopy(data, from, part, 0, part.length);
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
			send(ex, 206, blob.type, part);
		} else {
			send(ex, 200, blob.type, data);
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}
}
