package cn.com.alterex.funner.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small view, text and time helpers.
 */
public class Tools {

	/** Sizes a list to the sum of its rows, so it shows in full inside a ScrollView. */
	public static void setListViewHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int width = listView.getWidth();
		int widthSpec = View.MeasureSpec.makeMeasureSpec(width,
				width > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED);
		int count = adapter.getCount();
		int total = 0;
		for (int i = 0; i < count; i++) {
			// A fresh view for each row (null convertView) leaves the list's own views
			// undisturbed.
			View item = adapter.getView(i, null, listView);
			item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			total += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Dividers sit only between rows: 3 rows of 100 px with 2 px dividers give 304.
		params.height = total + (count > 0 ? listView.getDividerHeight() * (count - 1) : 0);
		listView.setLayoutParams(params);
	}

	public static int dip2px(Context context, float dp) {
		// The +0.5 rounds to the nearest pixel: 3 dp at density 1.5 is 4.5 + 0.5, which gives 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** Lower-case hex SHA-1 of the UTF-8 text. */
	public static String SHA1(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// & 0xff keeps negative bytes from printing as ffffff..; each byte gives two
				// digits, 40 in all.
				sb.append(String.format(Locale.US, "%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			// SHA-1 and UTF-8 are always present.
			throw new IllegalStateException(e);
		}
	}

	/** Text length where an ASCII character counts half, rounded. */
	public static long calculateLength(String text) {
		double len = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Character 0 and non-ASCII characters count 1. "a中" is 1.5, which rounds to 2.
			len += (c > 0 && c < 128) ? 0.5 : 1;
		}
		return Math.round(len);
	}

	/** "yyyy-MM-dd HH:mm:ss" as 刚刚 / N分钟前 / N小时前 / 昨天 / 前天 / N天前, else the date; unparsable text as is. */
	public static String friendly_time(String createtime) {
		Date date = parse(createtime, "yyyy-MM-dd HH:mm:ss");
		if (date == null) {
			return createtime;
		}
		// A future time gives negative minutes and returns 刚刚.
		long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
		if (minutes < 1) {
			return "刚刚";
		} else if (minutes < 60) {
			return minutes + "分钟前";
		} else if (minutes < 24 * 60) {
			return minutes / 60 + "小时前";
		}
		// Counts whole 24-hour spans, not calendar days: 30 hours ago is 昨天 even across two
		// midnights.
		long days = minutes / (24 * 60);
		if (days == 1) {
			return "昨天";
		} else if (days == 2) {
			return "前天";
		} else if (days <= 10) {
			return days + "天前";
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
	}

	/** The date at the start of the text ("yyyy-MM-dd", a time may follow), or null. */
	public static Date toDate(String text) {
		return parse(text, "yyyy-MM-dd");
	}

	static Date parse(String text, String pattern) {
		// Null or empty text returns null without parsing.
		if (CheckUtil.isEmpty(text)) {
			return null;
		}
		try {
			// parse() reads a leading match and ignores any trailing text, which is why toDate
			// accepts a time after the date. Lenient by default, so out-of-range fields roll over
			// instead of failing.
			return new SimpleDateFormat(pattern, Locale.US).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}
}
