// Stand-in for the WeChat SDK (libammsdk) PayResp: WeChat's answer to a pay request.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {
	@Override
	public int getType() {
		return 5; // pay command
	}
}
