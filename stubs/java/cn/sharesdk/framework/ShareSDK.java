// Stand-in for ShareSDK 2.x ShareSDK: the share service's entry point.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	/**
	 * This is empty here, unlike ShareSDK's setup.
	 */
	public static void initSDK(Context context) {
	}

	public static Platform getPlatform(String name) {
		return new Platform(name);
	}
}
