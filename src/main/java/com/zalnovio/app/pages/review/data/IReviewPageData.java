package com.zalnovio.app.pages.review.data;

import com.zalnovio.app.pages.data.IPageData;

/**
 * A Review page: one feed per review provider, of the provider's reviews.
 */
public interface IReviewPageData extends IPageData<IReviewPageData.IReviewFeedData> {

	interface IReviewFeedData extends IPageData.IPageFeedData<IReviewHeader, IReviewFeedItemData> {
		/**
		 * @return the provider's type; "3" (OpenTable) has no reviews: its query is a link to open
		 */
		String getType();

		/**
		 * @return what the provider looks the business up by
		 */
		String getQuery();

		/**
		 * Null when the provider's params have no imageUrl.
		 */
		String getProviderImageUrl();
	}

	interface IReviewHeader {
		String getTotalReviews();

		String getProviderName();

		/**
		 * @return the average rating in stars, below 0 when there is none
		 */
		int getRating();
	}

	/**
	 * Called once the header is at hand. The header passed may be null.
	 */
	interface IReviewCallback {
		void success(IReviewHeader header);
	}

	interface IReviewChannel extends IPageData.IPageContent.IChannel {
		/**
		 * Gives the provider's rating and count, loading them first if needed (null when they can't be had).
		 */
		void getReviewHeader(IReviewCallback callback);
	}

	interface IReviewFeedItemData {
		String getTitle();

		String getDescription();

		String getReviewerImage();

		/**
		 * Below 0 when the review has no rating.
		 */
		int getRating();

		String getReviewerName();

		/**
		 * 0 when the review has no time.
		 */
		long getTimeInMilliSeconds();

		String getReadMoreUrl();

		String getId();
	}
}
