package com.zalnovio.app.data;

import android.widget.ImageView;

import org.json.JSONObject;

/**
 * The app's navigation as the AMS layout describes it.
 */
public interface INavigationProvider {

	/**
	 * The values navigation.type takes in the AMS layout; 1 and 4 are not named here.
	 */
	int NAVIGATION_TABS = 0;
	int NAVIGATION_SIDE_MENU = 2;
	int NAVIGATION_GRID = 3;
	int NAVIGATION_LIST = 5;

	/**
	 * @param layout the AMS layout; its navigation is {type, homePageUrl, homePageRefreshButton}
	 */
	void setNavigation(JSONObject layout);

	int getNavigationType();

	boolean hasHomePage();

	String getHomePageUrl();

	boolean hasHomePageRefreshButton();

	/**
	 * @return the header display (0 app header, 1 page title) used when the AMS header names none
	 */
	int getDefaultHeaderDisplayType();

	/**
	 * Shows or hides the header's back icon for the current back stack depth.
	 */
	void handleBackIcon(ImageView backIcon, int backStackSize);
}
