package com.zalnovio.app.data;

/**
 * A place on the map.
 */
public interface IGeoLocation {
	double getLongitude();

	double getLatitude();
}
