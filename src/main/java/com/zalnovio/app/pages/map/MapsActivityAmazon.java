/*
 * Shows one or more points from the launching intent as markers with pop-up balloons on a map,
 * zoomed and centred to fit them all. onCreate reads parallel latitude, longitude, title and
 * address arrays and builds one balloon overlay item per point while widening a bounding box. It
 * then zooms the map to the box's span and animates to its centre. Touches on the map go through a
 * gesture detector: a single tap closes open balloons and a double tap zooms in, with the shared
 * downTime field linking each press to the tap check. sendNavigationIntent hands a point to an
 * external map app as a geo URI, reverse-geocoding it off the main thread when no address is
 * given.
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

import com.amazon.geo.maps.GeoPoint;
import com.amazon.geo.maps.MapActivity;
import com.amazon.geo.maps.MapController;
import com.amazon.geo.maps.MapView;
import com.amazon.geo.maps.Overlay;
import com.amazon.geo.maps.OverlayItem;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MapsActivityAmazon extends MapActivity {

	private static final int BALLON_BOTTOM_OFFSET = 5;

	private MapView mMapView;
	private MapDisplayUtils.HeaderViewHolder mHeaderHolder;

	/**
	 * Time in milliseconds of the latest press on the map, set by onDown and compared in
	 * onSingleTapConfirmed; it stays -1 until the first press.
	 */
	private long downTime = -1;
	public static final int BACK_BUTTON_PRESSED = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_view_amazon);
		mMapView = (MapView) findViewById(R.id.mapviewAmazon);

		GeoPoint[] geoPoint = null;
		String[] pointTitle = null;
		String[] pointAddress = null;
		String pageTitle = null;

		// The bounds start outside the expected coordinate range, in microdegrees, so the first
		// point inside that range replaces all four; e.g. a single point at 40.5, -73.2 sets min
		// and max to 40500000 and -73200000, giving a zero span.
		int minLat = (int) (80 * 1E6 + 1E6);
		int maxLat = (int) (-80 * 1E6 - 1E6);
		int minLon = (int) (180 * 1E6 + 1E6);
		int maxLon = (int) (-180 * 1E6 - 1E6);

		Intent intent = getIntent();
		if (intent != null) {
			double[] location_lat = intent.getDoubleArrayExtra("location_lat");
			double[] location_lon = intent.getDoubleArrayExtra("location_lon");
			// Points are built only when both coordinate arrays exist and have equal lengths;
			// otherwise geoPoint stays null, no overlay is added and the map keeps its default
			// view.
			if (location_lat != null && location_lon != null && location_lat.length == location_lon.length) {
				int size = location_lat.length;
				geoPoint = new GeoPoint[size]; 
				for (int i = 0; i < size; ++i) {
					// Degrees are scaled to integer microdegrees as GeoPoint needs, so 51.5074
					// becomes 51507400, with any further fraction truncated by the cast.
					geoPoint[i] = new GeoPoint((int) (location_lat[i] * 1E6), (int) (location_lon[i] * 1E6));
				}
			}
			pointTitle = intent.getStringArrayExtra("title_key");
			pointAddress = intent.getStringArrayExtra("address_key");
			pageTitle = intent.getStringExtra("page_title");
		}

		mHeaderHolder = MapDisplayUtils.setHeader((ViewGroup) findViewById(R.id.header_container),
				pageTitle, -1);
		if (mHeaderHolder != null) {
			mHeaderHolder.setOnBackClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A synthetic back-key down and up pair sends the header's back button through
					// the activity's normal back-key handling.
					dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
					dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
			});
		}

		Drawable mPointMarker =getResources().getDrawable(R.drawable.ic_location);
		BalloonOverlayAmazon mBalloonOverlay = new BalloonOverlayAmazon(mPointMarker, mMapView);
		mBalloonOverlay.setBalloonBottomOffset(BALLON_BOTTOM_OFFSET);
		
		final GestureDetector mGestureDetector = new GestureDetector(this,new MyGestureDetector());
		View.OnTouchListener rootListener = new View.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		    	return mGestureDetector.onTouchEvent(event);
		    }
		};
		mMapView.setOnTouchListener(rootListener);

		Window win = getWindow();
		win.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, 
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		win.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		// add a marker for each point and fit the map to their bounds
		if (geoPoint != null) {
			MapController mMapController = mMapView.getController();
			for (int i = 0; i < geoPoint.length; ++i) {
				GeoPoint point = geoPoint[i];
				String title = null;
				String address = null;
				// Titles and addresses may be shorter than the point list, and a point without an
				// entry gets a null title or address.
				if (pointTitle != null && i < pointTitle.length) {
					title = pointTitle[i];
				}
				if (pointAddress != null && i < pointAddress.length) {
					address = pointAddress[i];
				}
				OverlayItem overlayitem = new OverlayItem(point, title, address);
				mBalloonOverlay.addOverlay(overlayitem);
				if (minLat > point.getLatitudeE6()) {
					minLat = point.getLatitudeE6();
				}
				if (maxLat < point.getLatitudeE6()) {
					maxLat = point.getLatitudeE6();
				}
				if (minLon > point.getLongitudeE6()) {
					minLon = point.getLongitudeE6();
				}
				if (maxLon < point.getLongitudeE6()) {
					maxLon = point.getLongitudeE6();
				}
			}

			// The span is the size of the box, and the centre is the integer mean of its edges,
			// e.g. latitudes 10000000 and 20000000 centre at 15000000.
			mMapController.zoomToSpan(maxLat - minLat, maxLon - minLon);
			mMapController.animateTo(new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2));

			mMapView.getOverlays().add(mBalloonOverlay);
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return true;
	}

	public void sendNavigationIntent(final GeoPoint point, String address) {
		final Intent navIntent = new Intent(android.content.Intent.ACTION_VIEW);
		if(!Utils.Strings.isBlankString(address)) {
			// When an address is given, it is searched for as text, and the 0,0 coordinates carry
			// no position.
			String uriString = "geo:0,0?q=" + Uri.encode(address);
			navIntent.setData(Uri.parse(uriString));
			startActivity(navIntent);
		} else {
			// Geocoding can block on the network, so it runs on a new thread, which then starts
			// the activity itself.
			new Thread(new Runnable() {
				@Override
				public void run() {
					final String adressString = DecodeAddress(point);
					String uriString;
					if (adressString == null) {
						// Without a geocoded address, the raw position is sent in degrees at zoom
						// level 18.
						uriString = "geo:" + point.getLatitudeE6() / 1E6 + "," + point.getLongitudeE6() / 1E6 + "?z=18";
					} else{ 
						uriString = "geo:0,0?q=" + Uri.encode(adressString);
					}
					navIntent.setData(Uri.parse(uriString));
					startActivity(navIntent);
				}
			}).start();
		}
	}

	/**
	 * Reverse-geocodes a point in the device locale, keeps only the first of up to 100 results and
	 * joins its address lines with commas, so lines "1 Main St" and "Springfield" give "1 Main
	 * St,Springfield". It returns null on IOException, when there are no results, or when the
	 * first result has no lines, because the empty string left in that case is mapped to null.
	 */
	public String DecodeAddress(GeoPoint point){    	
		Geocoder geocoder = new Geocoder(this, Locale.getDefault());
		List<Address> addresses = null;
		String address = null;
		try {
			addresses = geocoder.getFromLocation(point.getLatitudeE6()/1E6, point.getLongitudeE6()/1E6, 100);
		} catch (IOException e) {
			return address;
		}
		if (addresses != null && addresses.size() != 0){
			Address addressResult = addresses.get(0);
			address = "";
			for (int i = 0; i <= addressResult.getMaxAddressLineIndex(); i++)
				address += addressResult.getAddressLine(i) + ",";
			// Drops the trailing comma added after the last line.
			address = address.length() > 0 ? address.substring(0, address.length() - 1) : null;
		} else {
			address = null;
		}
		return address;
	}
	
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
	    // determine if a single confirmed tap was made on the map
	    @Override
	    public boolean onSingleTapConfirmed(MotionEvent e) 
	    {
	    	//if needed - handle this tap - hide balloons and etc
    		if(downTime > BalloonItemizedOverlayAmazon.tapTime) {
    			// This runs only when the press began after the time held in
    			// BalloonItemizedOverlayAmazon.tapTime, and then each balloon overlay on the map
    			// closes its balloon.
    			List<Overlay> overLays = mMapView.getOverlays();
    			for (Overlay overlay : overLays) {
    				//the tap was not on a balloon item - dismiss open balloons
    				if (overlay instanceof BalloonItemizedOverlayAmazon) {
    					((BalloonItemizedOverlayAmazon<?>) overlay).hideBalloon();
    				}
				}
	    	}
	        
	        return super.onSingleTapConfirmed(e);
	    }
	    //this will be first to get ontap event
	    @Override
	    public boolean onDown(MotionEvent e) {
	    	downTime = System.currentTimeMillis();
	    	return super.onDown(e);
	    }

	    // we've got a double tap event
	    @Override
	    public boolean onDoubleTap(MotionEvent e) 
	    {
	    	int x = (int) e.getX();
	    	int y = (int) e.getY();
	    	MapController controller = mMapView.getController();
	    	// Zooms in while keeping the tapped pixel fixed on screen.
	    	controller.zoomInFixing(x, y);
	        return super.onDoubleTap(e);
	    }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recomputes the header height for the new configuration.
		MapDisplayUtils.configureHeaderHeight(mHeaderHolder, newConfig);
	}
}
