/*
 * Stand-in for Amazon Maps API v1's MapActivity (the com.amazon.geo.maps library a Kindle has; compiled against, left out of the built classes): the activity a MapView lives in.
 */
package com.amazon.geo.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
