package cn.com.alterex.funner.util;

import android.net.Uri;

/**
 * URL helpers.
 */
public class UrlUtil {

	/** The decoded value of the query parameter, "" when it has no value, null when absent. */
	public static String getQueryParameter(String url, String name) {
		// Only the text after the first '?' counts; a URL without one has no parameters.
		int q = url.indexOf('?');
		if (q < 0) {
			return null;
		}
		String query = url.substring(q + 1);
		int hash = query.indexOf('#');
		if (hash >= 0) {
			query = query.substring(0, hash);
		}
		// When a name repeats, the first one wins; keys are compared undecoded.
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			if (key.equals(name)) {
				return eq < 0 ? "" : Uri.decode(pair.substring(eq + 1));
			}
		}
		return null;
	}
}
