// Replacement for xUtils' HttpUtils (does the real work): a multipart/form-data request with text and file parts,
// run on a worker thread; the callback runs on the main looper.
package com.lidroid.xutils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class HttpUtils {
	private static final String BOUNDARY = "----HttpUtilsBoundary7d93b2c1f0a4";
	private int timeout;
	private Handler handler = new Handler(Looper.getMainLooper());

	public HttpUtils(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Always sends multipart form data, whatever the method and even with no files, tries only
	 * once, and calls only onSuccess or onFailure. xUtils' HttpUtils retries failed requests, also
	 * calls onStart and onLoading, and returns a handler that can cancel the request.
	 */
	public void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<String> callBack) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				int code = 0;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(timeout);
					conn.setReadTimeout(timeout);
					conn.setRequestMethod(method.name());
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
					OutputStream out = conn.getOutputStream();
					for (Map.Entry<String, String> entry : params.getStringParams().entrySet()) {
						write(out, "--" + BOUNDARY + "\r\n"
								+ "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n"
								+ "Content-Type: text/plain; charset=UTF-8\r\n\r\n"
								+ entry.getValue() + "\r\n");
					}
					for (Map.Entry<String, File> entry : params.getFileParams().entrySet()) {
						File file = entry.getValue();
						String type = URLConnection.guessContentTypeFromName(file.getName());
						write(out, "--" + BOUNDARY + "\r\n"
								+ "Content-Disposition: form-data; name=\"" + entry.getKey()
								+ "\"; filename=\"" + file.getName() + "\"\r\n"
								+ "Content-Type: " + (type != null ? type : "application/octet-stream") + "\r\n\r\n");
						InputStream in = new FileInputStream(file);
						in.transferTo(out);
						in.close();
						write(out, "\r\n");
					}
					write(out, "--" + BOUNDARY + "--\r\n");
					out.close();
					code = conn.getResponseCode();
					if (code >= 300) {
						fail(new HttpException(code, conn.getResponseMessage(), null));
						return;
					}
					InputStream in = conn.getInputStream();
					final ResponseInfo<String> responseInfo = new ResponseInfo<String>(new String(in.readAllBytes(), "UTF-8"));
					in.close();
					handler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onSuccess(responseInfo);
						}
					});
				} catch (Exception e) {
					fail(new HttpException(code, e.toString(), e));
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}

			private void fail(final HttpException error) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						callBack.onFailure(error, error.getMessage());
					}
				});
			}
		}).start();
	}

	private static void write(OutputStream out, String text) throws Exception {
		out.write(text.getBytes("UTF-8"));
	}
}
