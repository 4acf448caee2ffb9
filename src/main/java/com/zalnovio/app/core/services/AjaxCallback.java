/*
 * Wraps android-query requests so that every outcome reaches a CallBack as either a parsed
 * JSONObject or an error message. Both ajax overloads map their method to an android-query
 * constant and go through request. request asks for the body as a String and parses it itself, so
 * that bad status, an empty body and a parse failure each give a distinct result.
 */
package com.zalnovio.app.core.services;

import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON over HTTP through android-query. The callback comes on the main thread with the parsed body.
 */
public class AjaxCallback {

	public enum Method {
		POST, PUT, DELETE
	}

	private final Context mContext;

	public AjaxCallback(Context context) {
		mContext = context;
	}

	public void ajax(String url, CallBack<JSONObject> callBack, Map<String, String> headers, int timeout) {
		request(url, com.androidquery.util.Constants.METHOD_GET, null, callBack, headers, timeout, false);
	}

	public void ajax(String url, Map<String, Object> params, CallBack<JSONObject> callBack, Map<String, String> headers,
			int timeout, Method method, boolean ignoreEmptyResponse) {
		int aqMethod;
		switch (method) {
		case PUT:
			aqMethod = com.androidquery.util.Constants.METHOD_PUT;
			break;
		case DELETE:
			aqMethod = com.androidquery.util.Constants.METHOD_DELETE;
			break;
		// Any method other than PUT or DELETE, POST included, is sent as a POST.
		default:
			aqMethod = com.androidquery.util.Constants.METHOD_POST;
			break;
		}
		request(url, aqMethod, params, callBack, headers, timeout, ignoreEmptyResponse);
	}

	private void request(String url, int method, Map<String, Object> params, final CallBack<JSONObject> callBack,
			Map<String, String> headers, int timeout, final boolean ignoreEmptyResponse) {
		com.androidquery.callback.AjaxCallback<String> cb = new com.androidquery.callback.AjaxCallback<String>() {
			@Override
			public void callback(String url, String body, AjaxStatus status) {
				int code = status.getCode();
				// Any code outside 2xx is a failure, reported with the library's error text when
				// it has one, else with its status message.
				if (code < 200 || code >= 300) {
					callBack.fail("HTTP " + code + ": " + (status.getError() != null ? status.getError() : status.getMessage()));
				} else if (body == null || body.trim().length() == 0) {
					// Callers whose service answers with no body can ask for an empty JSONObject
					// instead of a failure.
					if (ignoreEmptyResponse) {
						callBack.success(new JSONObject());
					} else {
						callBack.fail("Empty response");
					}
				} else {
					JSONObject json;
					try {
						json = new JSONObject(body);
					} catch (JSONException e) {
						callBack.fail("Invalid JSON response: " + e.getMessage());
						// The early return makes sure a bad body is reported once and success is
						// never called for it.
						return;
					}
					callBack.success(json);
				}
			}
		};
		cb.url(url).type(String.class).method(method);
		if (method != com.androidquery.util.Constants.METHOD_GET) {
			// android-query sends a GET only when there are no params
			cb.params(params != null ? params : new HashMap<String, Object>());
		}
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				cb.header(header.getKey(), header.getValue());
			}
		}
		// A timeout of 0 or less, such as the -1 passed by ServiceMapImpl, keeps android-query's
		// default.
		if (timeout > 0) {
			cb.timeout(timeout);
		}
		// Each request makes its own AQuery on the stored context.
		new AQuery(mContext).ajax(cb);
	}
}
