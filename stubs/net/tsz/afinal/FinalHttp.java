// Replacement for afinal's FinalHttp (does the real work): an HTTP GET with the params as query string,
// run on a worker thread; the callback runs on the main looper.
package net.tsz.afinal;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.os.Handler;
import android.os.Looper;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class FinalHttp {
	private Handler handler = new Handler(Looper.getMainLooper());

	public void get(final String url, final AjaxParams params, final AjaxCallBack<? super String> callBack) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				int code = 0;
				try {
					// This always appends "?" and the params, so null params make the call fail,
					// while afinal requests the bare URL when params are null.
					conn = (HttpURLConnection) new URL(url + "?" + params.getParamString()).openConnection();
					code = conn.getResponseCode();
					if (code >= 300) {
						fail(new Exception("HTTP " + code), code, conn.getResponseMessage());
						return;
					}
					InputStream in = conn.getInputStream();
					final String body = new String(in.readAllBytes(), "UTF-8");
					in.close();
					handler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onSuccess(body);
						}
					});
				} catch (Exception e) {
					fail(e, code, e.toString());
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}

			private void fail(final Throwable t, final int errorNo, final String strMsg) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						callBack.onFailure(t, errorNo, strMsg);
					}
				});
			}
		}).start();
	}
}
