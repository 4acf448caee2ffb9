package com.zalnovio.app.pages.map;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.geo.maps.ItemizedOverlay;
import com.amazon.geo.maps.MapView;
import com.amazon.geo.maps.OverlayItem;
import com.zalnovio.app.R;
import com.zalnovio.app.layout.LayoutApplier;

/**
 * Markers that show a balloon with the item's title and snippet above the tapped one; a tap on the balloon goes
 * to {@link #onBalloonTap}.
 */
public abstract class BalloonItemizedOverlayAmazon<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	/** When a marker was last tapped: a tap on the map after it hides the balloon. */
	public static long tapTime;

	private final MapView mMapView;
	private final int mMarkerHeight;
	private int mBalloonBottomOffset;
	private View mBalloonView;

	public BalloonItemizedOverlayAmazon(Drawable defaultMarker, MapView mapView) {
		// The marker is drawn with its bottom centre on the point.
		super(boundCenterBottom(defaultMarker));
		mMapView = mapView;
		// Used below to lift the balloon above the marker.
		mMarkerHeight = defaultMarker.getIntrinsicHeight();
	}

	public void setBalloonBottomOffset(int pixels) {
		mBalloonBottomOffset = pixels;
	}

	@Override
	protected boolean onTap(final int index) {
		tapTime = System.currentTimeMillis();
		final Item item = getItem(index);
		// One balloon view is reused; it is taken out first because a view that already has a
		// parent can't be added again.
		if (mBalloonView == null) {
			mBalloonView = LayoutInflater.from(mMapView.getContext()).inflate(R.layout.map_balloon, mMapView, false);
			LayoutApplier.getInstance().applyColors(mBalloonView);
		} else {
			mMapView.removeView(mBalloonView);
		}
		setText((TextView) mBalloonView.findViewById(R.id.balloon_item_title), item.getTitle());
		setText((TextView) mBalloonView.findViewById(R.id.balloon_item_snippet), item.getSnippet());
		// Example: a 40 px marker with a 10 px offset puts the balloon 50 px above the point.
		mBalloonView.setPadding(0, 0, 0, mMarkerHeight + mBalloonBottomOffset);
		mBalloonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBalloonTap(index, item);
			}
		});
		mBalloonView.setVisibility(View.VISIBLE);
		// The balloon's bottom centre sits on the item's point.
		mMapView.addView(mBalloonView, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER));
		// True: the tap is consumed.
		return true;
	}

	public void hideBalloon() {
		if (mBalloonView != null) {
			// Hidden but kept, so the next tap reuses it.
			mBalloonView.setVisibility(View.GONE);
		}
	}

	protected boolean onBalloonTap(int index, Item item) {
		return false;
	}

	private static void setText(TextView view, String text) {
		view.setText(text);
		// A null or empty text hides its line.
		view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}
}
