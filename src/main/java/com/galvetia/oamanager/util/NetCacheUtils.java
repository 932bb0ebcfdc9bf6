/*
 * Downloads an image on a new thread and hands it to a Shower on the main thread, which sets it on
 * an ImageView or ImageSwitcher. Downloaded bitmaps are written to the memory cache and then the
 * local cache, but only for the caches passed to the constructor. With the boolean constructor
 * both caches stay null, so nothing is cached.
 */
package com.galvetia.oamanager.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 从网络下载图片,在主线程显示,并存入本地和内存缓存(有缓存对象时)
 */
public class NetCacheUtils {

	private LocalCacheUtils mLocalUtils;
	private MemoryCacheUtils mMemoryUtils;
	/**
	 * Bound to the main looper, so show always runs on the UI thread whichever thread created this
	 * object.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public NetCacheUtils(LocalCacheUtils localUtils, MemoryCacheUtils memoryUtils) {
		this.mLocalUtils = localUtils;
		this.mMemoryUtils = memoryUtils;
	}

	/**
	 * 不做缓存(头像会变)
	 */
	public NetCacheUtils(boolean cache) {
	}

	public void getBitmapFromNet(final ImageView imageView, String url) {
		getBitmapFromNet(url, new Shower() {
			@Override
			public void show(Bitmap bitmap) {
				imageView.setImageBitmap(bitmap);
			}
		});
	}

	public void getBitmapFromNet(final ImageSwitcher imageSwitcher, String url) {
		getBitmapFromNet(url, new Shower() {
			@Override
			public void show(Bitmap bitmap) {
				// ImageSwitcher takes a drawable, so the bitmap is wrapped first.
				imageSwitcher.setImageDrawable(ImageUtils.bitmapToDrawable(bitmap));
			}
		});
	}

	/**
	 * 下载好的图片怎么显示(在主线程调用)
	 */
	private interface Shower {
		void show(Bitmap bitmap);
	}

	/**
	 * 子线程下载,下载到了就在主线程交给shower显示
	 */
	private void getBitmapFromNet(final String url, final Shower shower) {
		// Each request starts its own thread.
		new Thread() {
			@Override
			public void run() {
				final Bitmap bitmap = download(url);
				// On failure nothing is posted, and the view keeps whatever it already showed.
				if (bitmap != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							shower.show(bitmap);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * 下载图片(在子线程中调用)
	 */
	private Bitmap download(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			// Both connect and read give up after 5 seconds; the exception is caught below and the
			// method returns null.
			conn.setReadTimeout(5000);
			conn.setRequestMethod("GET");
			// Any status other than 200 falls through to return null.
			if (conn.getResponseCode() == 200) {
				InputStream in = conn.getInputStream();
				// decodeStream returns null for data it can't decode, and such a result is never
				// cached.
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				if (bitmap != null) {
					// 先进内存: 本地文件写完之前, 别的显示从内存取, 不读半个文件
					if (mMemoryUtils != null) {
						mMemoryUtils.setBitmapToMemory(url, bitmap);
					}
					if (mLocalUtils != null) {
						mLocalUtils.setBitmapToLocal(bitmap, url);
					}
				}
				return bitmap;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including exceptions and non-200 responses.
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;
	}

}
