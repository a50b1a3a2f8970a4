// Stand-in for the Sina Weibo SDK 3.1 demo ErrorInfo model: Weibo's error JSON (error, error_code, request).
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorInfo {
	public String error = "";
	public String error_code = "";
	public String request = "";

	public static ErrorInfo parse(String json) {
		ErrorInfo info = new ErrorInfo();
		try {
			JSONObject o = new JSONObject(json);
			info.error = o.optString("error", "");
			info.error_code = o.optString("error_code", "");
			info.request = o.optString("request", "");
		} catch (JSONException e) {
			// not Weibo's error JSON: fields stay empty
		}
		return info;
	}

	@Override
	public String toString() {
		return "error: " + error + ", error_code: " + error_code + ", request: " + request;
	}
}
