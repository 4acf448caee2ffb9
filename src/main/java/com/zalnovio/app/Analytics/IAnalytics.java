package com.zalnovio.app.Analytics;

import org.json.JSONObject;

/**
 * Takes the app's analytics records and hands them to each analytics provider.
 */
public interface IAnalytics {

	/**
	 * Each provider may keep or turn down the record, as processRecord reports.
	 */
	void addGlobalAnalyticsRecord(AnalyticsBuilderObject analyticsBuilderObject);

	/**
	 * @param data the AMS settings
	 */
	void setData(JSONObject data);
}
