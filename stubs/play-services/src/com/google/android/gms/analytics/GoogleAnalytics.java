/*
 * Stand-in for Google Play services' GoogleAnalytics (com.google.android.gms:play-services-analytics),
 * which no registry here serves. Hits are sent by writing them to the device log (tag GAv4), at once or
 * every local dispatch period.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

	static final String LOG_TAG = "GAv4";
	private static GoogleAnalytics mInstance;

	private final List<Map<String, String>> mPendingHits = new ArrayList<Map<String, String>>();
	private int mDispatchPeriodSeconds;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new GoogleAnalytics();
		}
		return mInstance;
	}

	public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
		mDispatchPeriodSeconds = dispatchPeriodInSeconds;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(this, trackingId);
	}

	synchronized void hit(Map<String, String> hit) {
		mPendingHits.add(hit);
		if (mDispatchPeriodSeconds <= 0) {
			dispatchLocalHits();
		} else if (mPendingHits.size() == 1) {
			mHandler.postDelayed(new Runnable() {
				public void run() {
					dispatchLocalHits();
				}
			}, mDispatchPeriodSeconds * 1000L);
		}
	}

	public synchronized void dispatchLocalHits() {
		for (Map<String, String> hit : mPendingHits) {
			Log.i(LOG_TAG, "hit " + hit);
		}
		mPendingHits.clear();
	}
}
