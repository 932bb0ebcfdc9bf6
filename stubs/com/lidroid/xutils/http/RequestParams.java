// Replacement for xUtils' RequestParams (does the real work): the text and file parts of HttpUtils' multipart POST.
package com.lidroid.xutils.http;

import java.io.File;
import java.util.LinkedHashMap;

public class RequestParams {
	private LinkedHashMap<String, String> stringParams = new LinkedHashMap<String, String>();
	private LinkedHashMap<String, File> fileParams = new LinkedHashMap<String, File>();

	public void addBodyParameter(String name, String value) {
		// A repeated name replaces its earlier value here, while xUtils keeps both pairs.
		stringParams.put(name, value);
	}

	public void addBodyParameter(String name, File file) {
		fileParams.put(name, file);
	}

	public LinkedHashMap<String, String> getStringParams() {
		return stringParams;
	}

	public LinkedHashMap<String, File> getFileParams() {
		return fileParams;
	}
}
