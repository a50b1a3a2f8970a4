package cn.com.alterex.funner.util;

import android.content.Context;

import cn.com.alterex.funner.models.AppConfigJB;
import cn.com.alterex.funner.net.IRequest;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.net.NetUtils;

/**
 * Fetches the app config (/app/config) and stores what its readers use: the home and grow page URLs, the
 * pay switches and whether the activity types must be fetched again.
 */
public class AppConfigUtil implements IRequest {
	/** The last seen activity type version (update.activity_type). */
	private static final String ACTIVITYTYPE_VERSION = "activitytype_version";

	private final Context context;

	public AppConfigUtil(Context context) {
		// The application context is kept, so holding it does not hold the caller's activity.
		this.context = context.getApplicationContext();
	}

	/** withToken: ask with the session's access token (after a login) or without (at app start). */
	public void initAppConfig(boolean withToken) {
		NetUtils.stringRequestGet(NetURL.APPCONFIG, this,
				withToken ? NetURL.appconfig() : NetURL.appconfigWithoutToken(), AppConfigJB.class);
	}

	@Override
	public <T> void onResponse(int what, T object) {
		AppConfigJB jb = (AppConfigJB) object;
		// A failed answer leaves all earlier stored values in place.
		if (jb.errcode != 0) {
			return;
		}
		SPUtil.saveString(context, SPConstants.SP_APPCONFIG.HOMEPAGE, jb.homepage);
		SPUtil.saveString(context, SPConstants.SP_APPCONFIG.GROWPAGE, jb.growpage);
		// A missing paylist or pay entry leaves that switch as it was.
		if (jb.paylist != null) {
			savePaySwitch(SPConstants.SP_PAY.ALIPAY, jb.paylist.alipay);
			savePaySwitch(SPConstants.SP_PAY.WXPAY, jb.paylist.wxpay);
		}
		// A changed activity type version flags the cached types for refetching; RightFragment clears the
		// flag once it has fetched them.
		String version = jb.update == null ? null : jb.update.activity_type;
		// A first-ever version, with nothing stored yet, also flags a refresh. A null version
		// changes nothing.
		if (version != null && !version.equals(SPUtil.getString(context, ACTIVITYTYPE_VERSION, null))) {
			SPUtil.saveString(context, ACTIVITYTYPE_VERSION, version);
			SPUtil.saveboolean(context, SPConstants.SP_UPDATE.ACTIVITYTYPE_REFRESH, true);
		}
	}

	/** The switch is on for enabled "1" or "true"; OrderActivity reads it under the pay mode's name. */
	private void savePaySwitch(String key, AppConfigJB.PayStatus status) {
		if (status != null) {
			// "1" and "true" turn the switch on. "0", "false", "TRUE" and null turn it off.
			SPUtil.saveboolean(context, key, "1".equals(status.enabled) || "true".equals(status.enabled));
		}
	}
}
