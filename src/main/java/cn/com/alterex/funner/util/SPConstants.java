package cn.com.alterex.funner.util;

/**
 * Preference keys (SPUtil). Literal keys used elsewhere in the code ("uid", "activechildid", "username",
 * "lat", "lng", "fromguide", NetURL.SP_ACCESSTOKEN) are not repeated here.
 */
public class SPConstants {
	/** The API base URL; NetURL.getNewBase() reads the same key as the literal "api". */
	public static final String APPBASEURL = "api";
	/** int: the version code for which the guide was last completed. */
	public static final String VERSIONCODE = "versioncode";

	/**
	 * The values here come from the app config.
	 */
	public static class SP_APPCONFIG {
		/** The Getui push client id. */
		public static final String CLIENTID = "clientid";
		/** The home (activity list) web page URL from the app config. */
		public static final String HOMEPAGE = "homepage";
		/** The grow record web page URL from the app config. */
		public static final String GROWPAGE = "growpage";
	}

	public static class SP_CATEGORY {
		/** The base URL of the activity type images. */
		public static final String BASEURL = "category_baseurl";
	}

	public static class SP_UPDATE {
		/** boolean: the cached activity types must be fetched again. */
		public static final String ACTIVITYTYPE_REFRESH = "activitytype_refresh";
	}

	public static class SP_USER {
		/** boolean: a user (not a guest) is logged in; RegisterSetPassActivity writes the same literal. */
		public static final String LOGINSTATUS = "loginstatus";
		/**
		 * userLogout clears this key together with the password.
		 */
		public static final String USER_MOBILE = "user_mobile";
		public static final String USER_PASSWORD = "user_password";
	}

	/**
	 * Pay modes. The same strings are the boolean preference keys of the app config's pay switches, which
	 * OrderActivity reads as the literals "alipay" and "wxpay".
	 */
	public static class SP_PAY {
		/**
		 * Each value is both a pay mode and a preference key; renaming it breaks OrderActivity's
		 * literal lookup.
		 */
		public static final String ALIPAY = "alipay";
		public static final String WXPAY = "wxpay";
	}
}
