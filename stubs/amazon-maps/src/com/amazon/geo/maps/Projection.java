/*
 * Stand-in for Amazon Maps API v1's Projection (the com.amazon.geo.maps library a Kindle has; compiled against, left out of the built classes): map points to screen pixels and back.
 */
package com.amazon.geo.maps;

import android.graphics.Point;

public interface Projection {

	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
