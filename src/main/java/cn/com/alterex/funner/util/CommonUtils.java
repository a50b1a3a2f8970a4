package cn.com.alterex.funner.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.UUID;

/**
 * Device and app facts.
 */
public class CommonUtils {
	private static final String UUID_KEY = "device_uuid";

	/** A device token made once and kept in the preferences, so it stays the same across runs. */
	public static String getUUID(Context context) {
		// An absent key reads as "", which the next line takes as "not made yet".
		String uuid = SPUtil.getString(context, UUID_KEY, "");
		// Made on the first call only; every later call reads the stored value.
		if (uuid.length() == 0) {
			uuid = UUID.randomUUID().toString();
			SPUtil.saveString(context, UUID_KEY, uuid);
		}
		return uuid;
	}

	/** The device's maker and model. */
	public static String getPhoneInfo() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static String getVersionName(Context context) {
		return packageInfo(context).versionName;
	}

	public static int getVersionCode(Context context) {
		return packageInfo(context).versionCode;
	}

	private static PackageInfo packageInfo(Context context) {
		try {
			// Flags 0 fetch only the basic fields, which is enough for versionName and
			// versionCode.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package is always installed.
			throw new IllegalStateException(e);
		}
	}

	public static boolean isNetWorkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when no network is active, so the null check must stay.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Whether the package is installed. */
	public static boolean isAvilible(Context context, String packageName) {
		// Scans every installed package and compares the exact, case-sensitive package name.
		for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
			if (info.packageName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}
}
