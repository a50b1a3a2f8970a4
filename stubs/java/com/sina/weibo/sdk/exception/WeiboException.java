// Stand-in for the Sina Weibo SDK 3.1 WeiboException: a failed Weibo call.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
}
