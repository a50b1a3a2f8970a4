// Stand-in for the Sina Weibo SDK 3.1 demo UsersAPI: answers users/show for the local stand-in Weibo account
// as Weibo's JSON, on the main thread. Weibo's image server is not rebuilt: the account's avatar_hd lies under
// /static/, where the backend replacement (the HTTP proxy every host reaches here) draws an image.
package com.sina.weibo.sdk.openapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

public class UsersAPI {
	public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
	}

	public void show(long uid, final RequestListener listener) {
		final String json = "{\"id\":" + uid + ",\"idstr\":\"" + uid + "\",\"screen_name\":\"微博用户" + uid
				+ "\",\"gender\":\"m\",\"avatar_hd\":\"http://weibo.example/static/avatar/" + uid + ".jpg\"}";
		// Always answers, ignoring the token; never calls onWeiboException.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(json);
			}
		});
	}
}
