/*
 * Renders the reviews of one feed as a list under a header that shows the provider image and
 * review count. processNewRowType builds a ReviewDetailsViewHolder once per new row view and
 * stores it under VIEW_HOLDER_TAG. bindRow reads that holder back and fills it from one feed item,
 * with the stars drawn through BaseViewHolder. Localized strings come from ILocalization, using
 * the feed's override translation and named parameters. Tapping a row opens that review's
 * read-more link in the internal browser.
 */
package com.zalnovio.app.pages.review;

import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.pages.generic.BaseAdapterFragment;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.review.data.IReviewPageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.util.HashMap;

public class ReviewDetailsFragment extends BaseListFragment<IReviewPageData.IReviewFeedData, IReviewPageData.IReviewFeedItemData> {
	/**
	 * Translation key whose text takes a "name" parameter, filled with the reviewer name in
	 * bindRow.
	 */
	public static final String HTML_TEXT_REVIEWS_BY_AUTHOR = "{$HtmlTextReviewsByAuthor}";
	public static final String NAME_KEY = "name";
	public static final String NUMBER_KEY = "number";
	public static final String PROVIDER_KEY = "provider";

	public ReviewDetailsFragment(IReviewController controller) {
		super(controller);
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.page_list_view;
	}

	@Override
	public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
		// review details layout
		SparseArray<Pair<Integer, Integer>> layouts = new SparseArray<Pair<Integer, Integer>>();
		// One row type, 0, whose pair holds the left-to-right layout first and the right-to-left
		// layout second.
		layouts.put(0, new Pair<Integer, Integer>(R.layout.review_page_details_view_ltr, R.layout.review_page_details_view_rtl));

		return layouts;
	}

	@Override
	public SparseArray<Pair<Integer, Integer>> getHeaderViewTypesMap() {
		SparseArray<Pair<Integer, Integer>> layouts = new SparseArray<Pair<Integer, Integer>>();
		layouts.put(0, new Pair<Integer, Integer>(R.layout.review_header_ltr, R.layout.review_header_rtl));
		return layouts;
	}

	@Override
	public void processNewRowType(View convertView, int rowType) {

		ReviewDetailsViewHolder reviewViewHolder = new ReviewDetailsViewHolder();

		//Reviewer Image and rating image
		reviewViewHolder.mImage = (ImageView) convertView.findViewById(R.id.image);
		reviewViewHolder.assignRatingImageViews(convertView);

		//Review title and description
		reviewViewHolder.mTitle = (TextView) convertView.findViewById(R.id.title);
		reviewViewHolder.mDescription = (TextView) convertView.findViewById(R.id.description);

		//Footer
		reviewViewHolder.mReviewerName = (TextView) convertView.findViewById(R.id.reviewer_name);
		reviewViewHolder.mReviewDate = (TextView) convertView.findViewById(R.id.review_date);

		addRoundEdges((ViewGroup) convertView, 1);
		// The holder is stored under a key so bindRow can fetch it. bindRow casts it without a
		// check, so every row view it receives must have come through here.
		convertView.setTag(VIEW_HOLDER_TAG, reviewViewHolder);
	}

	@Override
	public void bindRow(View rowView, int rowType, IReviewPageData.IReviewFeedItemData feedItemData, int position, ViewGroup viewGroup) {

		ReviewDetailsViewHolder reviewViewHolder = (ReviewDetailsViewHolder) rowView.getTag(VIEW_HOLDER_TAG);

		// A null item leaves the row's views unchanged.
		if (feedItemData != null) {
			//Title
			String title = feedItemData.getTitle();
			// A null or whitespace-only title removes the title view with GONE, so it takes no
			// space.
			if (title != null && title.trim().length() > 0) {
				reviewViewHolder.mTitle.setText(title);
				reviewViewHolder.mTitle.setVisibility(View.VISIBLE);
			} else {
				reviewViewHolder.mTitle.setVisibility(View.GONE);
			}
			//Description
			String description = feedItemData.getDescription();
			reviewViewHolder.mDescription.setText(description);
			//Reviewer image
			String reviewerImage = feedItemData.getReviewerImage();
			// Falls back to the bundled profile drawable when the URL is null or blank.
			if (!Utils.Strings.isBlankString(reviewerImage)) {
				ImageLoader.getInstance().loadImage(reviewViewHolder.mImage, reviewerImage);
			} else {
				//set default image if no image present
				ImageLoader.getInstance().loadImage(reviewViewHolder.mImage, R.drawable.profile, false);
			}
			//Rating image
			int rating = feedItemData.getRating();
			reviewViewHolder.setRatingImageViews(rating);
			//Reviewer Name
			String reviewerName = feedItemData.getReviewerName();
			// With a name, the text comes from the translated by-author string; otherwise the view
			// is cleared, so a recycled row shows no old name.
			if (reviewerName != null) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("name", reviewerName);
				String translatedText = Injector.getInstance().inject(ILocalization.class).getTranslatedString(HTML_TEXT_REVIEWS_BY_AUTHOR, getFeedOverrideTranslation(), params);
				reviewViewHolder.mReviewerName.setText(translatedText);

			} else {
				reviewViewHolder.mReviewerName.setText("");
			}
			long timeInMilliseconds = feedItemData.getTimeInMilliSeconds();
			// Only positive times are shown. The value is divided by 1000 before toTimeAgo gets
			// it, so 90000 ms is passed as 90.
			if (timeInMilliseconds > 0) {
				String timeAgo = Utils.DateTime.toTimeAgo(timeInMilliseconds / 1000, getFeedOverrideTranslation());
				reviewViewHolder.mReviewDate.setText(timeAgo);
			}

			int feedItemsCount = mController.getActiveFeed().getFeedItemsCount();

			// Only the last row gets extra bottom padding of 13 density-scaled units; with 5
			// items, that is position 4.
			if (position == feedItemsCount - 1) {
				int paddingBottom = Utils.UI.scaleFromDensity(13);
				rowView.setPadding(rowView.getPaddingLeft(), rowView.getPaddingTop(), rowView.getPaddingRight(), paddingBottom);
			}
		}
	}

	@Override
	public boolean bindHeaderView(View header, IReviewPageData.IReviewFeedData feedData, int headerType) {
		ImageView headerImageView = (ImageView) header.findViewById(R.id.image);

		String providerImageUrl = feedData.getProviderImageUrl();
		// The header image loads only when a URL is present, and the count line is set only when
		// both the total and the provider name exist.
		if (providerImageUrl != null) {
			ImageLoader.getInstance().loadImage(headerImageView, providerImageUrl);
		}

		IReviewPageData.IReviewHeader reviewHeader = feedData.getHeader();
		if (reviewHeader != null) {
			String totalReviews = reviewHeader.getTotalReviews();
			String providerName = reviewHeader.getProviderName();
			if (totalReviews != null && providerName != null) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put(NUMBER_KEY, totalReviews);
				params.put(PROVIDER_KEY, providerName);
				String translatedText = Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextReviewsReviewsCount}", getFeedOverrideTranslation(), params);
				TextView numberOfReviewsView = (TextView) header.findViewById(R.id.number_of_reviews);
				numberOfReviewsView.setText(translatedText);
			}
		}

		return false;
	}

	private static class ReviewDetailsViewHolder extends BaseViewHolder {
		private TextView mTitle;
		private TextView mDescription;
		private TextView mReviewerName;
		private TextView mReviewDate;
	}

	@Override
	public BaseAdapterFragment.FeedNavigationController getFeedNavigation(int selectedItemIndex) {
		
		// Ignores the index passed in and always asks the base class for navigation at 0.
		return super.getFeedNavigation(0);
	}
	
	@Override
	public void onItemClicked(int feedIndex, AdapterView<?> adapterView, View view, int position, long itemId) {
		// Looks up the feed by feedIndex and the item by list position, then opens the item's
		// read-more link only when it is not blank, passing the item id along.
		IReviewPageData.IReviewFeedData reviewFeedData = mController.getIPageData().getContent(feedIndex);
		if (reviewFeedData != null) {
			IReviewPageData.IReviewFeedItemData feedItem = reviewFeedData.getFeedItem(position);
			if (feedItem != null) {
				String link = feedItem.getReadMoreUrl();
				if (link != null && link.trim().length() > 0) {
					Utils.Navigation.openInternalBrowser(getActivity(), link, true, null, feedItem.getId());
				}
			}
		}
	}

	@Override
	protected boolean shouldOpenFirstOnMultiPane() {
		return false;
	}

}
