/*
 * Runs a backend service by key through a ServiceExecutor and applies the ExecType's cache rules
 * around it. executeService builds the executor, which is the override class that
 * setOverrideServices names for the key, else DefaultServiceExecutor, and asks it for a cache key.
 * A null cache key turns caching off for that call. The cache manager comes from Injector. Results
 * reach the caller through deliver, which keeps only the envelope's result as data and adds where
 * it came from.
 */
package com.zalnovio.app.core.services;

import android.content.Context;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.network.cache.ICacheManager;
import com.zalnovio.app.core.services.override.DefaultServiceExecutor;
import com.zalnovio.app.core.services.override.ServiceExecutor;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicesImpl implements IServices {

	private static final String TAG = "ServicesImpl";
	/**
	 * Timeout used by the overloads that take none.
	 */
	private static final int DEFAULT_TIMEOUT = 30000;
	private static final String OVERRIDE_PACKAGE = "com.zalnovio.app.core.services.override.";
	private static final String KEY_SERVICE_NAME = "serviceName";
	private static final String KEY_EXECUTOR = "executor";
	private static final String KEY_RESULT = "result";
	private static final String KEY_MAX_AGE = "maxAge";
	private static final String KEY_DATA = "data";
	private static final String KEY_DATA_SOURCE = "dataSource";

	private final Context mContext;
	private final Map<String, String> mOverrideExecutors = new HashMap<String, String>();

	private ServicesImpl(Context context) {
		mContext = context;
	}

	@Override
	public void setOverrideServices(JSONArray overrideServices) {
		synchronized (mOverrideExecutors) {
			// Each call replaces the whole set, so a null array leaves none and every service uses
			// the default executor.
			mOverrideExecutors.clear();
			for (int i = 0; overrideServices != null && i < overrideServices.length(); i++) {
				JSONObject service = overrideServices.optJSONObject(i);
				if (service != null) {
					String executor = ParseUtils.getStringValueNotNull(service, KEY_EXECUTOR);
					// A bare name is looked up in the override package: executor "MyExecutor"
					// becomes com.zalnovio.app.core.services.override.MyExecutor, while a name
					// containing a dot is used as given. When a serviceName repeats, the last
					// entry wins.
					mOverrideExecutors.put(ParseUtils.getStringValueNotNull(service, KEY_SERVICE_NAME),
							executor.contains(".") ? executor : OVERRIDE_PACKAGE + executor);
				}
			}
		}
	}

	@Override
	public void executeService(String key, JSONObject urlParams, CallBack<JSONObject> callBack, Map<String, Object> postParams,
			ExecType type, String overrideUrl) {
		executeService(key, urlParams, callBack, postParams, type, overrideUrl, null, DEFAULT_TIMEOUT, false);
	}

	@Override
	public void executeService(String key, JSONObject urlParams, CallBack<JSONObject> callBack, Map<String, Object> postParams,
			ExecType type, String overrideUrl, Map<String, String> headers) {
		executeService(key, urlParams, callBack, postParams, type, overrideUrl, headers, DEFAULT_TIMEOUT, false);
	}

	@Override
	public void executeService(String key, JSONObject urlParams, CallBack<JSONObject> callBack, Map<String, Object> postParams,
			ExecType type, String overrideUrl, int timeout) {
		executeService(key, urlParams, callBack, postParams, type, overrideUrl, null, timeout, false);
	}

	@Override
	public void executeService(String key, JSONObject urlParams, CallBack<JSONObject> callBack, Map<String, Object> postParams,
			ExecType type, String overrideUrl, Map<String, String> headers, int timeout) {
		executeService(key, urlParams, callBack, postParams, type, overrideUrl, headers, timeout, false);
	}

	@Override
	public void executeService(String key, JSONObject urlParams, CallBack<JSONObject> callBack,
			Map<String, Object> postParams, final ExecType type, String overrideUrl, Map<String, String> headers,
			int timeout, boolean ignoreEmptyResponse) {
		ServiceExecutor executor = createExecutor(key, urlParams, postParams, overrideUrl, headers, timeout);
		final String cacheKey = executor.getCacheKey();
		final ICacheManager cache = Injector.getInstance().inject(ICacheManager.class);

		// Only HIT_AND_RUN_SILENT reads the cache first, and only an unexpired entry counts as a
		// hit.
		JSONObject fresh = type == ExecType.HIT_AND_RUN_SILENT && cacheKey != null ? cache.get(cacheKey, false) : null;
		if (fresh != null) {
			deliver(callBack, fresh, DATA_SOURCE_CACHE);
		}

		// after a cache hit the network only refreshes the cache
		final CallBack<JSONObject> resultCallBack = fresh == null ? callBack : null;
		// The executor runs in every mode, even after a cache hit.
		executor.executeService(new CallBack<JSONObject>() {
			@Override
			public void success(JSONObject envelope) {
				if (type != ExecType.HIT_NO_CACHE && cacheKey != null) {
					// The envelope's maxAge, or 0 when absent, sets how long the entry stays
					// fresh. With 0 it is stale at once, but HIT_ON_NETWORK_FAIL can still use it
					// because that mode reads expired entries.
					cache.put(cacheKey, envelope, envelope.optInt(KEY_MAX_AGE, 0));
				}
				if (resultCallBack != null) {
					deliver(resultCallBack, envelope, DATA_SOURCE_NETWORK);
				}
			}

			@Override
			public void fail(String errorMsg) {
				Utils.Log.w(TAG, "Service failed: " + errorMsg);
				if (resultCallBack != null) {
					// HIT_ON_NETWORK_FAIL falls back to any cached entry, however old; every other
					// mode passes the error on.
					JSONObject cached = type == ExecType.HIT_ON_NETWORK_FAIL && cacheKey != null ? cache.get(cacheKey, true) : null;
					if (cached != null) {
						deliver(resultCallBack, cached, DATA_SOURCE_CACHE);
					} else {
						resultCallBack.fail(errorMsg);
					}
				}
			}
		}, ignoreEmptyResponse);
	}

	private void deliver(CallBack<JSONObject> callBack, JSONObject envelope, int dataSource) {
		JSONObject result = new JSONObject();
		try {
			// Only the envelope's result reaches the caller as data. When result is missing, opt
			// gives null, and JSONObject.put with null removes the key, so data is then absent.
			result.put(KEY_DATA, envelope.opt(KEY_RESULT));
			result.put(KEY_DATA_SOURCE, dataSource);
		} catch (JSONException e) {
			// not expected: the keys are not null
		}
		callBack.success(result);
	}

	private ServiceExecutor createExecutor(String key, JSONObject urlParams, Map<String, Object> postParams,
			String overrideUrl, Map<String, String> headers, int timeout) {
		String executorClass;
		synchronized (mOverrideExecutors) {
			executorClass = mOverrideExecutors.get(key);
		}
		if (executorClass != null) {
			try {
				// An override class needs a public constructor with exactly these parameter types,
				// Integer rather than int for the timeout; newInstance boxes the int timeout.
				Constructor<?> constructor = Class.forName(executorClass).getConstructor(Context.class, String.class,
						JSONObject.class, Map.class, String.class, Map.class, Integer.class);
				return (ServiceExecutor) constructor.newInstance(mContext, key, urlParams, postParams, overrideUrl,
						headers, timeout);
			} catch (Exception e) {
				Utils.Log.e(TAG, "Unable to create the executor " + executorClass + " for " + key, e);
			}
		}
		// Reached when no override is named for the key or building it failed, so a bad override
		// name never stops the call.
		return new DefaultServiceExecutor(mContext, key, urlParams, postParams, overrideUrl, headers, timeout);
	}
}
