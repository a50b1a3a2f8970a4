// Stand-in for the Sina Weibo SDK 3.1 RequestListener: the answer to a Weibo open API call.
package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;

public interface RequestListener {
	void onComplete(String response);

	void onWeiboException(WeiboException e);
}
