/*
 * Controller of the Review page. It supplies a list fragment and a detail fragment, each given
 * this controller, and it allows the dual-pane display for any fragment. Selecting a provider
 * makes that provider's feed active and opens it.
 */
package com.zalnovio.app.pages.review;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.review.data.IReviewPageData;

/**
 * The Review page: the review providers (one feed each); a provider opens its reviews (beside the list on a tablet).
 */
public class ReviewController extends BaseCmsPageController<IReviewPageData, IReviewPageData.IReviewFeedData> implements IReviewController {

	public ReviewController(IPageData pageData) {
		super(pageData);
	}

	@Override
	public Fragment getPageFragment() {
		return new ReviewListFragment(this);
	}

	@Override
	public Fragment getPageDetailFragment() {
		return new ReviewDetailsFragment(this);
	}

	@Override
	protected boolean supportDualPaneDisplay(Fragment fragment) {
		return true;
	}

	@Override
	public void onReviewFeedSelected(FragmentActivity activity, int position) {
		IReviewPageData.IReviewFeedData feed = setActiveFeed(position);
		// The feed opens at its own current item index rather than always at the first review.
		onItemClicked(activity, feed.getCurrentItemIndex(), false);
	}
}
