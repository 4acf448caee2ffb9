/*
 * Keeps one shared, lazily created holder of the latest geo fence array; setData replaces the
 * array and turns null into an empty one.
 */
package com.zalnovio.app.geoFence.parser;

import org.json.JSONArray;

/**
 * Holds the geo fences the backend sends for the app.
 */
public class GeoFenceDataParser {

	private static GeoFenceDataParser mInstance;
	private JSONArray mGeoFences = new JSONArray();

	public static synchronized GeoFenceDataParser getGeoFenceDataParser() {
		if (mInstance == null) {
			mInstance = new GeoFenceDataParser();
		}
		return mInstance;
	}

	public synchronized void setData(JSONArray geoFences) {
		mGeoFences = geoFences != null ? geoFences : new JSONArray();
	}
}
