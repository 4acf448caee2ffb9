package com.zalnovio.app.core.services;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs a backend service by its service-map key. The callback receives {data: the service's result,
 * dataSource: DATA_SOURCE_NETWORK or DATA_SOURCE_CACHE}.
 */
public interface IServices {

	/**
	 * The values of dataSource in the result passed to the callback.
	 */
	int DATA_SOURCE_NETWORK = 0;
	int DATA_SOURCE_CACHE = 1;

	/**
	 * With HIT_AND_RUN_SILENT the callback gets at most one result, either the cached one or the
	 * network's.
	 */
	enum ExecType {
		/** always from the network; the result is cached */
		FORCE_NETWORK,
		/** a fresh cached result if there is one (refreshed silently from the network), else the network */
		HIT_AND_RUN_SILENT,
		/** the network; the cached result, even an old one, when the network fails */
		HIT_ON_NETWORK_FAIL,
		/** the network, and nothing is cached */
		HIT_NO_CACHE
	}

	/**
	 * The shorter overloads leave out headers, timeout and ignoreEmptyResponse. ServicesImpl fills
	 * these with null, 30000 ms and false.
	 */
	void executeService(String key, JSONObject urlParams, CallBack<JSONObject> callBack, Map<String, Object> postParams,
			ExecType type, String overrideUrl);

	void executeService(String key, JSONObject urlParams, CallBack<JSONObject> callBack, Map<String, Object> postParams,
			ExecType type, String overrideUrl, Map<String, String> headers);

	void executeService(String key, JSONObject urlParams, CallBack<JSONObject> callBack, Map<String, Object> postParams,
			ExecType type, String overrideUrl, int timeout);

	void executeService(String key, JSONObject urlParams, CallBack<JSONObject> callBack, Map<String, Object> postParams,
			ExecType type, String overrideUrl, Map<String, String> headers, int timeout);

	/**
	 * With ignoreEmptyResponse, a blank body succeeds as an empty result instead of failing.
	 */
	void executeService(String key, JSONObject urlParams, CallBack<JSONObject> callBack, Map<String, Object> postParams,
			ExecType type, String overrideUrl, Map<String, String> headers, int timeout, boolean ignoreEmptyResponse);

	/**
	 * @param overrideServices the AMS settings' list of {serviceName, executor}: the executor class
	 *                         (in core.services.override unless fully named) that runs that service
	 */
	void setOverrideServices(JSONArray overrideServices);
}
