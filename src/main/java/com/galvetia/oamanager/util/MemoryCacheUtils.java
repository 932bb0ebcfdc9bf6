/*
 * In-memory bitmap cache keyed by URL. Its single static LruCache is shared by every instance, so
 * a bitmap stored through one instance can be read through any other.
 */
package com.galvetia.oamanager.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 内存缓存,所有实例共用一个LruCache
 */
public class MemoryCacheUtils {

	/**
	 * Limit is one eighth of the heap ceiling, in bytes; for example, a 256 MB heap gives 32 MB.
	 * sizeOf returns bytes too, so the two units match.
	 */
	private static LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	/**
	 * Null when the URL was never stored or has been evicted as least recently used.
	 */
	public Bitmap getBitmapFromMemory(String url) {
		return mMemoryCache.get(url);
	}

	public void setBitmapToMemory(String url, Bitmap bitmap) {
		mMemoryCache.put(url, bitmap);
	}

}
