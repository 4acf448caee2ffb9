/*
 * Stand-in for Google Play services' Tracker (com.google.android.gms:play-services-analytics): adds the
 * tracker's own fields to each hit and hands it to GoogleAnalytics.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

	private final GoogleAnalytics mAnalytics;
	private final Map<String, String> mFields = new HashMap<String, String>();

	Tracker(GoogleAnalytics analytics, String trackingId) {
		mAnalytics = analytics;
		mFields.put("&tid", trackingId);
	}

	public void set(String key, String value) {
		mFields.put(key, value);
	}

	public void setAppVersion(String version) {
		set("&av", version);
	}

	public void setAppId(String appId) {
		set("&aid", appId);
	}

	public void setScreenName(String screenName) {
		set("&cd", screenName);
	}

	public void enableExceptionReporting(boolean enable) {
		set("exceptionReporting", String.valueOf(enable));
	}

	public void enableAdvertisingIdCollection(boolean enable) {
		set("&ate", enable ? "1" : "0");
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(mFields);
		hit.putAll(params);
		mAnalytics.hit(hit);
	}
}
