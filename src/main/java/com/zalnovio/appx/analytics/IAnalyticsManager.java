package com.zalnovio.appx.analytics;

/**
 * Third-party analytics: events and screens go to each integration the analytics settings turn on.
 */
public interface IAnalyticsManager {

	/**
	 * The event and screen go only to the integrations the settings turn on.
	 */
	void track(String event, Properties properties);

	void screen(String screenName);
}
