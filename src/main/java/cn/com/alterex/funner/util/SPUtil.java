/*
 * Reads and writes typed values under string keys in one private preferences file. Each call
 * fetches the file through sp, and every write ends with apply, which updates the in-memory values
 * at once and saves them to disk in the background.
 */
package cn.com.alterex.funner.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences: every key lives in the one private file "funner".
 */
public class SPUtil {
	private static final String NAME = "funner";

	/**
	 * Every helper opens the file by the same name, so all keys share one store.
	 */
	private static SharedPreferences sp(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key, String def) {
		return sp(context).getString(key, def);
	}

	public static void saveString(Context context, String key, String value) {
		sp(context).edit().putString(key, value).apply();
	}

	public static boolean getBoolean(Context context, String key, boolean def) {
		return sp(context).getBoolean(key, def);
	}

	public static void saveboolean(Context context, String key, boolean value) {
		sp(context).edit().putBoolean(key, value).apply();
	}

	public static int getInteger(Context context, String key, int def) {
		return sp(context).getInt(key, def);
	}

	public static void saveInteger(Context context, String key, int value) {
		sp(context).edit().putInt(key, value).apply();
	}

	/** Removes the given keys (used by the local logout). */
	static void remove(Context context, String... keys) {
		// One editor collects all the removals, so a single apply writes them together; an empty
		// key list applies an empty edit.
		SharedPreferences.Editor editor = sp(context).edit();
		for (String key : keys) {
			editor.remove(key);
		}
		editor.apply();
	}
}
