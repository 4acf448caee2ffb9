/*
 * Reads developer overrides from a JSON file in the public Downloads folder, but only when the
 * companion package named by DEVELOPERMODE_PACKAGE_NAME is installed. init reads the file, copies
 * each of the five known keys it finds into a field and records the key's name, so callers first
 * ask the matching is...ParameterOverridden method and only then read the value. Until init finds
 * a key, its getter returns false or null and its override check returns false.
 */
package com.zalnovio.app.data.initialization;

import android.content.Context;
import android.os.Environment;

import com.zalnovio.app.Utils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles the Developer Mode related functionalities :
 * Load config file
 * Override features
 *
 */
public class DeveloperModeSettings {

	public static final String DEVELOPERMODE_PACKAGE_NAME = "com.zalnovio.app.developermode";

	// Config file keys
	public static final String CONFIG_FILE_NAME = "comoDevModeConf.json";
	public static final String ANALYTICS_ENABLED = "analyticsEnabled";
	public static final String LOGS_ENABLED = "logsEnabled";
	public static final String RTL = "rtl";
	public static final String LOCALE = "locale";
	public static final String NAVIGATION_LAYOUT  = "navigationLayout";
	
	/**
	 * Created on the first getInstance call; every later call returns that same object.
	 */
	private static DeveloperModeSettings sInstance = null;
	
	public static DeveloperModeSettings getInstance() {
		if (sInstance == null) {
			sInstance = new DeveloperModeSettings();
		}
		
		return sInstance;
	}
	
	/**
	 * Names of the keys found by init. A second init call appends the same names again, which
	 * contains() still handles.
	 */
	private ArrayList<String> mParametersOverridden = new ArrayList<String>();
	
	/**
	 * Defaults (false, or null for the objects) stay in place for any key the config file does not
	 * contain.
	 */
	private boolean mAnalyticsEnabled;
	private boolean mLogsEnabled;
	private boolean mRTL;
	private String mLocale;
	private JSONObject mNavigationLayout;
	
	/**
	 * Loads the overridden parameters from the config file when the developer mode app is installed
	 * 
	 * @param context
	 */
	public void init(Context context) {
		// Any exception, from the package check or the file read, is logged and swallowed, so keys
		// handled before the failure keep their values.
		try {
			if (Utils.isPackageInstalled(DEVELOPERMODE_PACKAGE_NAME, context)) {
				JSONObject settingsJsonObject = loadConfFile();
				if (settingsJsonObject != null) {
					// Presence alone marks a key as overridden. optBoolean gives false for a value
					// it cannot read as a boolean, so "analyticsEnabled": "yes" counts as
					// overridden with the value false.
					if (settingsJsonObject.has(ANALYTICS_ENABLED)) {
						mParametersOverridden.add(ANALYTICS_ENABLED);
						mAnalyticsEnabled = settingsJsonObject.optBoolean(ANALYTICS_ENABLED);
					}
					if (settingsJsonObject.has(LOGS_ENABLED)) {
						mParametersOverridden.add(LOGS_ENABLED);
						mLogsEnabled = settingsJsonObject.optBoolean(LOGS_ENABLED);
					}
					if (settingsJsonObject.has(RTL)) {
						mParametersOverridden.add(RTL);
						mRTL = settingsJsonObject.optBoolean(RTL);
					}
					if (settingsJsonObject.has(LOCALE)) {
						mParametersOverridden.add(LOCALE);
						// optString turns non-string values into text, so 5 becomes "5".
						mLocale = settingsJsonObject.optString(LOCALE);
					}
					if (settingsJsonObject.has(NAVIGATION_LAYOUT)) {
						mParametersOverridden.add(NAVIGATION_LAYOUT);
						// optJSONObject gives null when the value is not an object, so
						// getNavigationLayout can return null even though the override check
						// returns true.
						mNavigationLayout = settingsJsonObject.optJSONObject(NAVIGATION_LAYOUT);
					}
				}
			}
		} catch (Exception e) {
			Utils.Log.e(getClass().getSimpleName(), "Failed to initialize DeveloperModeSettings");
		}
	}
	
	private boolean isParameterOverridden(String paramKey) {
		if (mParametersOverridden != null && mParametersOverridden.contains(paramKey)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns null if the Downloads folder or the config file does not exist, if the content is
	 * blank, or if the text is not valid JSON.
	 */
	private JSONObject loadConfFile() {
		JSONObject ret = null;
		
		File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if (downloadsDir.exists()) {
			File configFile = new File(downloadsDir.getPath(), CONFIG_FILE_NAME);
			if (configFile.exists()) {
				String configString = Utils.Strings.loadStringFromFile(configFile);
				if(!Utils.Strings.isBlankString(configString)) {
					try {
						ret = new JSONObject(configString);
					} catch (JSONException e) {
						Utils.Log.e(getClass().getSimpleName(), e.getMessage());
					}
					Utils.Log.d(getClass().getSimpleName(), "Config file loaded successfully");
				}
			}
		}
		
		return ret;
	}
	
	// Getters

	// Getter for ANALYTICS_ENABLED
	public boolean isAnalyticsEnabledParameterOverridden() {
		// Each getter pair works the same way: the override check looks the key up in
		// mParametersOverridden, and the value getter returns the field filled by init.
		return isParameterOverridden(ANALYTICS_ENABLED);
	}
	
	public boolean isAnalyticsEnabled() {
		return mAnalyticsEnabled;
	}
	
	// Getter for LOGS_ENABLED
	public boolean isLogsEnabledParameterOverridden() {
		return isParameterOverridden(LOGS_ENABLED);
	}
	
	public boolean isLogsEnabled() {
		return mLogsEnabled;
	}
	
	// Getter for RTL
	public boolean isRTLParameterOverridden() {
		return isParameterOverridden(RTL);
	}
	
	public boolean isRTL() {
		return mRTL;
	}
	
	// Getter for LOCALE
	public boolean isLocaleParameterOverridden() {
		return isParameterOverridden(LOCALE);
	}
	
	public String getLocale() {
		return mLocale;
	}
	
	// Getter for NAVIGATION_LAYOUT
	public boolean isNavigationLayoutParameterOverridden() {
		return isParameterOverridden(NAVIGATION_LAYOUT);
	}
	
	public JSONObject getNavigationLayout() {
		return mNavigationLayout;
	}
	
}
