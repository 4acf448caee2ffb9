/*
 * Builds a new JSON tree from a style template. It recurses through nested objects and arrays and
 * swaps each string that starts with "$" for the colour theme's value under the rest of that
 * string. New objects and arrays are created, so the template is left unchanged.
 */
package com.zalnovio.app.data.initialization;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Puts the app's colours into a style template: a template value "$name" becomes the colour theme's "name".
 */
public class ColorsEngine {

	private static final String REFERENCE_PREFIX = "$";

	public static JSONObject replaceTemplateWithColors(JSONObject template, JSONObject colorTheme) throws JSONException {
		JSONObject result = new JSONObject();
		Iterator<String> keys = template.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			result.put(key, replace(template.get(key), colorTheme));
		}
		return result;
	}

	private static Object replace(Object value, JSONObject colorTheme) throws JSONException {
		if (value instanceof JSONObject) {
			return replaceTemplateWithColors((JSONObject) value, colorTheme);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			JSONArray result = new JSONArray();
			for (int i = 0; i < array.length(); i++) {
				result.put(replace(array.get(i), colorTheme));
			}
			return result;
		}
		if (value instanceof String && ((String) value).startsWith(REFERENCE_PREFIX)) {
			String name = ((String) value).substring(REFERENCE_PREFIX.length());
			// A reference the theme lacks is kept as it is: with the theme {"main": "red"},
			// "$main" becomes "red" but "$other" stays "$other".
			if (colorTheme.has(name)) {
				return colorTheme.get(name);
			}
		}
		return value;
	}
}
