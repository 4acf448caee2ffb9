package com.zalnovio.app.pages.map;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.data.IAppData;

import java.util.List;

/**
 * Chooses how the app shows maps.
 */
public class MapFactory {

	public static IMapDisplay getMapDisplayInstance(IAppData.Feature apiVersion, IAppData.Feature jsApiKey, Context context) {
		return new GeoIntentMapDisplay();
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
			String label = marker.getTitle() == null ? "" : "(" + Uri.encode(marker.getTitle()) + ")";
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + marker.getLat() + "," + marker.getLon() + label));
			try {
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				return null;
			}
			return intent;
		}
	}
}
