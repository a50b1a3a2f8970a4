package cn.com.alterex.funner.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and duration texts.
 */
public class TimeUtils {

	/** "yyyy-MM-dd" shown as "yyyy年MM月dd日"; "" when the text is not such a date. */
	public static String getBirthday(String date) {
		Date d = Tools.parse(date, "yyyy-MM-dd");
		return d == null ? "" : new SimpleDateFormat("yyyy年MM月dd日", Locale.US).format(d);
	}

	/** True when the "yyyy-MM-dd" date is later than today. */
	public static boolean isOverToday(String date) {
		Date d = Tools.parse(date, "yyyy-MM-dd");
		// The date parses to its own midnight, so today returns false.
		return d != null && d.getTime() > System.currentTimeMillis();
	}

	/** A duration in seconds as "N小时M分钟" or "M分钟" (minutes rounded up). */
	public static String getTime(long seconds) {
		// Rounds up: 61 s gives 2 minutes, and 0 s gives 0 minutes.
		long minutes = (seconds + 59) / 60;
		if (minutes < 60) {
			return minutes + "分钟";
		}
		// Whole hours drop the minutes: 7200 s gives "2小时", while 3660 s gives "1小时1分钟".
		return minutes / 60 + "小时" + (minutes % 60 > 0 ? minutes % 60 + "分钟" : "");
	}

	/** "yyyy-MM-dd HH:mm:ss" shown as "MM-dd HH:mm"; other text as is. */
	public static String getFormatTime(String time) {
		Date d = Tools.parse(time, "yyyy-MM-dd HH:mm:ss");
		// Null text gives "", so the caller never shows "null".
		return d == null ? (time == null ? "" : time) : new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(d);
	}
}
