/*
 * Stand-in for Amazon Maps API v1's Overlay (the com.amazon.geo.maps library a Kindle has; compiled against, left out of the built classes): something drawn over the map
 * that may take taps.
 */
package com.amazon.geo.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
