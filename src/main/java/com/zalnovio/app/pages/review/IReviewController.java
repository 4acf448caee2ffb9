package com.zalnovio.app.pages.review;

import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.pages.review.data.IReviewPageData;

/**
 * The controller of a Review page, whose list rows are review providers, one feed each.
 */
public interface IReviewController extends IFragmentListController<IReviewPageData, IReviewPageData.IReviewFeedData> {

	/**
	 * Opens the reviews of the provider (the feed) at that position.
	 */
	void onReviewFeedSelected(FragmentActivity activity, int position);
}
