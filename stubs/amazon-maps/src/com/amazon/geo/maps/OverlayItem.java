/*
 * Stand-in for Amazon Maps API v1's OverlayItem (the com.amazon.geo.maps library a Kindle has; compiled against, left out of the built classes): a marked point with a title
 * and a snippet.
 */
package com.amazon.geo.maps;

public class OverlayItem {

	protected final GeoPoint mPoint;
	protected final String mTitle;
	protected final String mSnippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}
}
