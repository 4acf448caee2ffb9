/*
 * Builds the feed side of a page controller on the page data held by BasePageController. The
 * active feed is the page's current content and is switched by index, and an array keeps one
 * remembered item position per feed. onItemClicked marks the tapped item in the active feed and
 * can record its position. It then shows the subclass's detail fragment in the detail pane when
 * the page is multi-pane and the layout has that pane, and through openListFragment otherwise. By
 * default there is no detail fragment, so a tap only updates the selection.
 */
package com.zalnovio.app.pages;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.zalnovio.app.R;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.generic.IFragmentListController;

import java.util.Arrays;
import java.util.List;

/**
 * The controller of a page made of feeds: the active feed, and the item details a tap opens (beside the
 * list on a tablet, over it on a phone).
 */
public abstract class BaseCmsPageController<P extends IPageData<F>, F extends IPageData.IPageFeedData>
		extends BasePageController<P> implements IFragmentListController<P, F> {

	/**
	 * Holds one entry per feed, where -1 means no position is stored; it is created lazily on
	 * first use.
	 */
	private int[] mFeedItemPositions;

	public BaseCmsPageController(IPageData pageData) {
		super(pageData);
	}

	@Override
	public List<IPageData.IPageContent.IChannel> getFeedsChannels() {
		return mNewPageData == null ? null : mNewPageData.getContentsTitle();
	}

	@Override
	public F setActiveFeed(int index) {
		// Requires mNewPageData to be non-null; the feed returned is the one now current.
		mNewPageData.setCurrentContentIndex(index);
		return getActiveFeed();
	}

	@Override
	public int getActiveFeedIndex() {
		return mNewPageData == null ? -1 : mNewPageData.getCurrentContentIndex();
	}

	@Override
	public F getActiveFeed() {
		return mNewPageData == null ? null : mNewPageData.getCurrentContent();
	}

	@Override
	public int[] getFeedItemPositions() {
		if (mFeedItemPositions == null && mNewPageData != null) {
			// Has at least one slot even for a page with no contents, all set to -1: three feeds
			// give [-1, -1, -1]. The array is sized once, so a later change in the number of
			// contents does not resize it.
			mFeedItemPositions = new int[Math.max(1, mNewPageData.getNumberOfContents())];
			Arrays.fill(mFeedItemPositions, -1);
		}
		return mFeedItemPositions;
	}

	/**
	 * The details of an item; null when the page has none.
	 */
	public Fragment getPageDetailFragment() {
		return null;
	}

	@Override
	public void onItemClicked(FragmentActivity activity, int position, boolean addSelectedTab) {
		F feed = getActiveFeed();
		if (feed == null) {
			return;
		}
		feed.setCurrentItemIndex(position);
		int[] positions = getFeedItemPositions();
		// The length check keeps an active feed beyond the array from being written: with one feed
		// and active index 0, slot 0 takes the position.
		if (addSelectedTab && positions != null && getActiveFeedIndex() < positions.length) {
			positions[getActiveFeedIndex()] = position;
		}
		Fragment detailFragment = getPageDetailFragment();
		if (detailFragment != null) {
			FragmentTransaction fragTran = activity.getSupportFragmentManager().beginTransaction();
			View detailContainer = activity.findViewById(R.id.detail_content);
			// The detail goes side by side only when the controller reports multi-pane for this
			// fragment and the activity's layout has a detail pane. Otherwise it opens through
			// openListFragment with the transaction already begun.
			if (isMultiPaneDisplay(detailFragment) && detailContainer != null) {
				if (detailFragment instanceof IMultiPaneSupport) {
					((IMultiPaneSupport) detailFragment).setMultiPaneDisplay(true);
				}
				detailContainer.setVisibility(View.VISIBLE);
				fragTran.replace(R.id.detail_content, detailFragment);
				fragTran.commit();
			} else {
				openListFragment(activity, detailFragment, true, fragTran, true);
			}
		}
	}

	@Override
	public void closeDetailsFragment(FragmentActivity activity) {
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		Fragment detailFragment = fragmentManager.findFragmentById(R.id.detail_content);
		// Nothing happens when the pane is empty or missing, and the pane's visibility is left as
		// it is.
		if (detailFragment != null) {
			fragmentManager.beginTransaction().remove(detailFragment).commit();
		}
	}
}
