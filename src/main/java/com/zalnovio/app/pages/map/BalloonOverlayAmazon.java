package com.zalnovio.app.pages.map;

import android.graphics.drawable.Drawable;

import com.amazon.geo.maps.MapView;
import com.amazon.geo.maps.OverlayItem;

import java.util.ArrayList;

/**
 * The points of the map activity; a tap on a point's balloon navigates there.
 */
public class BalloonOverlayAmazon extends BalloonItemizedOverlayAmazon<OverlayItem> {

	private final ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private final MapsActivityAmazon mActivity;

	public BalloonOverlayAmazon(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker, mapView);
		// The map view must belong to a MapsActivityAmazon, or this cast fails.
		mActivity = (MapsActivityAmazon) mapView.getContext();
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
