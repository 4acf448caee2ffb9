package com.zalnovio.app.pages.map;

import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * The points of the map activity; a tap on a point's balloon navigates there.
 */
public class BalloonOverlay extends BalloonItemizedOverlay<OverlayItem> {

	private final ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private final MapsActivity mActivity;

	public BalloonOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker, mapView);
		// The map view must belong to a MapsActivity, or this cast fails.
		mActivity = (MapsActivity) mapView.getContext();
		// ItemizedOverlay needs populate() before drawing, even with no items, and again after
		// every change to them.
		populate();
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	protected boolean onBalloonTap(int index, OverlayItem item) {
		// The point's snippet goes with it as the destination.
		mActivity.sendNavigationIntent(item.getPoint(), item.getSnippet());
		return true;
	}
}
