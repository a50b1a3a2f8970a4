package cn.com.alterex.funner.util;

import java.util.Locale;

/**
 * Number texts.
 */
public class MathUtils {

	/** A distance in meters as "N米" below 1 km, else "N.N公里". */
	public static String getDistance(float meters) {
		if (meters < 1000) {
			// 999.6 rounds to "1000米" rather than switching to kilometers.
			return Math.round(meters) + "米";
		}
		return String.format(Locale.US, "%.1f公里", meters / 1000f);
	}
}
