// Stand-in for the Getui push SDK PushManager: the push service. initialize() hands the device's client id to the
// app's receiver as the service's broadcast; message payloads arrive as the service's broadcasts, which a test sends.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
	private static final PushManager INSTANCE = new PushManager();

	public static PushManager getInstance() {
		return INSTANCE;
	}

	/** The client id is made once per install and kept, like the service's own. */
	public void initialize(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("getui_standin", Context.MODE_PRIVATE);
		String clientId = prefs.getString("clientid", null);
		if (clientId == null) {
			clientId = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("clientid", clientId).apply();
		}
		Intent intent = new Intent();
		intent.setClassName(context.getPackageName(), "cn.com.alterex.funner.receiver.GetuiPushReceiver");
		intent.putExtra(PushConsts.CMD_ACTION, PushConsts.GET_CLIENTID);
		intent.putExtra("clientid", clientId);
		context.sendBroadcast(intent);
	}
}
