package com.zalnovio.app.core.services;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills the {name} placeholders of a URL template from the given params, then from the default params
 * (app id, version, device id, global app id). A placeholder with no value is left empty.
 */
public class UrlGenerator {

	/**
	 * Only names of letters, digits and underscores are filled. Any other braces are left as they
	 * are.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z0-9_]+)\\}");
	private static UrlGenerator mInstance;

	private final JSONObject mDefaultParams = new JSONObject();

	public static synchronized UrlGenerator getInstance() {
		if (mInstance == null) {
			mInstance = new UrlGenerator();
		}
		return mInstance;
	}

	public synchronized void addDefaultParams(JSONObject params) {
		Iterator<String> keys = params.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			try {
				// A later call overwrites a default of the same name.
				mDefaultParams.put(key, params.opt(key));
			} catch (JSONException e) {
				// not expected for a key read off a JSONObject
			}
		}
	}

	public synchronized String generateUrl(String url, JSONObject params) {
		if (url == null) {
			return null;
		}
		Matcher matcher = PLACEHOLDER.matcher(url);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String name = matcher.group(1);
			// A key present in params wins even when its value is JSON null. The placeholder is
			// then left empty and no default is used.
			Object value = params != null && params.has(name) ? params.opt(name) : mDefaultParams.opt(name);
			String replacement = value == null || value == JSONObject.NULL ? "" : encode(value.toString());
			// quoteReplacement makes appendReplacement take the value literally, with no $ or \
			// group syntax.
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	private static String encode(String value) {
		try {
			// URLEncoder turns spaces into '+' for forms. Here they become %20, so "a b&c" gives
			// "a%20b%26c". A literal '+' is already %2B, so the replace leaves it alone.
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch isn't reached.
			return value;
		}
	}
}
