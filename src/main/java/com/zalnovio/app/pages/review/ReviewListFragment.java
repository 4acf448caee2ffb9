/*
 * Lists review feeds, one row per channel, and hands the chosen feed to the controller.
 * onCreateView picks LTR or RTL row layouts and inflates either a plain list or a pane layout
 * whose list comes from a stub. It then attaches ReviewArrayAdapter and a click listener. Rows
 * show the title and provider image at once, while the review count and stars arrive later through
 * each channel's header callback. In multi-pane mode the list uses single choice and re-clicks the
 * active feed shortly after creation. setMultiPaneDisplay must be called before onCreateView,
 * since the flag picks the layout.
 */
package com.zalnovio.app.pages.review;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.review.data.IReviewPageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.util.HashMap;
import java.util.List;

public class ReviewListFragment extends ConduitFragment implements IMultiPaneSupport {

	public static final String HTML_TEXT_REVIEWS_REVIEWS_COUNT = "{$HtmlTextReviewsReviewsCount}";

	/**
	 * Space-separated tag strings stored as a view's plain tag before LayoutApplier.applyColors
	 * runs on it. TABLET applies to rows in multi-pane mode, DEVICE to single-pane rows, and BG to
	 * the pane's list.
	 */
	private static final String TABLET_ITEM_BG_TAG = "clr_contTypeA_classicItem_bg clr_contTypeA_classicItem_brdr clr_sideTabletOverlay_bg";
	private static final String DEVICE_ITEM_BG_TAG = "clr_contTypeA_bg clr_contTypeA_brdr";
	private static final String BG_TAG = "clr_appGeneral_scrnDiv_bg clr_appGeneral_scrnDiv_brdr";

	private final IReviewController mController;

	private boolean mIsMultiPane;

	public ReviewListFragment(IReviewController controller) {
		mController = controller;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		int reviewListItemLayout;
		boolean rtl = Injector.getInstance().inject(IAppData.class).isRtl();

		if(rtl) {
			reviewListItemLayout = R.layout.review_page_list_item_rtl; 
		} else {
			reviewListItemLayout = R.layout.review_page_list_item_ltr; 
		}

		View root = null;
		if (mIsMultiPane) {
			root = inflater.inflate(rtl ? R.layout.page_list_pane_view_rtl : R.layout.page_list_pane_view_ltr, container, false);
			ViewStub stub = (ViewStub) root.findViewById(R.id.feed_layout_stub);
			stub.setLayoutResource(R.layout.feed_display_list);
			// Giving the inflated list the id list_view lets the lookup below find the list the
			// same way in both layouts.
			stub.setInflatedId(R.id.list_view);
			stub.inflate();

			View view = root.findViewById(R.id.list_view);
			view.setTag(BG_TAG);

		} else {
			root = inflater.inflate(R.layout.feed_display_list, container, false);
		}

		final IReviewPageData reviewPageData = mController.getIPageData();

		// Without page data or current content, no adapter or listener is attached, and the layout
		// is returned with an empty list.
		if (reviewPageData != null && reviewPageData.getCurrentContent() != null) {

			final ReviewArrayAdapter dataAdapter = new ReviewArrayAdapter(getActivity(), reviewListItemLayout, 0, reviewPageData.getContentsTitle());

			// Assign adapter to ListView
			final ListView listViewContainer = (ListView) root.findViewById(R.id.list_view);
			listViewContainer.setAdapter(dataAdapter);
			listViewContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				// Last position passed to onReviewFeedSelected, or -1 before any; used to move the
				// check mark back after a type "3" feed is tapped.
				public int mPreviouslySelectedFeedIndex = -1;

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					IReviewPageData.IReviewFeedData reviewFeedData = mController.getIPageData().getContent(position);
					if (reviewFeedData != null) {
						// Open Table in internal browser, do not open the actual feed
						if ("3".equals(reviewFeedData.getType())) {
							String openTableLink = reviewFeedData.getQuery();
							if (openTableLink != null && openTableLink.trim().length() > 0) {
								IReviewPageData.IReviewFeedItemData currentItemData = reviewFeedData.getCurrentFeedItem();
								String currentItemId = null;
								if (currentItemData != null) {
									currentItemId = currentItemData.getId();
								}
								Utils.Navigation.openInternalBrowser(getActivity(), openTableLink, true, null, currentItemId);
							}
							// A type "3" feed is never selected, so the check goes back to the
							// previous selection and is removed from the tapped row.
							if(mPreviouslySelectedFeedIndex >= 0) {
								listViewContainer.setItemChecked(mPreviouslySelectedFeedIndex, true);
							}
							listViewContainer.setItemChecked(position, false);
						} else {
							// Selection is skipped only in multi-pane mode when the tapped feed is
							// already active and a real view was tapped. The delayed
							// performItemClick passes a null view, so it reopens the active feed
							// anyway.
							if (!isMultiPaneDisplay() || (mController.getActiveFeedIndex() != position) || (view == null) ) {
								mPreviouslySelectedFeedIndex = position;
								mController.onReviewFeedSelected(getActivity(), position);
							}
						}
					}
				}
			});

			LayoutApplier.getInstance().applyColors(root);
			
			if (mIsMultiPane) {
				//NOTE: Single choice mode is set only in multi-pane display.
				listViewContainer.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

				// Posted 30 ms later on the current thread's looper, after this method has
				// returned; a negative active index means there is no feed to reopen.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						int index = mController.getActiveFeedIndex();
						if(index >= 0) {
							listViewContainer.performItemClick(null, index, 0);
						}
					}
				}, 30);
			}
			
		}

		return root;
	}

	@Override
	public boolean isMultiPaneDisplay() {
		return mIsMultiPane;
	}

	@Override
	public void setMultiPaneDisplay(boolean multiPaneDisplay) {
		this.mIsMultiPane = multiPaneDisplay;

	}

	private class ReviewArrayAdapter extends ArrayAdapter<IPageData.IPageContent.IChannel> {

		private final int mResource;

		public ReviewArrayAdapter(Context context, int resource, int textViewResourceId, List<IPageData.IPageContent.IChannel> objects) {
			super(context, resource, textViewResourceId, objects);
			mResource = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ReviewViewHolder reviewViewHolder;

			if (convertView == null) {
				LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				convertView = li.inflate(mResource, parent, false);

				// The color tag takes the plain tag slot, so the holder is kept under the
				// R.id.view_holder key instead.
				if (!isMultiPaneDisplay()) {
					convertView.setTag(DEVICE_ITEM_BG_TAG);
				} else {
					convertView.setTag(TABLET_ITEM_BG_TAG);
				}

				reviewViewHolder = new ReviewViewHolder();

				reviewViewHolder.mImage = (ImageView) convertView.findViewById(R.id.image);
				
				reviewViewHolder.assignRatingImageViews(convertView);
				reviewViewHolder.mTitle = (TextView) convertView.findViewById(R.id.title);
				reviewViewHolder.mNumberOfReviews = (TextView) convertView.findViewById(R.id.number_of_reviews);

				convertView.setTag(R.id.view_holder, reviewViewHolder);

				LayoutApplier.getInstance().applyColors(convertView);
			} else {
				reviewViewHolder = (ReviewViewHolder) convertView.getTag(R.id.view_holder);
			}

			// Feed data and channel are both looked up by the same position, so the page contents
			// and the adapter's channel list must share one order.
			IReviewPageData.IReviewFeedData reviewFeedData = mController.getIPageData().getContent(position);

			String title = reviewFeedData.getTitle();
			reviewViewHolder.mTitle.setText(title);

			IReviewPageData.IReviewChannel channel = ((IReviewPageData.IReviewChannel) getItem(position));

			String providerImageUrl = reviewFeedData.getProviderImageUrl();
			ImageLoader.getInstance().loadImage(reviewViewHolder.mImage, providerImageUrl);

			// Type "3" feeds get no header request, so their count text and stars are not updated
			// here.
			if (!"3".equals(reviewFeedData.getType())) {
				final ReviewViewHolder holder = reviewViewHolder;
				channel.getReviewHeader(new IReviewPageData.IReviewCallback() {
					@Override
					public void success(IReviewPageData.IReviewHeader data) {
						if (data != null) {
							String totalReviews = data.getTotalReviews();
							String providerName = data.getProviderName();
							// The count text uses the active feed's custom translation with number
							// and provider parameters, and the header's rating drives the stars.
							HashMap<String, String> params = new HashMap<String, String>();
							params.put(NUMBER_KEY, totalReviews);
							params.put(PROVIDER_KEY, providerName);
							String translatedText = Injector.getInstance().inject(ILocalization.class)
											.getTranslatedString(HTML_TEXT_REVIEWS_REVIEWS_COUNT,
															mController.getActiveFeed().getCustomTranslation(), params);

							holder.mNumberOfReviews.setText(translatedText);
							int rating = data.getRating();
							holder.setRatingImageViews(rating);
						}
					}
				});
			}

			return convertView;
		}

		/**
		 * Parameter names for the number and provider placeholders of the review count string.
		 */
		public static final String NUMBER_KEY = "number";
		public static final String PROVIDER_KEY = "provider";
	}

	private static class ReviewViewHolder extends BaseViewHolder {
		private TextView mTitle;
		private TextView mNumberOfReviews;
	}
}
