package com.zalnovio.app;

import org.json.JSONObject;

public class ParseUtils {

	/**
	 * @return the value under the key as a string, or "" when the json is null or holds no value there
	 */
	public static String getStringValueNotNull(JSONObject json, String key) {
		return getStringValueNotNull(json, key, "");
	}

	/**
	 * @return the value under the key as a string, or defaultValue when the json is null or holds no value there
	 */
	public static String getStringValueNotNull(JSONObject json, String key, String defaultValue) {
		// isNull is true for a missing key and for a JSON null, so {"k":null} gives defaultValue,
		// not "null".
		if (json == null || key == null || json.isNull(key)) {
			return defaultValue;
		}
		// Numbers and booleans come back as text: 5 becomes "5".
		return json.optString(key, defaultValue);
	}
}
