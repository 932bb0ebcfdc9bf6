/*
 * Saves bitmaps as files in a fixed folder on external storage and reads them back. Both methods
 * name each file with MD5Encoder.encode(url), so a write and a later read for the same URL use the
 * same file. setBitmapToLocal creates the folder if needed and writes a JPEG. getBitmapFromLocal
 * decodes that file. Errors in either method are printed and swallowed.
 */
package com.galvetia.oamanager.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Local image cache: images fetched from the network are saved to the SD card
 * so they can be read back directly next time.
 */
public class LocalCacheUtils {
	
	//图片保存路径
	public static final String DIR_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+"/oa_image";
	
	/**读取本地图片
	 * @param url
	 * @return
	 */
	public Bitmap getBitmapFromLocal(String url) {
		
		// Any exception, including a missing file when the stream opens, ends in the catch and the
		// null return, so callers treat null as a cache miss.
		try {
			File file = new File(DIR_PATH, MD5Encoder.encode(url));
			FileInputStream fileInputStream = new FileInputStream(file);
			BufferedInputStream bis = new BufferedInputStream(fileInputStream);
			if (file.exists()) {
				Bitmap bitmap = BitmapFactory.decodeStream(bis);
				bis.close();
				return bitmap;				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**把从网上拿来的图片放到本地
	 * @param bitmap
	 * @param url
	 */
	public void setBitmapToLocal(Bitmap bitmap, String url) {
		
		// The folder must exist before FileOutputStream opens a file inside it, or the write
		// throws and is only printed.
		File dir = new File(DIR_PATH);
		if (!dir.exists() || !dir.isDirectory()) {//如果此目录不存在,就重新创建一个
			dir.mkdirs();
			System.out.println("\u521b\u5efa\u5b8c\u6210");
		}
		
		try {
			//参数1 目录 参数2 文件名称
			File file = new File(DIR_PATH, MD5Encoder.encode(url));
			System.out.println("\u5f00\u59cb\u538b\u7f29");
			FileOutputStream fos = new FileOutputStream(file);
			// JPEG at quality 60 is lossy and has no alpha, so a later read returns a recompressed
			// copy without transparency.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
			fos.flush();
			fos.close();
			System.out.println("\u5199\u5165\u6210\u529f\uff01");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
