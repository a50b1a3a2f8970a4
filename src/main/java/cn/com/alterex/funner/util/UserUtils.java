package cn.com.alterex.funner.util;

import android.content.Context;

import cn.com.alterex.funner.net.NetURL;

/**
 * The local user session written by the login paths.
 */
public class UserUtils {

	/** True after a user (not guest) login: every login path sets SP_USER.LOGINSTATUS. */
	public static boolean isUserLogined(Context context) {
		return SPUtil.getBoolean(context, SPConstants.SP_USER.LOGINSTATUS, false);
	}

	/**
	 * Forgets the stored session: token, uid, active child, name, mobile, password, login flag and the
	 * Weibo token. NetURL.token stays in memory, so the server logout request the callers send next still
	 * names the session it ends; the guest login that follows replaces it.
	 */
	public static void userLogout(Context context) {
		// These names must match the writers exactly, since a key left off this list survives
		// logout.
		SPUtil.remove(context, NetURL.SP_ACCESSTOKEN, "uid", "activechildid", "username",
				SPConstants.SP_USER.USER_MOBILE, SPConstants.SP_USER.USER_PASSWORD, SPConstants.SP_USER.LOGINSTATUS);
		WeiboAccessTokenKeeper.clear(context);
	}
}
