package com.zalnovio.app.Analytics;

import org.json.JSONObject;

/**
 * One destination of the analytics records.
 */
public interface IAnalyticsProvider {

	/**
	 * @return true if this provider keeps the record
	 */
	boolean processRecord(AnalyticsBuilderObject analyticsBuilderObject);

	/**
	 * Gets the AMS settings; each provider reads the keys it needs.
	 */
	void setData(JSONObject data);

	/**
	 * Sends what the provider keeps now.
	 */
	void dispatch();
}
