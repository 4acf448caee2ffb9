/*
 * Loads the service map as JSON and keeps its entries by service name for getServiceEntry lookups.
 * getServiceMap fetches the URL with a GET through AjaxCallback. On success it fills mEntries
 * before passing the raw result on, so the caller's success callback can look entries up at once.
 * The map has its own lock so that lookups from another thread do not overlap a load that is
 * filling it.
 */
package com.zalnovio.app.core.services;

import android.content.Context;

import com.zalnovio.app.ParseUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceMapImpl implements IServiceMap {

	private static final String KEY_SERVICES = "services";
	private static final String KEY_NAME = "name";
	private static final String KEY_URL = "url";
	private static final String KEY_METHOD = "method";
	private static final String KEY_RELOAD_INTERVAL = "reloadInterval";

	private final Context mContext;
	private final Map<String, IServiceMapEntry> mEntries = new HashMap<String, IServiceMapEntry>();

	private ServiceMapImpl(Context context) {
		mContext = context;
	}

	@Override
	public void getServiceMap(String url, final CallBack<JSONObject> callBack) {
		new AjaxCallback(mContext).ajax(url, new CallBack<JSONObject>() {
			@Override
			public void success(JSONObject result) {
				// A response without a services array fails the load and changes no entry.
				JSONArray services = result == null ? null : result.optJSONArray(KEY_SERVICES);
				if (services == null) {
					callBack.fail("The service map holds no services");
					return;
				}
				// Entries merge into the map. A later entry with the same name replaces the
				// earlier one, and names absent from a new load keep their old entries.
				synchronized (mEntries) {
					for (int i = 0; i < services.length(); i++) {
						JSONObject service = services.optJSONObject(i);
						if (service != null) {
							// A missing method falls back to DEFAULT_METHOD, and a missing
							// reloadInterval becomes 0.
							mEntries.put(ParseUtils.getStringValueNotNull(service, KEY_NAME), new ServiceMapEntry(
									ParseUtils.getStringValueNotNull(service, KEY_URL),
									ParseUtils.getStringValueNotNull(service, KEY_METHOD, DEFAULT_METHOD),
									service.optInt(KEY_RELOAD_INTERVAL, 0)));
						}
					}
				}
				callBack.success(result);
			}

			@Override
			public void fail(String errorMsg) {
				callBack.fail(errorMsg);
			}
		}, null, -1);
	}

	@Override
	public IServiceMapEntry getServiceEntry(String key) {
		synchronized (mEntries) {
			return mEntries.get(key);
		}
	}

	private static final String DEFAULT_METHOD = "GET";

	private static class ServiceMapEntry implements IServiceMapEntry {
		private final String mUrl;
		private final String mMethod;
		private final int mReloadInterval;

		private ServiceMapEntry(String url, String method, int reloadInterval) {
			mUrl = url;
			mMethod = method;
			mReloadInterval = reloadInterval;
		}

		@Override
		public String getUrl() {
			return mUrl;
		}

		@Override
		public String getMethod() {
			return mMethod;
		}

		@Override
		public int getReloadInterval() {
			return mReloadInterval;
		}
	}
}
