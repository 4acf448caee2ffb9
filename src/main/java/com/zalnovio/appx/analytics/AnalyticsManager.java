/*
 * Fans analytics events and screen views out to a list of integrations, built either from a remote
 * settings JSON or from a list passed in. The URL constructor requests the settings and, on
 * success, adds one integration for each recognized key under "integrations". Until that callback
 * runs the list is empty, so track and screen reach nobody. Both methods apply the same gate:
 * nothing is sent on tablets; when developer mode overrides the analytics flag, that flag decides;
 * otherwise every integration in the list is called in order.
 */
package com.zalnovio.appx.analytics;

import android.content.Context;

import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.AjaxCallback;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.data.initialization.DeveloperModeSettings;
import com.zalnovio.appx.analytics.integrations.GoogleAnalyticsIntegration;
import com.zalnovio.appx.analytics.integrations.MixpanelAnalyticsIntegration;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class AnalyticsManager implements IAnalyticsManager {

    private static final String TAG = "AnalyticsManager";
    private static final String ANALYTICS_SETTINGS_GET = "ANALYTICS_SETTINGS_GET";
    private static final String ANALYTICS_SETTINGS_URL = "http://analytics.example/settings";

    /**
     * Shared by the settings callback, which appends to it, and by track and screen, which iterate
     * it. The list-taking constructor replaces it with the caller's own list object.
     */
    private ArrayList<IAnalyticsIntegration> trackers = new ArrayList<>();
    private final DeveloperModeSettings mDeveloperModeSettings = DeveloperModeSettings.getInstance();

    public AnalyticsManager(final Context context, String settingsUrl) {
        AjaxCallback ajax = new AjaxCallback(context);
        ajax.ajax(settingsUrl, new CallBack<JSONObject>() {
            @Override
            public void success(JSONObject res) {
                // A response without an "integrations" object leaves trackers unchanged. Each key
                // inside is matched exactly, such as "Mixpanel" or "Google Analytics", and any
                // other key is only logged and skipped.
                JSONObject integrations = res.optJSONObject("integrations");
                if (integrations != null) {
                    Iterator<?> ajaxKeys = integrations.keys();
                    while (ajaxKeys.hasNext()) {
                        String key = (String) ajaxKeys.next();
                        JSONObject settings = integrations.optJSONObject(key);
                        switch (key) {
                            case "Mixpanel":
                                // The integration constructors read their required id from
                                // settings and throw IllegalStateException when it is missing.
                                MixpanelAnalyticsIntegration mixpanelIntegration = new MixpanelAnalyticsIntegration(context, settings);
                                trackers.add(mixpanelIntegration);
                                break;
                            case "Google Analytics":
                                GoogleAnalyticsIntegration googleAnalyticsIntegration = new GoogleAnalyticsIntegration(context, settings);
                                trackers.add(googleAnalyticsIntegration);
                                break;
                            default:
                                Utils.Log.w(TAG, "Unknown analytics integration: " + key);
                        }
                    }
                }
            }

            @Override
            public void fail(String res) {
                // On failure no integration is added, so later track and screen calls on this
                // instance send nothing.
                Utils.Log.e(TAG, "Error getting analytics settings: " + res);
            }
        }, null, -1);
    }

    public AnalyticsManager(Context context, ArrayList<IAnalyticsIntegration> integrations) {
        this.trackers = integrations;
    }

    public AnalyticsManager(Context context) {
        // Reads the settings URL from preferences under ANALYTICS_SETTINGS_GET, supplying the
        // built-in URL as the default, then runs the fetching constructor.
        this(context, PreferencesWrapper.getStringValue(ANALYTICS_SETTINGS_GET, ANALYTICS_SETTINGS_URL));
    }

    @Override
    public void track(String event, Properties properties) {
        if (!DeviceSettings.isTablet()) {
            // Example: on a phone with the developer override set and analytics disabled, the
            // event is dropped; without the override it reaches every tracker.
            if (mDeveloperModeSettings != null && mDeveloperModeSettings.isAnalyticsEnabledParameterOverridden()) {
                if (mDeveloperModeSettings.isAnalyticsEnabled()) {
                    for (IAnalyticsIntegration tracker : trackers) {
                        tracker.track(event, properties);
                    }
                }
            } else {
                for (IAnalyticsIntegration tracker : trackers) {
                    tracker.track(event, properties);
                }
            }
        }
    }

    @Override
    public void screen(String screenName) {
        if (!DeviceSettings.isTablet()) {
            if (mDeveloperModeSettings != null && mDeveloperModeSettings.isAnalyticsEnabledParameterOverridden()) {
                if (mDeveloperModeSettings.isAnalyticsEnabled()) {
                    for (IAnalyticsIntegration tracker : trackers) {
                        tracker.screen(screenName);
                    }
                }
            } else {
                for (IAnalyticsIntegration tracker : trackers) {
                    tracker.screen(screenName);
                }
            }
        }
    }
}
