package com.zalnovio.app.core;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A blocking HTTP GET, to run off the main thread.
 */
public class SyncHttpRequest {

	/**
	 * @return the org.apache.http.HttpResponse, or the exception that stopped the request
	 */
	public static Object http(String url) {
		try {
			// A new client is made for each call. Any exception, from a bad URL or from the
			// network, is returned rather than thrown.
			return new DefaultHttpClient().execute(new HttpGet(url));
		} catch (Exception e) {
			return e;
		}
	}
}
