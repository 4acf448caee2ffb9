/*
 * Tracks the device position in two separate ways and turns one of them into a street address. The
 * outer class asks the platform LocationManager for one low-accuracy update on the constructing
 * thread's Looper, stores it in mLocation and passes it to registered listeners. When a provider
 * is enabled, it instead rescans last-known fixes without notifying anyone. AddressWrapper
 * connects a GoogleApiClient, copies the fused last location into its own mLastLocation,
 * reverse-geocodes it on a new thread and disconnects. So the two distance methods measure from
 * different fixes, and the address fields stay null until geocoding succeeds.
 */
package com.zalnovio.app.Location;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.zalnovio.app.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationManagerImpl implements ILocation {
	
	private final static String TAG = "LocationManagerImpl";
	
	private final Context mContext;
	private LocationManager mLocationManager;
	private Location mLocation;
	private ArrayList<IGetLocationOnceWhenBecameAvailable> mLocationListeners;
	private IAddressWrapper mAddressWrapper;

	/**
	 * A fix from the single update is stored and pushed to listeners. Enabling a provider only
	 * triggers a rescan of cached fixes, which updates mLocation silently.
	 */
	private LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			mLocation = location;
			notifiyListeners();
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Nothing
		}

		public void onProviderEnabled(String provider) {
			searchForProviders();
		}

		public void onProviderDisabled(String provider) {
			// Nothing
		}
	};
	
	/**
	 * If any step throws, for example on a missing location permission, mAddressWrapper stays
	 * null. getCurrentAddress then returns null and refreshCurrentAddress does nothing.
	 */
	private LocationManagerImpl(Context context) {
		mContext = context;
		try {         
	    	mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	    	Criteria cr = new Criteria();
	    	cr.setAccuracy(Criteria.ACCURACY_LOW);    	      	
	        mLocationManager.requestSingleUpdate(cr, locationListener, Looper.myLooper());
	        
	        mAddressWrapper = new AddressWrapper();
	        
		} catch (Exception e) {
			Utils.Log.e(TAG, "Failed to create Location Manager", e);
		}
	}
	
	/**
	 * mLocation is cleared first, so it ends null when no enabled provider has a cached fix. A
	 * smaller getAccuracy value means a tighter radius: given 50 m and then 20 m, the 20 m fix is
	 * kept. An exception mid-loop leaves the best fix found so far.
	 */
	private void searchForProviders() {
		if (mLocationManager != null) {
			try {		
				List<String> providers = mLocationManager.getProviders(true);
				mLocation = null;
				for (String provider: providers){
					Location l = mLocationManager.getLastKnownLocation(provider);
					if (l != null) {
						if (mLocation == null || l.getAccuracy() < mLocation.getAccuracy()) {
							// no location found yet or found a more accurate one.
							mLocation = l;
						}
					}
				}
			}  catch (Exception e) {
				Utils.Log.e(TAG, "Failed to searchForProviders", e);
			}
		}
	}
	
	public Location getCurrentLocation() {
		return mLocation;
	}
	
	/**
	 * The list is created lazily and accepts duplicates, so a listener added twice is called
	 * twice. Notifying a listener does not remove it.
	 */
	public void addLocationOnceWhenBecameAvailableListener(IGetLocationOnceWhenBecameAvailable listener) {
		if (mLocationListeners == null) {
			mLocationListeners = new ArrayList<ILocation.IGetLocationOnceWhenBecameAvailable>();
		}
		mLocationListeners.add(listener);
	}

	@Override
	public void removeLocationOnceWhenBecameAvailableListener(
			IGetLocationOnceWhenBecameAvailable listener) {
		if (mLocationListeners != null) {
			mLocationListeners.remove(listener);
		}
	}
	
	/**
	 * Listeners are called in insertion order on the thread that delivered the update, each with
	 * the same mLocation.
	 */
	private void notifiyListeners() {
		if (mLocationListeners != null && mLocationListeners.size() > 0) {
			for (IGetLocationOnceWhenBecameAvailable listner: mLocationListeners) {
				listner.getLocationOnceWhenBecameAvailable(mLocation);
			}
		}
	}
	
	public class AddressWrapper implements IAddressWrapper, GoogleApiClient.ConnectionCallbacks,
			GoogleApiClient.OnConnectionFailedListener {
		
		private String mAddress;
		private String mCity;
		private String mState;
		private String mZipCode;
		private String mCountry;
		private String mCountryCode;
		/**
		 * Rebuilt on every buildGoogleApiClient call, which replaces the previous client.
		 */
		private GoogleApiClient mGoogleApiClient;
		/**
		 * Separate from the outer mLocation. It is filled only from the fused provider in
		 * onConnected.
		 */
		private Location mLastLocation;
				
		public AddressWrapper() {
			buildGoogleApiClient();
		}
		
		@Override
		public synchronized void buildGoogleApiClient() {
		    try {
				mGoogleApiClient = new GoogleApiClient.Builder(mContext)
			    .addConnectionCallbacks(this)
			    .addOnConnectionFailedListener(this)
			    .addApi(LocationServices.API)
			    .build();
				mGoogleApiClient.connect();
		    } catch (Exception e) {
		    	Utils.Log.e(TAG, "Failed to buildGoogleApiClient", e);
		    }
		}
		
		/**
		 * Only the first of at most one geocoder result is used. On failure or an empty result,
		 * the earlier address fields are kept and only a warning is logged.
		 */
		private void initGeoCoder() {
			Geocoder coder = new Geocoder(mContext, Locale.getDefault());
			if (mLastLocation != null) {
				Double lon = mLastLocation.getLongitude();
				Double lat = mLastLocation.getLatitude();
				if (lon != null && lat != null) {
					try {
						List<Address> addresses = coder.getFromLocation(lat, lon, 1);
						if (addresses != null && addresses.size() > 0) {
							Address address = addresses.get(0);
							if (address != null) {
								mAddress = address.getAddressLine(0);
								mCity = address.getLocality();
								mState = address.getAdminArea();
								mZipCode = address.getPostalCode();
								mCountry = address.getCountryName();
								mCountryCode = address.getCountryCode();
							}
						}
					} catch (Exception e) {
						Utils.Log.w(this.getClass().getName(),
								"Failed to use Geo Coder to get current location.",
								e);
					}
				}
			}
		}
		
		public String getAddress() {
			return mAddress;
		}
		
		public String getCity() {
			return mCity;
		}
		
		public String getCountry() {
			return mCountry;
		}
		
		public String getState() {
			return mState;
		}
		
		public String getZipCode() {
			return mZipCode;
		}
		
		public String getCountryCode() {
			return mCountryCode;
		}

		@Override
		public void onConnected(Bundle bundle) {

			 Utils.Log.v(this.getClass().getName(),"Connected to GoogleApiClient");

	        // The fix is copied before disconnecting, so the background geocoding no longer needs
	        // the client. Geocoder lookups can block, so they run on their own thread rather than
	        // in this callback. With no fused fix, nothing is geocoded and the old fields remain.
	        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
	        if (mLastLocation != null) {
	        	new Thread(new Runnable() {
	        		@Override
	        		public void run() {
	        			initGeoCoder();
	        		}
	        	}).start();
	        }
	        
	        mGoogleApiClient.disconnect();
		}
		
		@Override
		public void onConnectionSuspended(int cause) {
		}

		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
			Utils.Log.e(this.getClass().getName(), "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
		}
		
		/**
		 * Returns straight-line metres from the fused fix, or null before one exists. Arguments
		 * are latitude then longitude.
		 */
		public Float getDistanceFromMyLocation(double itemLat, double itemLon) {
			Float retVal = null;
			
			if (mLastLocation != null) {
				Location l = new Location("");
				l.setLatitude(itemLat);
				l.setLongitude(itemLon);
				retVal = mLastLocation.distanceTo(l);
			}
			
			return retVal;
		}
		
		public Location getLastLocation() {
			return mLastLocation;
		}
	}
	
	/**
	 * Arguments here are longitude then latitude, the reverse of AddressWrapper's method. The
	 * distance is measured from mLocation, not from the fused fix.
	 */
	public Float getDistanceFromMyLocation(Double itemLon, Double itemLat) {
		Float retVal = null;
		
		if (mLocation != null) {
			Location l = new Location("");
			l.setLongitude(itemLon);
			l.setLatitude(itemLat);
			retVal = mLocation.distanceTo(l);
		}
		
		return retVal;
	}
	
	@Override
	public IAddressWrapper getCurrentAddress() {		
		return mAddressWrapper;
	}
	
	@Override
	public void refreshCurrentAddress() {
		if (mAddressWrapper != null) {
			mAddressWrapper.buildGoogleApiClient();
		}
	}

}
