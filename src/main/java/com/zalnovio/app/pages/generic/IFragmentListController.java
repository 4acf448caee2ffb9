package com.zalnovio.app.pages.generic;

import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

/**
 * The controller of a page whose feeds a list fragment shows.
 */
public interface IFragmentListController<P extends IPageData<F>, F extends IPageData.IPageFeedData> extends IController<P> {

	List<IPageData.IPageContent.IChannel> getFeedsChannels();

	/**
	 * Makes the feed at that index the active one and returns it.
	 */
	F setActiveFeed(int index);

	int getActiveFeedIndex();

	F getActiveFeed();

	/**
	 * @param addSelectedTab remember the item as the active feed's selected one (reopened in multi-pane)
	 */
	void onItemClicked(FragmentActivity activity, int position, boolean addSelectedTab);

	/**
	 * @return the selected item of each feed, -1 for none
	 */
	int[] getFeedItemPositions();

	/**
	 * Closes the details view opened by onItemClicked.
	 */
	void closeDetailsFragment(FragmentActivity activity);
}
