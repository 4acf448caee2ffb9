package com.zalnovio.app.core.network.cache;

import org.json.JSONObject;

/**
 * Keeps service results for their max age.
 */
public interface ICacheManager {

	/**
	 * @param includeExpired also return a result older than its max age
	 * @return the cached result or null
	 */
	JSONObject get(String key, boolean includeExpired);

	/**
	 * The max age counts from the put. 0 makes the result expired at once.
	 */
	void put(String key, JSONObject value, int maxAgeSeconds);
}
