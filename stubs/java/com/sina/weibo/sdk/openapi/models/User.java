// Stand-in for the Sina Weibo SDK 3.1 demo User model: the fields of a Weibo user that the app reads.
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only four fields, unlike the SDK model.
 */
public class User {
	public String id;
	public String screen_name;
	public String gender;
	public String avatar_hd;

	/** Null when the text is not a JSON object. */
	public static User parse(String json) {
		try {
			JSONObject o = new JSONObject(json);
			User user = new User();
			user.id = o.optString("id", "");
			user.screen_name = o.optString("screen_name", "");
			user.gender = o.optString("gender", "");
			user.avatar_hd = o.optString("avatar_hd", "");
			return user;
		} catch (JSONException e) {
			return null;
		}
	}
}
