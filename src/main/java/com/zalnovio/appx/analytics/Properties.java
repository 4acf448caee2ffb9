/*
 * Typed wrapper over ValueMap that stores common event fields under fixed keys. Every putter
 * returns this object so calls can be chained, as the Mixpanel integration does when building its
 * super properties.
 */
package com.zalnovio.appx.analytics;

import java.util.Map;

public class Properties extends ValueMap {

    public static final String CATEGORY_KEY = "category";
    public static final String VALUE_KEY = "value";
    public static final String TITLE_KEY = "title";
    public static final String LABEL_KEY = "label";
    public static final String NON_INTERACTION_KEY = "non_interaction";

    /*Super properties*/
    public static final String APP_ID_KEY = "app_id";
    public static final String APP_NAME_KEY = "app_name";
    public static final String APP_VERSION_KEY = "app_version";
    public static final String ENV_KEY = "env";

    Properties(Map<String, Object> properties) {
        super(properties);
    }

    public Properties() {
        super();
    }

    @Override
    public Properties putValue(String key, Object value) {
        super.putValue(key, value);
        return this;
    }

    public Properties putValue(double value) {
        return putValue(VALUE_KEY, value);
    }

    public double value() {
        // An absent value reads as 0, so the Google integration sends 0 rather than failing.
        return getDouble(VALUE_KEY, 0);
    }

    public Properties putTitle(String title) {
        return putValue(TITLE_KEY, title);
    }

    public String title() {
        return getString(TITLE_KEY);
    }

    public Properties putCategory(String category) {
        return putValue(CATEGORY_KEY, category);
    }

    public String category() {
        return getString(CATEGORY_KEY);
    }

    public Properties putLabel(String label) {
        return putValue(LABEL_KEY, label);
    }

    public String label() {
        return getString(LABEL_KEY);
    }

    public Properties putNonInteraction(Boolean isNonInteraction) {
        return putValue(NON_INTERACTION_KEY, isNonInteraction);
    }

    public Boolean nonInteraction() {
        // Absent means false, so only an explicit true marks a hit as non-interactive.
        return getBoolean(NON_INTERACTION_KEY, false);
    }
}
