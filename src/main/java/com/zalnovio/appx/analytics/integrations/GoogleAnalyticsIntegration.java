/*
 * Sends events and screen views to Google Analytics through one Tracker configured at
 * construction. The constructor requires a "trackingId" in settings and tags the tracker with the
 * app version, the app id and an "env" value. track maps Properties onto an event hit, and screen
 * sets the screen name and then sends an app-view hit.
 */
package com.zalnovio.appx.analytics.integrations;

import android.content.Context;

import com.zalnovio.app.EnvironmentSettings;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.appx.analytics.IAnalyticsIntegration;
import com.zalnovio.appx.analytics.Properties;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAnalyticsIntegration implements IAnalyticsIntegration {

    private static final String TAG = "GooglelAnalyticsIntegration";
    static final String DEFAULT_CATEGORY = "";

    Tracker tracker;
    GoogleAnalytics googleAnalyticsInstance;


    public GoogleAnalyticsIntegration(Context context, JSONObject settings) throws IllegalStateException {
        try {
            // getString throws JSONException when the key is absent, and the catch rethrows it as
            // IllegalStateException, so no instance is created without a tracker.
            String trackingId = settings.getString("trackingId");
            googleAnalyticsInstance = GoogleAnalytics.getInstance(context);
            // Queued hits are dispatched every 15 seconds.
            googleAnalyticsInstance.setLocalDispatchPeriod(15);
            tracker = googleAnalyticsInstance.newTracker(trackingId);
            tracker.setAppVersion(AppEngine.getInstance().getAppVersion());
            tracker.setAppId(AppEngine.getInstance().getAppId());
            tracker.set("env", EnvironmentSettings.getInstance().getCurrentEnvironmentString());
            tracker.enableExceptionReporting(true);
            tracker.enableAdvertisingIdCollection(true);
        } catch (JSONException e) {
            Utils.Log.e(TAG, "trackingId is required.");
            throw new IllegalStateException("trackingId is required.", e);
        }
    }

    @Override
    public void track(String event, Properties properties) {
        gaTrack(event, properties);
    }

    private void gaTrack(String event, Properties properties) {
        String category = properties.category();
        // Null or empty categories fall back to DEFAULT_CATEGORY, so setCategory never receives
        // null.
        if (category == null || category.equals(""))
            category = DEFAULT_CATEGORY;
        Boolean nonInteraction = properties.nonInteraction();
        HitBuilders.EventBuilder eb = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(event)
                .setLabel(properties.label())
                .setValue((int) properties.value());
        if (nonInteraction) {
            eb.setNonInteraction(nonInteraction);
        }
        tracker.send(eb.build());
    }

    @Override
    public void screen(String screenName) {
        gaScreen(screenName);
    }

    private void gaScreen(String screenName) {
        // The screen name stays set on the tracker, so it must be set before sending, and it also
        // applies to later hits from this tracker.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

}
