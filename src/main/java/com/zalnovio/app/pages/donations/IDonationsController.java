package com.zalnovio.app.pages.donations;

import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.donations.data.IDonationsPageData;

/**
 * Controls the donations page: the single cause it shows and the sharing of it.
 */
public interface IDonationsController extends IController<IDonationsPageData> {

	/**
	 * @return the cause the page shows, or null when the page has none
	 */
	IDonationsPageData.IDonationsFeedData getActiveFeed();

	/**
	 * Shares the active cause. It is valid only while getActiveFeed is not null.
	 */
	void executeShare(FragmentActivity activity);
}
