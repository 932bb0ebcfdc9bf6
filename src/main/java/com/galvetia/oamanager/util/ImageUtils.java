/*
 * Decodes local images reduced by power-of-two sampling so that the longest side stays within a
 * limit, and wraps bitmaps as drawables.
 */
package com.galvetia.oamanager.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class ImageUtils {

	// 缩略图最长边
	private static final int MAX_SIZE = 480;

	/**
	 * 按比例缩小读取本地图片
	 */
	public static Bitmap decodeBitmap(String filePath) {
		return decodeBitmap(filePath, MAX_SIZE);
	}

	/**
	 * 按2的倍数缩小读取本地图片,直到最长边不超过maxSize
	 */
	public static Bitmap decodeBitmap(String filePath, int maxSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		// Example: a 4000×3000 file with maxSize 480 halves 4000 → 2000 → 1000 → 500 → 250, giving
		// sampleSize 16. If the bounds can't be read, outWidth and outHeight are −1, the loop
		// never runs and the second decode returns null.
		int size = Math.max(options.outWidth, options.outHeight);
		int sampleSize = 1;
		while (size / sampleSize > maxSize) {
			sampleSize *= 2;
		}
		// The first decode only filled in outWidth and outHeight; this flag must be cleared, or
		// the second decode would also return no pixels.
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(filePath, options);
	}

	public static Drawable bitmapToDrawable(Bitmap bitmap) {
		// Uses the system Resources, so the drawable's intrinsic size follows the system display
		// metrics.
		return new BitmapDrawable(Resources.getSystem(), bitmap);
	}

}
