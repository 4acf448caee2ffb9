/*
 * Stand-in for Google Maps API v1's Projection (the com.google.android.maps library): map points to screen pixels and back.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
