// Replacement for xUtils' BitmapUtils (does the real work): display() loads an image URL over HTTP on a worker
// thread and sets it on the ImageView on the main thread.
package com.lidroid.xutils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

public class BitmapUtils {
	private Handler handler = new Handler(Looper.getMainLooper());

	public BitmapUtils(Context context) {
	}

	/**
	 * Keeps no memory or disk cache, unlike xUtils' BitmapUtils, so every call fetches the URL
	 * again; on failure the view is left unchanged.
	 */
	public void display(final ImageView imageView, final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					InputStream in = conn.getInputStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					conn.disconnect();
					handler.post(new Runnable() {
						@Override
						public void run() {
							imageView.setImageBitmap(bitmap);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
