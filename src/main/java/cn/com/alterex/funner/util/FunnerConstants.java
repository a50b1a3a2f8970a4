package cn.com.alterex.funner.util;

/**
 * App-wide constants: broadcast actions, analytics event ids, side-menu keys and the WeChat app keys.
 */
public class FunnerConstants {

	/** Broadcast actions; each is distinct, since receivers tell them apart by action. */
	public static class APPBROADCAST {
		/** The same literal LoginActivity and LeftFragment listen for. */
		public static final String USER_LOGINED = "userlogined";
		/**
		 * Receivers match the action text exactly, so changing a value here breaks any receiver
		 * that registered the literal.
		 */
		public static final String USER_LOGINOUT = "userloginout";
		public static final String MULTIUSER_LOGINED = "multiuser_logined";
		public static final String UPDATEMINE = "updatemine";
		public static final String MESSAGELISTUPDATE = "messagelistupdate";
		public static final String MSG_SHOWRECORD = "msg_showrecord";
		public static final String ACTIVITY_UNCOLLECT = "activity_uncollect";
		public static final String CHILD_ADD_SUCCESS = "child_add_success";
		public static final String CHILD_DELETE_SUCCESS = "child_delete_success";
		public static final String CHILD_UPDATE_HEADIMG = "child_update_headimg";
		public static final String FRIEND_REQ = "friend_req";
		public static final String FRIEND_AGREE = "friend_agree";
		public static final String FRIEND_DELETE = "friend_delete";
		public static final String PARENT_AGREE = "parent_agree";
		public static final String GROW_ADD_RECORD_SUCCESS = "grow_add_record_success";
		public static final String GROW_UPDATE_RECORD_SUCCESS = "grow_update_record_success";
		public static final String GROW_DELETE_RECORD_SUCCESS = "grow_delete_record_success";
		public static final String IMAGE_DELETE = "image_delete";
	}

	/** Analytics event ids. */
	public static class EVENT {
		/**
		 * Renaming an id records later events under the new name.
		 */
		public static final String GUIDE_STROLL = "guide_stroll";
		public static final String GUIDE_WEIBO = "guide_weibo";
		public static final String GUIDE_WECHAT = "guide_wechat";
	}

	/** Side-menu keys passed to HomeActivity.setFragment. */
	public static class MENU {
		/**
		 * setFragment tells the menu entries apart by these values, so each must stay distinct.
		 */
		public static final int HOME = 0;
		public static final int USERINFO = 1;
	}

	/** WeChat open-platform keys (placeholders, as in WXPayEntryActivity). */
	public static class WECHAT {
		/**
		 * WXPayEntryActivity holds the same values, so both places must be changed together.
		 */
		public static final String APPID = "YOUR_WECHAT_APP_ID";
		public static final String SECRETID = "YOUR_WECHAT_APP_SECRET";
	}
}
