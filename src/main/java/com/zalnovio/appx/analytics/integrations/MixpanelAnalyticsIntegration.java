/*
 * Forwards events to Mixpanel using a "token" read from settings. The constructor first registers
 * the app id, app version and environment as super properties, which Mixpanel attaches to each
 * event. Screen views become ordinary events whose name is built from VIEWED_EVENT_FORMAT.
 */
package com.zalnovio.appx.analytics.integrations;

import android.content.Context;

import com.zalnovio.app.EnvironmentSettings;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.appx.analytics.IAnalyticsIntegration;
import com.zalnovio.appx.analytics.Properties;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelAnalyticsIntegration implements IAnalyticsIntegration {

    private static final String TAG = "MixpanelAnalyticsIntegration";
    private MixpanelAPI mixpanel;
    private static final String VIEWED_EVENT_FORMAT = "Viewed %s Screen";

    public MixpanelAnalyticsIntegration(Context context, JSONObject settings) throws IllegalStateException {
        try {
            // A missing token makes getString throw JSONException, which is rethrown as
            // IllegalStateException, so no instance exists without a MixpanelAPI.
            String token = settings.getString("token");
            mixpanel = MixpanelAPI.getInstance(context, token);
            JSONObject superProps = new Properties()
                    .putValue(Properties.APP_ID_KEY, AppEngine.getInstance().getAppId())
                    .putValue(Properties.APP_VERSION_KEY, AppEngine.getInstance().getAppVersion())
                    .putValue(Properties.ENV_KEY, EnvironmentSettings.getInstance().getCurrentEnvironmentString())
                    .toJsonObject();
            mixpanel.registerSuperProperties(superProps);
        } catch (JSONException e) {
            Utils.Log.e(TAG, "token is required.");
            throw new IllegalStateException("token is required.", e);
        }
    }

    @Override
    public void track(String event, Properties properties) {
        mixpanelTrack(event, properties);
    }

    private void mixpanelTrack(String event, Properties properties) {
        // Whatever entries properties holds, including category, label and value, are sent as
        // event properties.
        JSONObject props = properties.toJsonObject();
        mixpanel.track(event, props);
    }

    @Override
    public void screen(String screenName) {
        // For example, "Home" is tracked as "Viewed Home Screen" with no extra properties.
        track(String.format(VIEWED_EVENT_FORMAT, screenName), new Properties());
    }

}
