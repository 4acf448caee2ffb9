package com.zalnovio.app.pages.generic;

import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.data.IPageData;

/**
 * Told when a LoadingFragment has loaded the page's first feed.
 */
public interface ILoadingWait {
	/**
	 * success is the load's result, and feed is the feed that was loaded.
	 */
	void dataFinishedLoading(FragmentActivity activity, IPageData.IPageFeedData feed, boolean success);
}
