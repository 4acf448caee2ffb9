package com.zalnovio.app.Location;

import android.location.Location;

/**
 * The device's location and the address there.
 */
public interface ILocation {

	interface IGetLocationOnceWhenBecameAvailable {
		void getLocationOnceWhenBecameAvailable(Location location);
	}

	interface IAddressWrapper {
		void buildGoogleApiClient();

		String getAddress();

		String getCity();

		String getState();

		String getZipCode();

		String getCountry();

		String getCountryCode();

		/**
		 * Note the order: latitude first (ILocation's own method takes longitude first).
		 */
		Float getDistanceFromMyLocation(double lat, double lon);

		Location getLastLocation();
	}

	Location getCurrentLocation();

	/**
	 * Remove the listener if the caller goes away before a location arrives.
	 */
	void addLocationOnceWhenBecameAvailableListener(IGetLocationOnceWhenBecameAvailable listener);

	void removeLocationOnceWhenBecameAvailableListener(IGetLocationOnceWhenBecameAvailable listener);

	/**
	 * @return the distance in metres, or null while the location is unknown
	 */
	Float getDistanceFromMyLocation(Double lon, Double lat);

	IAddressWrapper getCurrentAddress();

	/**
	 * Refreshes what getCurrentAddress returns.
	 */
	void refreshCurrentAddress();
}
