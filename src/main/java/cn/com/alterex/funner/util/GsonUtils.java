package cn.com.alterex.funner.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * JSON to and from beans with Gson.
 */
public class GsonUtils {
	/**
	 * Gson is thread-safe, so one shared instance serves every caller.
	 */
	private static final Gson GSON = new Gson();

	/** The bean, or null when the text is not JSON of that shape. */
	public static <T> T json2bean(String json, Class<T> clazz) {
		try {
			// Null or empty text also returns null.
			return GSON.fromJson(json, clazz);
		} catch (JsonParseException e) {
			return null;
		}
	}

	public static String bean2json(Object bean) {
		return GSON.toJson(bean);
	}
}
