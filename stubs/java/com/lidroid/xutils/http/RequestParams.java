// Stand-in for the xUtils 2.x RequestParams: the file parts HttpUtils sends as multipart/form-data.
package com.lidroid.xutils.http;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {
	private final Map<String, File> fileParams = new LinkedHashMap<String, File>();

	/**
	 * Only file parts here; xUtils also takes text parameters.
	 */
	public void addBodyParameter(String name, File file) {
		fileParams.put(name, file);
	}

	public Map<String, File> getFileParams() {
		return fileParams;
	}
}
