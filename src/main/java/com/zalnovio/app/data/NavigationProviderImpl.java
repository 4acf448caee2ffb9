/*
 * Reads the navigation part of the AMS layout and answers questions about it. setNavigation parses
 * the type, the home page URL and the refresh flag into fields, and the other methods derive their
 * answers from those fields only. Until setNavigation runs, or when the layout or its navigation
 * object is missing, the type is the side menu and the refresh button is off.
 */
package com.zalnovio.app.data;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;

import org.json.JSONObject;

public class NavigationProviderImpl implements INavigationProvider {

	private static final String KEY_NAVIGATION = "navigation";
	private static final String KEY_TYPE = "type";
	private static final String KEY_HOME_PAGE_URL = "homePageUrl";
	private static final String KEY_HOME_PAGE_REFRESH_BUTTON = "homePageRefreshButton";

	private int mNavigationType = NAVIGATION_SIDE_MENU;
	private String mHomePageUrl;
	private boolean mHasHomePageRefreshButton;

	/**
	 * Private, so nothing outside this class can create an instance.
	 */
	private NavigationProviderImpl(Context context) {
	}

	@Override
	public void setNavigation(JSONObject layout) {
		JSONObject navigation = layout == null ? null : layout.optJSONObject(KEY_NAVIGATION);
		// A navigation object without a type also falls back to the side menu (2).
		mNavigationType = navigation == null ? NAVIGATION_SIDE_MENU : navigation.optInt(KEY_TYPE, NAVIGATION_SIDE_MENU);
		mHomePageUrl = ParseUtils.getStringValueNotNull(navigation, KEY_HOME_PAGE_URL, null);
		// optBoolean gives false when the key is missing, so the button stays off unless the
		// layout turns it on.
		mHasHomePageRefreshButton = navigation != null && navigation.optBoolean(KEY_HOME_PAGE_REFRESH_BUTTON);
	}

	@Override
	public int getNavigationType() {
		return mNavigationType;
	}

	@Override
	public boolean hasHomePage() {
		return !Utils.Strings.isBlankString(mHomePageUrl);
	}

	@Override
	public String getHomePageUrl() {
		return mHomePageUrl;
	}

	@Override
	public boolean hasHomePageRefreshButton() {
		return mHasHomePageRefreshButton;
	}

	@Override
	public int getDefaultHeaderDisplayType() {
		// Tabs (0) use the app header display (0), and every other navigation type uses the page
		// title display (1).
		return mNavigationType == NAVIGATION_TABS ? 0 : 1;
	}

	@Override
	public void handleBackIcon(ImageView backIcon, int backStackSize) {
		// where the navigation is not on the screen (all but tabs) the icon also opens it when there is nothing to go back to
		boolean visible = backStackSize > 0 || mNavigationType != NAVIGATION_TABS;
		// With tabs and an empty back stack the icon is gone; with a side menu it shows even at a
		// back stack size of 0.
		backIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
