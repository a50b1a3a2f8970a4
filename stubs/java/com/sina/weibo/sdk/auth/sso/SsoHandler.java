// Stand-in for the Sina Weibo SDK 3.1 SsoHandler: authorises a fixed local stand-in Weibo account
// (uid 5000000001, token valid for a day) and answers the listener on the main thread.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {
	public SsoHandler(Activity activity, AuthInfo authInfo) {
	}

	public void authorize(final WeiboAuthListener listener) {
		final Bundle values = new Bundle();
		values.putString("uid", "5000000001");
		values.putString("access_token", "2.00standin5000000001");
		values.putString("expires_in", "86400");
		// Never calls onCancel or onWeiboException, unlike the SDK.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	/** The stand-in opens no Weibo screen, so no activity result belongs to it. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
