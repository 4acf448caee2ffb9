/*
 * Wraps an insertion-ordered map whose getters convert loosely: numbers and numeric strings to
 * doubles, any value to its string, Booleans and strings to booleans. toJsonObject copies entries
 * in the same order.
 */
package com.zalnovio.appx.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Named values sent with an analytics event.
 */
public class ValueMap {

	private final Map<String, Object> mValues;

	public ValueMap() {
		mValues = new LinkedHashMap<String, Object>();
	}

	public ValueMap(Map<String, Object> values) {
		// Copies the entries, so later changes to the given map are not seen here.
		mValues = new LinkedHashMap<String, Object>(values);
	}

	public ValueMap putValue(String key, Object value) {
		mValues.put(key, value);
		// Returns this so puts can be chained.
		return this;
	}

	public double getDouble(String key, double defaultValue) {
		Object value = mValues.get(key);
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value instanceof String) {
			try {
				// "12.5" gives 12.5; "abc" gives the default.
				return Double.parseDouble((String) value);
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	public String getString(String key) {
		Object value = mValues.get(key);
		return value == null ? null : String.valueOf(value);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		Object value = mValues.get(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof String) {
			// Any string other than "true" in any case gives false, not the default: "yes" yields
			// false.
			return Boolean.parseBoolean((String) value);
		}
		return defaultValue;
	}

	public JSONObject toJsonObject() {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, Object> entry : mValues.entrySet()) {
			try {
				// A null value becomes JSONObject.NULL so its key stays in the JSON.
				json.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
			} catch (JSONException e) {
				// a value JSON can't hold (NaN) is left out
			}
		}
		return json;
	}
}
