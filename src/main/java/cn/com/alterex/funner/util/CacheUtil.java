/*
 * Sums and clears the internal and external cache folders recursively. Both helpers accept a null
 * folder, and getExternalCacheDir can return null.
 */
package cn.com.alterex.funner.util;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/**
 * The app's cache folders (internal and external).
 */
public class CacheUtil {

	/** The cache size as "0K", "12.50K", "3.20M" or "1.05G". */
	public static String getCacheSize(Context context) {
		// Converts bytes to kilobytes. For example, 3,355,443 bytes is about 3276.8K, which falls
		// in the megabyte branch as "3.20M".
		double kb = (size(context.getCacheDir()) + size(context.getExternalCacheDir())) / 1024.0;
		// Anything under 1K, including an empty cache, shows "0K".
		if (kb < 1) {
			return "0K";
		} else if (kb < 1024) {
			return String.format(Locale.US, "%.2fK", kb);
		} else if (kb < 1024 * 1024) {
			return String.format(Locale.US, "%.2fM", kb / 1024);
		}
		return String.format(Locale.US, "%.2fG", kb / 1024 / 1024);
	}

	/** Deletes everything inside both cache folders. */
	public static void cleanCache(Context context) {
		clean(context.getCacheDir());
		clean(context.getExternalCacheDir());
	}

	private static long size(File file) {
		if (file == null) {
			return 0;
		}
		if (file.isFile()) {
			return file.length();
		}
		long total = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				total += size(child);
			}
		}
		return total;
	}

	private static void clean(File dir) {
		File[] children = dir == null ? null : dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			// Each child is emptied before it is deleted, because File.delete fails on a non-empty
			// directory; the two cache folders themselves are kept.
			clean(child);
			child.delete();
		}
	}
}
