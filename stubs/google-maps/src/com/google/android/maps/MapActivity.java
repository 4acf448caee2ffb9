/*
 * Stand-in for Google Maps API v1's MapActivity (the com.google.android.maps library): the activity a MapView lives in.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
