/*
 * Static access to one SharedPreferences file through a single shared Editor, so init must run
 * before any read or save. Every save or remove writes into that editor and commits only when
 * commitNow is true. Otherwise the change waits in the editor until a later committing call or
 * commit() writes all pending changes together.
 */
package com.zalnovio.app.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's shared preferences. A save with commitNow false is kept until {@link #commit()}.
 */
public class PreferencesWrapper {

	private static final String PREFERENCES_NAME = "app_preferences";
	private static SharedPreferences mPreferences;
	/**
	 * Edits pending in this editor are not seen by the getters, which read mPreferences. For
	 * example, saveInt(k, 1, false) followed by getIntValue(k, 0) still returns the old value.
	 */
	private static SharedPreferences.Editor mEditor;

	public static synchronized void init(Context context) {
		mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Calling init again replaces the editor, and any edits still pending in the old one are
		// dropped.
		mEditor = mPreferences.edit();
	}

	public static String getStringValue(String key) {
		return getStringValue(key, null);
	}

	public static String getStringValue(String key, String defaultValue) {
		return mPreferences.getString(key, defaultValue);
	}

	public static boolean getBooleanValue(String key) {
		return getBooleanValue(key, false);
	}

	public static boolean getBooleanValue(String key, boolean defaultValue) {
		return mPreferences.getBoolean(key, defaultValue);
	}

	public static int getIntValue(String key, int defaultValue) {
		return mPreferences.getInt(key, defaultValue);
	}

	public static long getLongValue(String key, long defaultValue) {
		return mPreferences.getLong(key, defaultValue);
	}

	public static synchronized void saveString(String key, String value, boolean commitNow) {
		mEditor.putString(key, value);
		apply(commitNow);
	}

	public static synchronized void saveBoolean(String key, boolean value, boolean commitNow) {
		mEditor.putBoolean(key, value);
		apply(commitNow);
	}

	public static synchronized void saveInt(String key, int value, boolean commitNow) {
		mEditor.putInt(key, value);
		apply(commitNow);
	}

	public static synchronized void saveLong(String key, long value, boolean commitNow) {
		mEditor.putLong(key, value);
		apply(commitNow);
	}

	public static void removeValue(String key) {
		// The one-argument form commits at once.
		removeValue(key, true);
	}

	public static synchronized void removeValue(String key, boolean commitNow) {
		mEditor.remove(key);
		apply(commitNow);
	}

	public static synchronized void commit() {
		mEditor.commit();
	}

	private static void apply(boolean commitNow) {
		if (commitNow) {
			mEditor.commit();
		}
	}
}
