// Stand-in for the WeChat SDK (libammsdk) BaseReq: a request handed to WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	public String openId;
}
