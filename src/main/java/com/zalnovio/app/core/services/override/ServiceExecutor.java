/*
 * Holds the request settings shared by every executor and declares the two operations that
 * subclasses provide. executeService reports a JSON result or an error string through a CallBack,
 * and getCacheKey returns the executor's cache key.
 */
package com.zalnovio.app.core.services.override;

import android.content.Context;

import com.zalnovio.app.core.services.CallBack;

import java.util.Map;

import org.json.JSONObject;

public abstract class ServiceExecutor {

	protected Context mContext;
	protected String mServiceName;
	protected JSONObject mGetParams;
	protected Map<String, Object> mPostParams;
	protected String mOverrideUrl;
	protected Map<String, String> mHeaders;
	protected int mTimeout;

	public ServiceExecutor(Context context,
			String serviceName, 
			JSONObject getParams,
			Map<String, Object> postParams,
			String overrideUrl,
			Map<String, String> headers,
			Integer timeout) {
		mContext = context;
		mServiceName = serviceName;
		mGetParams = getParams;
		mPostParams = postParams;
		mOverrideUrl = overrideUrl;
		mHeaders = headers;
		// The Integer timeout is unboxed here, so a null timeout throws NullPointerException at
		// construction.
		mTimeout = timeout;
	}
	
	public abstract void executeService(final CallBack<JSONObject> resultCb, boolean ignoreEmptyResponse);
	public abstract String getCacheKey();

}
