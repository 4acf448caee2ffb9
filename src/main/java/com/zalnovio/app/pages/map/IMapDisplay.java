package com.zalnovio.app.pages.map;

import android.support.v4.app.FragmentActivity;

import java.util.List;

/**
 * Shows points on a map.
 */
public interface IMapDisplay {

	/**
	 * A point to show, with latitude and longitude in degrees and the title and address shown for
	 * it.
	 */
	class MapMarker {
		private final double mLat;
		private final double mLon;
		private final String mTitle;
		private final String mAddress;

		public MapMarker(double lat, double lon, String title, String address) {
			mLat = lat;
			mLon = lon;
			mTitle = title;
			mAddress = address;
		}

		public double getLat() {
			return mLat;
		}

		public double getLon() {
			return mLon;
		}

		public String getTitle() {
			return mTitle;
		}

		public String getAddress() {
			return mAddress;
		}
	}

	/**
	 * @return the map Fragment to show, the Intent that was started, or null if nothing could be shown
	 */
	Object showMap(FragmentActivity activity, String title, List<MapMarker> markers);
}
