package com.zalnovio.appx.analytics;

/**
 * One third-party analytics service.
 */
public interface IAnalyticsIntegration {

	/**
	 * Sends one named event with its properties to this service; screen reports a shown screen by
	 * name.
	 */
	void track(String event, Properties properties);

	void screen(String screenName);
}
