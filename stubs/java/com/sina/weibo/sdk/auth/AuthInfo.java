// Stand-in for the Sina Weibo SDK 3.1 AuthInfo: the app key, redirect URL and scope of an authorisation.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
	/**
	 * Keeps none of its arguments, unlike the SDK class.
	 */
	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
	}
}
