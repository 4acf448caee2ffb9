/*
 * Caches JSON results in a SharedPreferences file, storing each as the string {value, expires},
 * where expires is an absolute time in milliseconds. get rejects an expired entry unless
 * includeExpired is set. Expired entries stay stored, so they can still be read that way.
 */
package com.zalnovio.app.core.network.cache;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedPreferencesCacheManager implements ICacheManager {

	private static final String PREFERENCES_NAME = "services_cache";
	private static final String KEY_VALUE = "value";
	private static final String KEY_EXPIRES = "expires";

	private final SharedPreferences mPreferences;

	private SharedPreferencesCacheManager(Context context) {
		mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	@Override
	public JSONObject get(String key, boolean includeExpired) {
		String stored = mPreferences.getString(key, null);
		if (stored != null) {
			try {
				JSONObject entry = new JSONObject(stored);
				if (includeExpired || entry.getLong(KEY_EXPIRES) > System.currentTimeMillis()) {
					return entry.getJSONObject(KEY_VALUE);
				}
			} catch (JSONException e) {
				// An entry that cannot be parsed, or that lacks expires, is removed so it is not
				// parsed again.
				mPreferences.edit().remove(key).commit();
			}
		}
		return null;
	}

	@Override
	public void put(String key, JSONObject value, int maxAgeSeconds) {
		JSONObject entry = new JSONObject();
		try {
			entry.put(KEY_VALUE, value);
			// 1000L keeps the product in long: 3,000,000 seconds times an int 1000 would overflow
			// int. A max age of 0 makes the entry expire at once.
			entry.put(KEY_EXPIRES, System.currentTimeMillis() + maxAgeSeconds * 1000L);
			mPreferences.edit().putString(key, entry.toString()).commit();
		} catch (JSONException e) {
			// not expected for a JSONObject value
		}
	}
}
