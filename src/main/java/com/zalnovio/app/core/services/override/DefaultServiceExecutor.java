/*
 * Runs a named backend service as one HTTP request and normalizes the JSON reply before handing it
 * to the caller. The HTTP method and URL template come from the service-map entry, which is
 * injected when the object is built. getCacheKey resolves the request URL and stores it, using
 * either the override URL or one generated from the map entry and the GET parameters. Each request
 * method sends to that stored URL, so getCacheKey must run before executeService. Replies pass
 * through processNetworkResult, which wraps bare payloads in a success/result envelope and adds a
 * maxAge when the reply has none.
 */
package com.zalnovio.app.core.services.override;

import android.content.Context;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.AjaxCallback;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.UrlGenerator;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultServiceExecutor extends ServiceExecutor {

	/**
	 * Method names are compared case-insensitively against the map entry, so an entry method of
	 * "get" or "Get" still selects the GET path.
	 */
	public static final String HTTP_GET = "GET";
	private static final String HTTP_POST = "POST";
	private static final String HTTP_PUT = "PUT";
	private static final String HTTP_DELETE = "DELETE";
	/**
	 * Passed to ParseUtils as the fallback when the error message of a failed reply is read from
	 * its result key.
	 */
	public static final String VALUE_FAILED = "failed";
	public static final String KEY_RESULT = "result";
	public static final String KEY_SUCCESS = "success";
	
	/**
	 * Set only by getCacheKey and null until that method has run; every perform method sends its
	 * request to this value.
	 */
	private String mGeneratedUrl;
	/**
	 * Looked up once in the constructor and null when the service name has no entry. In that case
	 * executeService fails at once, and getCacheKey returns null unless an override URL was given.
	 */
	private IServiceMap.IServiceMapEntry mServiceMapEntry;
	
	public DefaultServiceExecutor(Context context,
			String serviceName, 
			JSONObject getParams,
			Map<String, Object> postParams,
			String overrideUrl,
			Map<String, String> headers,
			Integer timeout) {
		super(context,
				serviceName,
				getParams, 
				postParams,
				overrideUrl,
				headers,
				timeout);
		mServiceMapEntry = Injector.getInstance().inject(IServiceMap.class).getServiceEntry(mServiceName);
	}

	@Override
	public void executeService(final CallBack<JSONObject> resultCb, boolean ignoreEmptyResponse) {
		// Both failure paths report through resultCb synchronously, without any network call.
		if (mServiceMapEntry == null) {
			resultCb.fail("Service name is not in the service map!");
		} else {
			String httpMethod = mServiceMapEntry.getMethod();
			if (HTTP_GET.equalsIgnoreCase(httpMethod)) {
				// GET uses a different ajax overload that sends no body parameters and takes no
				// ignoreEmptyResponse flag, so that flag has no effect for GET entries.
				performGetRequest(resultCb);
			} else if (HTTP_POST.equalsIgnoreCase(httpMethod)) {
				performPostRequest(resultCb, ignoreEmptyResponse);
			} else if (HTTP_PUT.equalsIgnoreCase(httpMethod)) {
				performPutRequest(resultCb, ignoreEmptyResponse);
			} else if (HTTP_DELETE.equalsIgnoreCase(httpMethod)) {
				 performDeleteRequest(resultCb, ignoreEmptyResponse);
			} else {
				resultCb.fail("Method type unavailable!");
			}
		}
	}

	private void performDeleteRequest(final CallBack<JSONObject> resultCb,
			boolean ignoreEmptyResponse) {
		AjaxCallback ajaxCallback = new AjaxCallback(mContext);

		// This adapter routes a successful reply through processNetworkResult and passes failure
		// messages through unchanged; the PUT and POST paths build the same adapter.
		CallBack<JSONObject> callBack = new CallBack<JSONObject>() {

			@Override
			public void success(JSONObject result) {
				processNetworkResult(resultCb, result);
			}

			@Override
			public void fail(String errorMsg) {
				resultCb.fail(errorMsg);
			}
		};

		// DELETE sends mPostParams as its parameters, the same map the PUT and POST paths send.
		ajaxCallback.ajax(mGeneratedUrl,
				mPostParams,
				callBack, 
				mHeaders,
				mTimeout,
				AjaxCallback.Method.DELETE,
				ignoreEmptyResponse);
		
	}

	private void performPutRequest(final CallBack<JSONObject> resultCb,
			boolean ignoreEmptyResponse) {
		AjaxCallback ajaxCallback = new AjaxCallback(mContext);

		CallBack<JSONObject> callBack = new CallBack<JSONObject>() {

			@Override
			public void success(JSONObject result) {
				processNetworkResult(resultCb, result);
			}

			@Override
			public void fail(String errorMsg) {
				resultCb.fail(errorMsg);
			}
		};

		ajaxCallback.ajax(mGeneratedUrl,
				mPostParams,
				callBack, 
				mHeaders,
				mTimeout,
				AjaxCallback.Method.PUT,
				ignoreEmptyResponse);

	}
	
	private void performPostRequest(final CallBack<JSONObject> resultCb,
			boolean ignoreEmptyResponse) {
		CallBack<JSONObject> callBack = new CallBack<JSONObject>() {

			@Override
			public void success(JSONObject result) {
				processNetworkResult(resultCb, result);
			}

			@Override
			public void fail(String errorMsg) {
				resultCb.fail(errorMsg);
			}
		};
		
		AjaxCallback ajaxCallback = new AjaxCallback(mContext);
		ajaxCallback.ajax(mGeneratedUrl,
				mPostParams,
				callBack, 
				mHeaders,
				mTimeout,
				AjaxCallback.Method.POST,
				ignoreEmptyResponse);
	}

	private void performGetRequest(final CallBack<JSONObject> resultCb) {
		AjaxCallback ajaxCallback = new AjaxCallback(mContext);
		ajaxCallback.ajax(mGeneratedUrl,
				new CallBack<JSONObject>() {

					@Override
					public void success(JSONObject result) {
						processNetworkResult(resultCb, result);
					}

					@Override
					public void fail(String errorMsg) {
						resultCb.fail(errorMsg);
					}
				},
				mHeaders,
				mTimeout);
	}
	
	// Wraps responses lacking the success/result envelope and fills in maxAge from the service map
	private void processNetworkResult(final CallBack<JSONObject> resultCb, JSONObject result) {
		// A reply is wrapped when it lacks either the success key or the result key and does not
		// explicitly say success is false. Example: {"items":[1]} becomes
		// {"success":true,"result":{"items":[1]}}, while {"success":false} is left as it is and
		// reaches the fail branch below.
		if (result != null && (!result.has(KEY_SUCCESS) || !result.has(KEY_RESULT)) && result.optBoolean(KEY_SUCCESS, true)) {
			try {
				JSONObject temp = new JSONObject();
				temp.put(KEY_SUCCESS, true);
				temp.putOpt(KEY_RESULT, result);
				result = temp;
			} catch (JSONException e) {}
		}
		// A maxAge already in the reply is kept unless its value is -1; otherwise the entry's
		// reload interval is stored. For example, {"success":true,"result":{}} gains a maxAge
		// equal to getReloadInterval().
		if (result.optBoolean(KEY_SUCCESS, false)) {
			int maxAge = result.optInt("maxAge", -1);
			if (-1 == maxAge) {
				try {
					result.putOpt("maxAge", mServiceMapEntry.getReloadInterval());
				} catch (JSONException e) {}
			}
			resultCb.success(result);
		} else {
			// Example: {"success":false,"result":"quota"} fails with the message "quota".
			resultCb.fail(ParseUtils.getStringValueNotNull(result, KEY_RESULT, VALUE_FAILED));
		}
	}

	@Override
	public String getCacheKey() {
		// An override URL wins over the map entry and is used verbatim, without adding mGetParams.
		if (mOverrideUrl == null) { 
			mGeneratedUrl = mServiceMapEntry == null ? null : UrlGenerator.getInstance().generateUrl(mServiceMapEntry.getUrl(), mGetParams);
		}
		else {
			mGeneratedUrl = mOverrideUrl;
		}
		// The same string serves as the cache key and as the URL the perform methods later
		// request.
		return mGeneratedUrl;
	}
}
