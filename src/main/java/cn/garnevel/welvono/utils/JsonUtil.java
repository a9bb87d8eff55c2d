package cn.garnevel.welvono.utils;

import java.lang.reflect.Type;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class JsonUtil {

	/**
	 * the JSON read as the given type, or null when it is empty or not JSON of that type
	 */
	public static <T> T fromJson(String json, Type type) {
		try {
			// Gson returns null for null or empty input; malformed text such as an HTML error page
			// throws JsonSyntaxException, a JsonParseException, and also ends as null
			return new Gson().fromJson(json, type);
		} catch (JsonParseException e) {
			return null;
		}
	}
}
