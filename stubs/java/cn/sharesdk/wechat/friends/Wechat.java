// Stand-in for ShareSDK 2.x Wechat: the WeChat friends platform's name and share params.
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

/**
 * This is not a Platform here, unlike ShareSDK's Wechat.
 */
public class Wechat {
	public static final String NAME = "Wechat";

	public static class ShareParams extends Platform.ShareParams {
	}
}
