/*
 * Shows an image in a view by checking three caches in order: memory, then local files, then the
 * network. A local hit is copied into memory, so the next call for that URL stops at the first
 * check. When both miss, the view and URL go to NetCacheUtils, which was built with the same local
 * and memory cache objects. Both display overloads follow this order and differ only in how the
 * bitmap reaches the view.
 */
package com.galvetia.oamanager.util;

import android.graphics.Bitmap;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.galvetia.oamanager.R;

/**
 * Loads images through a memory cache, then a local cache, then the network.
 */
public class MyBitmapUtils {
	private NetCacheUtils mNetUtils;
	private LocalCacheUtils mLocalUtils;
	private MemoryCacheUtils mMemoryUtils;
	
	public MyBitmapUtils() {
		// The memory and local caches are built first because NetCacheUtils is given these same
		// instances.
		this.mMemoryUtils = new MemoryCacheUtils();
		this.mLocalUtils= new LocalCacheUtils();
		this.mNetUtils = new NetCacheUtils(mLocalUtils, mMemoryUtils);
	}
	
	public void display(ImageView imageView, String url, int dfault) {
		//设置占位图
		imageView.setImageResource(R.drawable.test);
		Bitmap bitmap = mMemoryUtils.getBitmapFromMemory(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			System.out.println("\u4ece\u5185\u5b58\u8bfb\u53d6\u56fe\u7247\u5566...");
		} else {
			bitmap = mLocalUtils.getBitmapFromLocal(url);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				System.out.println("\u4ece\u672c\u5730\u8bfb\u53d6\u56fe\u7247\u5566...");
				// Promotes the local hit into memory, so repeated displays of this URL skip file
				// decoding.
				mMemoryUtils.setBitmapToMemory(url, bitmap);
			} else {
				mNetUtils.getBitmapFromNet(imageView, url);
			}
		}
		
	}
	
	/**
	 * Unlike the ImageView overload, this sets no image first, so on a full miss the switcher
	 * keeps its current image until the network step acts.
	 */
	public void display(ImageSwitcher imageView, String url) {
		Bitmap bitmap = mMemoryUtils.getBitmapFromMemory(url);
		if (bitmap != null) {
			// ImageSwitcher takes a Drawable, so the bitmap is wrapped through
			// ImageUtils.bitmapToDrawable.
			imageView.setImageDrawable(ImageUtils.bitmapToDrawable(bitmap));
			System.out.println("\u4ece\u5185\u5b58\u8bfb\u53d6\u56fe\u7247\u5566...");
		} else {
			bitmap = mLocalUtils.getBitmapFromLocal(url);
			if (bitmap != null) {
				imageView.setImageDrawable(ImageUtils.bitmapToDrawable(bitmap));
				System.out.println("\u4ece\u672c\u5730\u8bfb\u53d6\u56fe\u7247\u5566...");
				mMemoryUtils.setBitmapToMemory(url, bitmap);
			} else {
				mNetUtils.getBitmapFromNet(imageView, url);
			}
		}
	}

}
