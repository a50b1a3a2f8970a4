package cn.com.alterex.funner.util;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Where the app keeps its image files.
 */
public class EnvironmentShare {

	/** The "images" folder in the external cache (the internal cache when there is no external storage). */
	public static File getImageCacheDir(Context context) {
		// Null when external storage is not mounted; the internal cache is used instead.
		File base = context.getExternalCacheDir();
		File dir = new File(base != null ? base : context.getCacheDir(), "images");
		// The result is ignored because the folder may already exist.
		dir.mkdirs();
		return dir;
	}

	/** The current time as "yyyyMMddHHmmss", for file names. */
	public static String getStringDate() {
		// Fourteen digits to the second, so two calls within one second give the same text.
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
	}
}
