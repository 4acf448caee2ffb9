/*
 * Stand-in for Google Maps API v1's MapView (the com.google.android.maps library, which no registry serves): no map
 * tiles, but a real viewport (centre and zoom level, 360 degrees of longitude across the view at level 1, each level
 * halving it), its overlays drawn and tapped through it, and children placed at map points (MapView.LayoutParams).
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	static final int MAX_ZOOM = 21;

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoom = 1;
	private int[] mPendingSpan;
	private float mDownX;
	private float mDownY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	void setMapCenter(GeoPoint center) {
		mCenter = center;
		requestLayout();
		invalidate();
	}

	void setZoomLevel(int zoom) {
		mZoom = Math.max(1, Math.min(MAX_ZOOM, zoom));
		requestLayout();
		invalidate();
	}

	/** The highest zoom level that shows the span; applied once the view has its size. */
	void zoomToSpan(int latSpanE6, int lonSpanE6) {
		if (getWidth() == 0 || getHeight() == 0) {
			mPendingSpan = new int[] { latSpanE6, lonSpanE6 };
			return;
		}
		int zoom = MAX_ZOOM;
		while (zoom > 1 && (lonSpanE6 > microdegreesPerPixel(zoom) * getWidth() || latSpanE6 > microdegreesPerPixel(zoom) * getHeight())) {
			zoom--;
		}
		setZoomLevel(zoom);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mPendingSpan != null && w > 0 && h > 0) {
			int[] span = mPendingSpan;
			mPendingSpan = null;
			zoomToSpan(span[0], span[1]);
		}
	}

	/** Microdegrees of longitude per pixel at a zoom level. */
	double microdegreesPerPixel(int zoom) {
		return 360e6 / Math.pow(2, zoom - 1) / Math.max(1, getWidth());
	}

	public Projection getProjection() {
		final double scale = microdegreesPerPixel(mZoom);
		// Latitude maps to pixels linearly, at the same scale as longitude, unlike the library's
		// Mercator projection, where a degree of latitude spans more pixels the farther it is from
		// the equator.
		return new Projection() {
			@Override
			public Point toPixels(GeoPoint in, Point out) {
				Point point = out != null ? out : new Point();
				point.x = (int) Math.round(getWidth() / 2.0 + (in.getLongitudeE6() - mCenter.getLongitudeE6()) / scale);
				point.y = (int) Math.round(getHeight() / 2.0 - (in.getLatitudeE6() - mCenter.getLatitudeE6()) / scale);
				return point;
			}

			@Override
			public GeoPoint fromPixels(int x, int y) {
				return new GeoPoint((int) Math.round(mCenter.getLatitudeE6() - (y - getHeight() / 2.0) * scale),
						(int) Math.round(mCenter.getLongitudeE6() + (x - getWidth() / 2.0) * scale));
			}
		};
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a tap reaches the overlays, through their onTap; a drag never pans the map, unlike
		// the library's MapView, which pans on drag.
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			return true;
		case MotionEvent.ACTION_UP:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - mDownX) <= slop && Math.abs(event.getY() - mDownY) <= slop) {
				GeoPoint p = getProjection().fromPixels((int) event.getX(), (int) event.getY());
				for (int i = mOverlays.size() - 1; i >= 0; i--) {
					if (mOverlays.get(i).onTap(p, this)) {
						break;
					}
				}
			}
			return true;
		default:
			return true;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// No map tiles are drawn, only the overlays, unlike the library's MapView.
		for (Overlay overlay : mOverlays) {
			overlay.draw(canvas, this, true);
		}
		for (Overlay overlay : mOverlays) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			int x = 0;
			int y = 0;
			ViewGroup.LayoutParams params = child.getLayoutParams();
			if (params instanceof LayoutParams) {
				LayoutParams mapParams = (LayoutParams) params;
				Point point = mapParams.point != null ? getProjection().toPixels(mapParams.point, null) : new Point(mapParams.x, mapParams.y);
				x = point.x;
				y = point.y;
				if ((mapParams.alignment & LayoutParams.CENTER_HORIZONTAL) != 0) {
					x -= width / 2;
				}
				if ((mapParams.alignment & LayoutParams.BOTTOM) != 0) {
					y -= height;
				}
			}
			child.layout(x, y, x + width, y + height);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, LayoutParams.TOP_LEFT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height, 0, 0, LayoutParams.TOP_LEFT);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {

		public static final int LEFT = 3;
		public static final int RIGHT = 5;
		public static final int TOP = 48;
		public static final int BOTTOM = 80;
		public static final int CENTER_HORIZONTAL = 1;
		public static final int CENTER_VERTICAL = 16;
		public static final int TOP_LEFT = TOP | LEFT;
		public static final int BOTTOM_CENTER = BOTTOM | CENTER_HORIZONTAL;

		public GeoPoint point;
		public int x;
		public int y;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}

		public LayoutParams(int width, int height, int x, int y, int alignment) {
			super(width, height);
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}
}
