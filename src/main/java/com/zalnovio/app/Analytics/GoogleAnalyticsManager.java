/*
 * Sends analytics records as events to one Google Analytics tracker. setData builds the tracker
 * from the settings' tracking id, processRecord sends each record that has an action, and dispatch
 * flushes the hits the library holds locally.
 */
package com.zalnovio.app.Analytics;

import android.content.Context;

import com.zalnovio.app.ParseUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONObject;

/**
 * Sends the page views and clicks of the analytics records to the Google Analytics property that the AMS
 * settings name (googleAnalyticsTrackingId).
 */
public class GoogleAnalyticsManager implements IAnalyticsProvider {

	private static final String KEY_TRACKING_ID = "googleAnalyticsTrackingId";
	private final Context mContext;
	private Tracker mTracker;

	private GoogleAnalyticsManager(Context context) {
		mContext = context;
	}

	@Override
	public void setData(JSONObject settings) {
		String trackingId = ParseUtils.getStringValueNotNull(settings, KEY_TRACKING_ID, null);
		// With no tracking id the tracker is cleared, so processRecord turns records down until
		// settings with an id arrive.
		mTracker = trackingId == null ? null : GoogleAnalytics.getInstance(mContext).newTracker(trackingId);
	}

	@Override
	public boolean processRecord(AnalyticsBuilderObject record) {
		if (mTracker == null || record.getAction() == null) {
			return false;
		}
		// String.valueOf turns a null category into the text "null" instead of failing.
		HitBuilders.EventBuilder event = new HitBuilders.EventBuilder()
				.setCategory(String.valueOf(record.getCategory()))
				.setAction(String.valueOf(record.getAction()));
		// The label is optional, so the event goes out without one when the record has none.
		if (record.getPageLabel() != null) {
			event.setLabel(record.getPageLabel());
		}
		mTracker.send(event.build());
		return true;
	}

	@Override
	public void dispatch() {
		GoogleAnalytics.getInstance(mContext).dispatchLocalHits();
	}
}
