/*
 * Contract for a controller that owns typed page data, can show map markers in an activity, and
 * applies that page's custom background.
 */
package com.zalnovio.app.pages;

import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.map.IMapDisplay;

import java.util.List;

public interface IController<P extends IPageData> {
	
	P getIPageData();
	
	boolean showMap(FragmentActivity activity, List<IMapDisplay.MapMarker> markers);

	void displayCustomBackground(ConduitFragAct conduitFragAct);
}
