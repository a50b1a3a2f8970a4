package cn.com.alterex.funner.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo access token in a preferences file of its own ("weibo_token").
 */
public class WeiboAccessTokenKeeper {
	private static final String NAME = "weibo_token";

	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		// All three fields are written in one apply, so a reader never sees a new token with an
		// old expiry.
		prefs(context).edit()
				.putString("uid", token.getUid())
				.putString("access_token", token.getToken())
				.putLong("expires_time", token.getExpiresTime())
				.apply();
	}

	/** Forgets the token (local logout). */
	static void clear(Context context) {
		// clear() empties only this file; the shared "funner" preferences are untouched.
		prefs(context).edit().clear().apply();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}
}
