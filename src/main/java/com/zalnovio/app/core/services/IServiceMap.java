package com.zalnovio.app.core.services;

import org.json.JSONObject;

/**
 * The backend's service map: each service key with its URL template, HTTP method and reload interval.
 */
public interface IServiceMap {

	interface IServiceMapEntry {
		String getUrl();

		/**
		 * GET when the map names no method.
		 */
		String getMethod();

		/**
		 * 0 when the map leaves out reloadInterval.
		 */
		int getReloadInterval();
	}

	/**
	 * Loads the map; the callback's success comes once the entries are available.
	 */
	void getServiceMap(String url, CallBack<JSONObject> callBack);

	/**
	 * @return the entry, or null for a key the map doesn't hold
	 */
	IServiceMapEntry getServiceEntry(String key);
}
