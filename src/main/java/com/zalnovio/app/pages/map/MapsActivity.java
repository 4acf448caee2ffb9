/*
 * Shows locations passed in intent extras as markers on a Google Maps MapView. onCreate turns
 * parallel latitude and longitude arrays into GeoPoints, pairs them with optional title and
 * address arrays, and adds them to a balloon overlay. It then zooms and centres the map on their
 * bounding box. The header comes from MapDisplayUtils, and its back area is turned into a back key
 * press. A gesture detector hides balloons on single taps and zooms on double taps. The
 * my-location overlay runs only between onResume and onPause. sendNavigationIntent opens a geo
 * URI, reverse-geocoding on a background thread when no address is given.
 */
package com.zalnovio.app.pages.map;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MapsActivity extends MapActivity {

	/**
	 * Time of the latest touch-down on the map, compared with the balloon overlay's tapTime; it is
	 * -1 until the first touch.
	 */
	private long downTime = -1;
	public static final int BACK_BUTTON_PRESSED = 2;
	private static final int BALLON_BOTTOM_OFFSET = 5;
	private MapView mMapView;
	private MapDisplayUtils.HeaderViewHolder mHeaderHolder;
	private MyLocationOverlay mMyLocationOverlay;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.map_view);
		mMapView = (MapView) findViewById(R.id.mapview);

		GeoPoint[] points = null;

		String[] titles = null;
		String[] addresses = null;
		String pageTitle = null;
		
		// Bounds in microdegrees start inverted. Any point with latitude within ±81° and longitude
		// within ±181° overwrites all four.
		int minLat = 81000000;
		int maxLat = -81000000;
		int minLon = 181000000;
		int maxLon = -181000000;

		Intent intent = getIntent();
		if (intent != null) {
			double[] latitude = intent.getDoubleArrayExtra(MapDisplayUtils.POINT_KEY_LAT);
			double[] longitude = intent.getDoubleArrayExtra(MapDisplayUtils.POINT_KEY_LON);
			if (latitude != null && longitude != null) {

				// Arrays of different lengths leave points null, so no markers are added and the
				// map is not zoomed. Titles and addresses are still read.
				if (latitude.length == longitude.length) {

					int size = latitude.length;

					points = new GeoPoint[size];
					for (int index = 0; index < size; index++) {
						// Degrees become truncated microdegrees; for example, 48.85845 × 1e6 gives
						// 48858450.
						points[index] = new GeoPoint((int) (latitude[index] * MapDisplayUtils.MAP_SCALE),
								(int) (longitude[index] * MapDisplayUtils.MAP_SCALE));
					}
				}
			}

			titles = intent.getStringArrayExtra(MapDisplayUtils.POINT_TITLE_KEY);
			addresses = intent.getStringArrayExtra(MapDisplayUtils.POINT_ADDRESS_KEY);
			pageTitle = intent.getStringExtra(MapDisplayUtils.PAGE_TITLE);
		}
		
		mHeaderHolder = MapDisplayUtils.setHeader((ViewGroup) findViewById(R.id.header_container), pageTitle, -1);
		if (mHeaderHolder != null) {
			mHeaderHolder.setOnBackClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Sends a back key pair to this activity, so the header's back area behaves
					// like the hardware back key.
					MapsActivity.this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
					MapsActivity.this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));					
				}
			});
		}

		Drawable marker = getResources().getDrawable(R.drawable.ic_location);
		final BalloonOverlay balloonOverlay = new BalloonOverlay(marker, mMapView);
		balloonOverlay.setBalloonBottomOffset(BALLON_BOTTOM_OFFSET);

		final GestureDetector gestureDetector = new GestureDetector(this, new MyGestureDetector());

		View.OnTouchListener rootListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Every map touch goes through the gesture detector, and its result is returned as
				// whether this listener consumed the event.
				return gestureDetector.onTouchEvent(event);
			}
		};
		mMapView.setOnTouchListener(rootListener);

		// Adding my location
		MyLocationOverlay myLocationOverlay = new MyLocationOverlay(this, mMapView);
		myLocationOverlay.enableMyLocation();
		mMyLocationOverlay = myLocationOverlay;
		mMapView.getOverlays().add(myLocationOverlay);

		Window win = getWindow();
		// The window stops blocking touches outside its bounds and no longer dims what is behind
		// it.
		win.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		win.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		// adding all the points
		if (points != null) {

			MapController mapController = mMapView.getController();
			int pos = 0;
			for (pos = 0; pos < points.length; pos++) {
				
				String title = null;
				String address = null;
				GeoPoint point = points[pos];
				// Missing or shorter title and address arrays give null titles and snippets for
				// the remaining points.
				if (titles != null && pos < titles.length) {

					title = titles[pos];
				}

				if (addresses != null && pos < addresses.length) {

					address = addresses[pos];
				}

				OverlayItem overlayitem = new OverlayItem(points[pos], title, address);
				balloonOverlay.addOverlay(overlayitem);

				if (minLat > point.getLatitudeE6())
					minLat = point.getLatitudeE6();
				if (maxLat < point.getLatitudeE6())
					maxLat = point.getLatitudeE6();
				if (minLon > point.getLongitudeE6())
					minLon = point.getLongitudeE6();
				if (maxLon < point.getLongitudeE6())
					maxLon = point.getLongitudeE6();
			}

			// Zooms to fit the box and centres on its midpoint. For example, latitudes of 10000000
			// and 20000000 give a span of 10000000 and a centre of 15000000. A single point gives
			// a zero span.
			mapController.zoomToSpan(maxLat - minLat, maxLon - minLon);
			mapController.animateTo(new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2));

			// The marker overlay is added only when there are points, after the my-location
			// overlay.
			mMapView.getOverlays().add(balloonOverlay);
		}
	}

	@Override
	protected boolean isRouteDisplayed() {

		return false;
	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			// Balloons are hidden only when this touch went down after the overlay's recorded tap
			// time.
			if (downTime > BalloonItemizedOverlay.tapTime) {
				List<Overlay> mapOverlays = mMapView.getOverlays();
				for (Overlay currentOverlay : mapOverlays) {
					if (currentOverlay instanceof BalloonItemizedOverlay) {
						((BalloonItemizedOverlay<?>) currentOverlay).hideBalloon();
					}
				}
			}

			return super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onDown(MotionEvent e) {

			downTime = System.currentTimeMillis();
			return super.onDown(e);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {

			int x = (int) e.getX();
			int y = (int) e.getY();

			MapController controller = mMapView.getController();
			// Zooms in one level while keeping the tapped pixel at the same screen position.
			controller.zoomInFixing(x, y);

			return super.onDoubleTap(e);
		}
	}

	public void sendNavigationIntent(final GeoPoint point, final String address) {

		final Intent navIntent = new Intent(android.content.Intent.ACTION_VIEW);

		String uri = null;
		// A non-blank address is used directly as a geo query on the calling thread, with no
		// lookup needed.
		if (!Utils.Strings.isBlankString(address)) // no need for a thread here
		{
			uri = "geo:0,0?q=" + Uri.encode(address);
			navIntent.setData(Uri.parse(uri));
			startActivity(navIntent);
		} else {
			// reverse geocoding is a blocking call, so it runs off the UI thread
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {

					String adressString = DecodeAddress(point);

					String uri = null;
					if (adressString == null) {
						// If no address is found, the URI falls back to raw coordinates at zoom
						// 18. For example, 48858400 microdegrees becomes 48.8584.
						uri = "geo:" + point.getLatitudeE6() / MapDisplayUtils.MAP_SCALE + ","
								+ point.getLongitudeE6() / MapDisplayUtils.MAP_SCALE + "?z=18";
					} else {
						uri = "geo:0,0?q=" + Uri.encode(adressString);
					}
					navIntent.setData(Uri.parse(uri));
					startActivity(navIntent);
				}
			});

			t.start();
		}
	}

	/**
	 * Performs a blocking reverse geocode and returns the first match's address lines joined with
	 * commas. An IOException, an empty result, or a match with no address lines returns null. Up
	 * to 100 results are requested, but only the first is used.
	 */
	public String DecodeAddress(GeoPoint point) {

		String result = null;
		List<Address> addresses = null;
		String adressString = null;
		Geocoder gcd = new Geocoder(this, Locale.getDefault());
		try {
			addresses = gcd.getFromLocation((double) point.getLatitudeE6() / 1e6, (double) point.getLongitudeE6() / 1e6,
					100);
		} catch (IOException e) {
			return result;
		}
		if (addresses != null && addresses.size() != 0) {
			Address foundAddress = addresses.get(0);
			for (int i = 0; i <= foundAddress.getMaxAddressLineIndex(); i++) {
				adressString = (adressString == null) ? (foundAddress.getAddressLine(i)) : (adressString + ","
						+ foundAddress.getAddressLine(i));
			}
			result = adressString;
		} else {
			result = null;
		}

		return result;
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Pairs with onPause so that location updates run only while the activity is visible.
		// onCreate also enables them once.
		if (mMyLocationOverlay != null) {
			mMyLocationOverlay.enableMyLocation();
		}
	}

	@Override
	protected void onPause() {

		if (mMyLocationOverlay != null) {
			mMyLocationOverlay.disableMyLocation();
		}
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		// Recomputes the header height and the image-title width for the new orientation.
		MapDisplayUtils.configureHeaderHeight(mHeaderHolder, newConfig);
	}
}
