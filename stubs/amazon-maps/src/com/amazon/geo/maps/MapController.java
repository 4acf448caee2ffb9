/*
 * Stand-in for Amazon Maps API v1's MapController (the com.amazon.geo.maps library a Kindle has; compiled against, left out of the built classes): moves and zooms its MapView.
 */
package com.amazon.geo.maps;

import android.graphics.Point;

public class MapController {

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mMapView.setMapCenter(point);
	}

	/** Zooms in as far as the view still shows the span. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mMapView.zoomToSpan(latSpanE6, lonSpanE6);
	}

	/** Zooms in one level, keeping the map point under (x, y) where it is. */
	public boolean zoomInFixing(int x, int y) {
		if (mMapView.getZoomLevel() >= MapView.MAX_ZOOM) {
			return false;
		}
		GeoPoint fixed = mMapView.getProjection().fromPixels(x, y);
		mMapView.setZoomLevel(mMapView.getZoomLevel() + 1);
		Point moved = mMapView.getProjection().toPixels(fixed, null);
		GeoPoint center = mMapView.getProjection().fromPixels(mMapView.getWidth() / 2 + moved.x - x, mMapView.getHeight() / 2 + moved.y - y);
		mMapView.setMapCenter(center);
		return true;
	}
}
