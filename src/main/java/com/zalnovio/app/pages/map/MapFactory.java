package com.zalnovio.app.pages.map;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.data.IAppData;

import java.util.List;

/**
 * Chooses how the app shows maps: Amazon's maps on a Kindle, Google Maps (API v1) when the app's map key is for
 * it, else the device's map app.
 */
public class MapFactory {

	private static final int GOOGLE_MAPS_API_V1 = 1;
	/** By name: its maps library is a Kindle's own, so the class loads on a Kindle only. */
	private static final String AMAZON_MAPS_ACTIVITY = "com.zalnovio.app.pages.map.MapsActivityAmazon";

	public static IMapDisplay getMapDisplayInstance(IAppData.Feature apiVersion, IAppData.Feature jsApiKey, Context context) {
		// Checked first, so a Kindle always gets Amazon's maps, whatever the map key's version.
		if (DeviceSettings.isKindle()) {
			return new MapActivityDisplay(AMAZON_MAPS_ACTIVITY);
		}
		// Only version 1 picks the Google activity; a missing feature or any other value falls
		// back to the map app.
		if (apiVersion != null && apiVersion.getIntValue() == GOOGLE_MAPS_API_V1) {
			return new MapActivityDisplay(MapsActivity.class.getName());
		}
		return new GeoIntentMapDisplay();
	}

	/**
	 * The app's map activity, with all the markers.
	 */
	private static class MapActivityDisplay implements IMapDisplay {
		private final String mActivityClassName;

		MapActivityDisplay(String activityClassName) {
			mActivityClassName = activityClassName;
		}

		@Override
		public Object showMap(FragmentActivity activity, String title, List<MapMarker> markers) {
			// Nothing is started for no markers.
			if (markers == null || markers.isEmpty()) {
				return null;
			}
			int size = markers.size();
			// Parallel arrays: index i in each holds the same marker.
			double[] lat = new double[size];
			double[] lon = new double[size];
			String[] titles = new String[size];
			String[] addresses = new String[size];
			for (int i = 0; i < size; i++) {
				MapMarker marker = markers.get(i);
				lat[i] = marker.getLat();
				lon[i] = marker.getLon();
				titles[i] = marker.getTitle();
				addresses[i] = marker.getAddress();
			}
			Intent intent = new Intent().setClassName(activity, mActivityClassName);
			intent.putExtra(MapDisplayUtils.POINT_KEY_LAT, lat);
			intent.putExtra(MapDisplayUtils.POINT_KEY_LON, lon);
			intent.putExtra(MapDisplayUtils.POINT_TITLE_KEY, titles);
			intent.putExtra(MapDisplayUtils.POINT_ADDRESS_KEY, addresses);
			intent.putExtra(MapDisplayUtils.PAGE_TITLE, title);
			activity.startActivity(intent);
			return intent;
		}
	}

	/**
	 * The device's map app, at the first marker.
	 */
	private static class GeoIntentMapDisplay implements IMapDisplay {
		@Override
		public Object showMap(FragmentActivity activity, String title, List<MapMarker> markers) {
			if (markers == null || markers.isEmpty()) {
				return null;
			}
			MapMarker marker = markers.get(0);
			// Example: a title "Main St" gives the label "(Main%20St)"; a null title gives no
			// label.
			String label = marker.getTitle() == null ? "" : "(" + Uri.encode(marker.getTitle()) + ")";
			// With q, the query rather than 0,0 decides where the map opens.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + marker.getLat() + "," + marker.getLon() + label));
			try {
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// No app on the device can show a geo link.
				return null;
			}
			return intent;
		}
	}
}
