package cn.com.alterex.funner.util;

import android.widget.EditText;

import java.util.regex.Pattern;

/**
 * Input checks.
 */
public class CheckUtil {
	/**
	 * matches() needs the whole text to fit, so a +86 prefix, spaces or dashes fail.
	 */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	/** True for null or "". */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** True for a mainland mobile number: 11 digits starting with 13 to 19. */
	public static boolean ValidPhone(String mobile) {
		return mobile != null && MOBILE.matcher(mobile).matches();
	}

	/** True when the field holds nothing but blanks; shows nothing. */
	public static boolean checkNull(EditText e) {
		// trim() drops only characters up to U+0020, so a full-width space counts as content.
		return e.getText().toString().trim().length() == 0;
	}
}
