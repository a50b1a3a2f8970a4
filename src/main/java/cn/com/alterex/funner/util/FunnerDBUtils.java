package cn.com.alterex.funner.util;

import android.content.Context;

import com.lidroid.xutils.DbUtils;

/**
 * The app's local database (messages, children, friends, activity types).
 */
public class FunnerDBUtils {
	private static final String DB_NAME = "funner.db";

	public static DbUtils getDB(Context context) {
		// Every caller opens funner.db, so renaming the file starts an empty database.
		return DbUtils.create(context, DB_NAME);
	}
}
