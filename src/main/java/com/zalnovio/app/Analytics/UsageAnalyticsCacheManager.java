/*
 * Keeps pending usage records as one JSON array string in the preferences, and every add reads and
 * rewrites that string. Before a send, the string of the records being sent is held in memory.
 * After a failed send, addTempUsagesStringToMainUsagesArray appends those records back to the
 * stored array and clears the held copy.
 */
package com.zalnovio.app.Analytics;

import com.zalnovio.app.Utils;
import com.zalnovio.app.core.PreferencesWrapper;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The usage records waiting to be sent, kept in the preferences; while a send is in flight, the records
 * sent are held aside so that a failed send can put them back.
 */
public class UsageAnalyticsCacheManager {

	private static final String TAG = "UsageAnalyticsCacheManager";
	private static final String KEY_USAGES = "usages";
	private static UsageAnalyticsCacheManager mInstance;

	/**
	 * Held in memory only, so it is lost if the process ends before the records are put back.
	 */
	private String mTempUsages;

	public static synchronized UsageAnalyticsCacheManager getInstance() {
		if (mInstance == null) {
			mInstance = new UsageAnalyticsCacheManager();
		}
		return mInstance;
	}

	public synchronized void addUsageToDB(Object usage) {
		JSONArray usages = getAllUsages();
		usages.put(usage);
		PreferencesWrapper.saveString(KEY_USAGES, usages.toString(), true);
	}

	public synchronized JSONArray getAllUsages() {
		String stored = PreferencesWrapper.getStringValue(KEY_USAGES, null);
		if (stored != null) {
			try {
				return new JSONArray(stored);
			} catch (JSONException e) {
				Utils.Log.e(TAG, "Dropping unreadable usages", e);
			}
		}
		return new JSONArray();
	}

	public synchronized void setTempUsagesString(String usages) {
		mTempUsages = usages;
	}

	public synchronized void removeAllUsages() {
		PreferencesWrapper.removeValue(KEY_USAGES, true);
	}

	public synchronized void addTempUsagesStringToMainUsagesArray() {
		if (mTempUsages != null) {
			try {
				JSONArray temp = new JSONArray(mTempUsages);
				for (int i = 0; i < temp.length(); i++) {
					// Each restored record is appended after the current ones, so records added
					// during the send come before the restored ones.
					addUsageToDB(temp.get(i));
				}
			} catch (JSONException e) {
				Utils.Log.e(TAG, "Dropping unreadable usages", e);
			}
			// Cleared even when parsing fails, so one failed send puts its records back at most
			// once.
			mTempUsages = null;
		}
	}
}
