/*
 * Builds an ACTION_VIEW intent for a local file, with a MIME type looked up from its extension.
 * The caller starts the intent.
 */
package com.galvetia.oamanager.util;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * 按扩展名调用系统应用打开文件
 */
public class OpenFileUtils {

	/**
	 * Extension-to-type pairs scanned in order; the first exact match wins.
	 */
	private static final String[][] MIME_TYPES = {
			{ "doc", "application/msword" },
			{ "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" },
			{ "xls", "application/vnd.ms-excel" },
			{ "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" },
			{ "ppt", "application/vnd.ms-powerpoint" },
			{ "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation" },
			{ "pdf", "application/pdf" },
			{ "txt", "text/plain" },
			{ "htm", "text/html" },
			{ "html", "text/html" },
			{ "zip", "application/zip" },
			{ "rar", "application/x-rar-compressed" },
			{ "apk", "application/vnd.android.package-archive" },
			{ "jpg", "image/jpeg" },
			{ "jpeg", "image/jpeg" },
			{ "png", "image/png" },
			{ "gif", "image/gif" },
			{ "bmp", "image/bmp" },
			{ "mp3", "audio/mpeg" },
			{ "wav", "audio/x-wav" },
			{ "mp4", "video/mp4" },
			{ "3gp", "video/3gpp" } };

	public static Intent openFile(String filePath) {
		File file = new File(filePath);
		String type = "*/*";
		int dot = filePath.lastIndexOf(".");
		if (dot >= 0) {
			String end = filePath.substring(dot + 1).toLowerCase();
			for (String[] mime : MIME_TYPES) {
				if (mime[0].equals(end)) {
					type = mime[1];
					break;
				}
			}
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK allows the intent to be started from a non-activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), type);
		return intent;
	}

}
