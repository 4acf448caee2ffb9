/*
 * Shows one video from the controller's active feed next to a grid of that feed's items. The
 * detail area holds the thumbnail, title, linked description and a combined details line. Clicking
 * a grid item stores its position in the feed and refills the detail views through
 * setActiveVideoItem, so the feed's current index and the shown item stay in step. getLayoutRes
 * picks one of four layouts from the multipane flag and right-to-left direction. setConfiguration
 * then rearranges the views for the current orientation. A share action is registered with the
 * page environment whenever the shown item has social info.
 */
package com.zalnovio.app.pages.video;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.LinkedText;
import com.zalnovio.app.pages.generic.BaseAdapterFragment;
import com.zalnovio.app.pages.twitter.TwitterUtils;
import com.zalnovio.app.pages.video.data.IVideoPageData.IVideoFeedData;
import com.zalnovio.app.pages.video.data.IVideoPageData.IVideoFeedItemData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.CheckedFrameLayout;
import com.zalnovio.app.views.CheckedLinearLayout;
import com.zalnovio.app.views.CheckedRelativeLayout;
import com.zalnovio.app.views.EllipsizingTextView;
import com.zalnovio.app.views.TwoWayGridView.TwoWayAdapterView;
import com.zalnovio.app.views.TwoWayGridView.TwoWayGridView;

import java.util.HashMap;

/**
 *	Retains details and description of a video
 */
public class VideoDetailsFragment extends BaseAdapterFragment<IVideoFeedData, IVideoFeedItemData>{
	/**
	 * Same controller handed to the base class; every read of the active feed and its current
	 * index goes through it.
	 */
	private IVideoController			mController;
	/**
	 * Set only in getLayoutRes and read by onCreateView, onViewCreated, buildActions and
	 * setConfiguration, so it stays false until getLayoutRes has run.
	 */
	private boolean						mIsMulti;
	
	private EllipsizingTextView 		mVideoDescription;
	private TextView 					mVideoTitle;
	private TextView 					mVideoDetails;
	private ImageView 					mVideoImage;
	
	/**
	 * Item now shown in the detail views, replaced by each setActiveVideoItem call. The image
	 * click listener and the share responders read this field when pressed, so they act on
	 * whichever item is shown at that moment.
	 */
	private IVideoFeedItemData			mVideoItemData;
	
	/**
	 * Per-row cache of child views, stored under VIEW_HOLDER_TAG by processNewRowType and read
	 * back in bindRow so binding skips repeated lookups.
	 */
	public static class VideoDetailsHolder {
		ImageView image;
		TextView title;
		TextView count, time, description, videoDuration;
		AQuery 	mQuery;	
	}
	
	/**
	 * Creates a fragment containing a video's details and description.
	 * 
	 * @param controller interface used to read video data from a model
	 */
	public VideoDetailsFragment(IVideoController controller) {
		super(controller);
		mController = controller;
	}
	
	@Override
	protected int getLayoutRes() {
		// Resolved here because layout choice needs it: multipane and RTL together give four
		// layouts, for example multipane with RTL yields the tablet RTL layout.
		mIsMulti = getResources().getBoolean(R.bool.isMultipane);
		return mIsMulti ? mIsRTL ? R.layout.video_details_fragment_tablet_rtl : R.layout.video_details_fragment_tablet
				: mIsRTL ? R.layout.video_details_fragment_rtl : R.layout.video_details_fragment;
	}
	
	@Override
	protected int getStubId() {
		return R.layout.feed_display_grid;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);		
		
		ViewGroup videoLinearLayout = (ViewGroup) root.findViewById(R.id.video);		
		mVideoImage = (ImageView) videoLinearLayout.findViewById(R.id.image);
		mVideoTitle = (TextView) videoLinearLayout.findViewById(R.id.title);
		mVideoDescription = (EllipsizingTextView) videoLinearLayout.findViewById(R.id.description);		
		mVideoDetails = (TextView) videoLinearLayout.findViewById(R.id.count_time_video_details);		
		
		// Must follow the lookups above, since setActiveVideoItem writes into those view fields;
		// it fills them with the feed's current item.
		setActiveVideoItem(mController.getActiveFeed().getCurrentItemIndex());

		if (!mIsMulti) { // Apply layout colors in single pane mode
			LayoutApplier.getInstance().applyColors(root);
		}
		
		return root;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {		
		super.onViewCreated(view, savedInstanceState);
		
		if (mIsMulti) {
			TwoWayGridView gridView = (TwoWayGridView) view.findViewById(R.id.adapter_view);
			// Highlights the grid entry matching the item already shown in the detail views.
			gridView.setSelection(mController.getActiveFeed().getCurrentItemIndex());			

			// getView() is set by the time onViewCreated runs, so setConfiguration does not take
			// its early return here.
			setConfiguration(getResources().getConfiguration());
			
			// Setting feed name
			HashMap<String, String> params = new HashMap<String, String>();
			// Fills the "title" placeholder of the translated "more from channel" string with the
			// feed title.
			params.put("title", mController.getActiveFeed().getTitle());
			TextView moreFrom = ((TextView) view.findViewById(R.id.more_text));
			moreFrom.setText(getFeedTranslatedString("HtmlTextVideoMoreFromChannelTitle", params));
		}
	}

	/**
	 * Fills the detail views from the feed item at the given position and registers a share action
	 * for it. It is called once during view creation and again on each grid click.
	 */
	private void setActiveVideoItem(int position) {
		// Store active feed data
		IVideoFeedData videoFeedData = mController.getActiveFeed();		
		// Get feed entry and setting its data accordingly
		mVideoItemData = videoFeedData.getFeedItem(position);
	
		// A blank image URL sets the placeholder explicitly, so the reused image view does not
		// keep the previous video's thumbnail.
		if (!Utils.Strings.isBlankString(mVideoItemData.getVideoImage())) {
			ImageLoader.getInstance().loadImage(mVideoImage, mVideoItemData.getVideoImage(), Utils.UI.VIDEO_PLACEHOLDER_ICON_ID);
		} else {
			mVideoImage.setImageResource(Utils.UI.VIDEO_PLACEHOLDER_ICON_ID);
		}
		
		// Setting a new listener replaces the old one. A blank video URL makes the click do
		// nothing.
		mVideoImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utils.Strings.isBlankString(mVideoItemData.getVideoUrl())) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mVideoItemData.getVideoUrl()));
	                startActivity(intent);
				}				
			}
		});
		
		setValueIfNotEmpty(mVideoTitle, mVideoItemData.getVideoTitle());
		
		// Links in the description become VideoDetailsLinkedText spans. A blank description clears
		// the view so the previous item's text does not linger.
		if (!Utils.Strings.isBlankString(mVideoItemData.getVideoDescription())) {
			TwitterUtils.setTextLinks(mVideoDescription, mVideoItemData.getVideoDescription(),
									  new VideoDetailsLinkedText(), mVideoDescription.getRootView());
		} else {
			mVideoDescription.setText("");
		}
		// Builds the details line from up to three optional parts. With time phrase T, uploader
		// phrase A and views phrase V it becomes "T A • V". A zero time drops T, a blank uploader
		// drops A and a negative view count drops V. With all three absent, null reaches
		// setValueIfNotEmpty.
		String details = null;
		if (mVideoItemData.getVideoTime() != 0) {
			details = Utils.DateTime.toTimeAgo(mVideoItemData.getVideoTime(), getFeedOverrideTranslation());
		}

		HashMap<String, String> params = new HashMap<String, String>();
		// additionalDetail is reused, first for the uploader phrase and then for the views phrase.
		String additionalDetail = mVideoItemData.getVideoUploader();
		if (!Utils.Strings.isBlankString(additionalDetail)) {
			params.put("author", additionalDetail);
			additionalDetail = getFeedTranslatedString("HtmlTextVideoByAuthor", params);
			if (details != null) {
				details = details + " " + additionalDetail;
			} else {
				details = additionalDetail;
			}
		}

		// Zero views still shows a count; only negative values are treated as absent.
		if (mVideoItemData.getNumberOfViews() >= 0) {
			// Clears the "author" entry from the uploader step so only "number" feeds the views
			// string.
			params.clear();
			params.put("number", Injector.getInstance().inject(ILocalization.class).formatNumber(mVideoItemData.getNumberOfViews()));
			additionalDetail = getFeedTranslatedString("HtmlTextYoutubeViewsCount", params);
			if (details == null) {
				details = additionalDetail;
			} else {
				details = details + " \u2022 " + additionalDetail;
			}
		}

		setValueIfNotEmpty(mVideoDetails, details);
		
		// The share action is built only when the item carries social info.
		if (mVideoItemData.getSocialInfo() != null) {
			final SocialInfo info = mVideoItemData.getSocialInfo();	
			Injector.getInstance().inject(IPageEnvironment.class).addAction(new IPageEnvironment.Action.Builder()
					.setActionResponder(new IPageEnvironment.Action.ActionResponder() {
						@Override
						public void onActionPressed(IPageEnvironment.Action action) {
							// info is captured when the action is built, but the item id is read
							// from mVideoItemData when the action is pressed.
							Utils.UI.openShareIntent(info, null, getActivity(), getFeedOverrideTranslation(), mVideoItemData.getId());
						}
					})
					.setActionTitle("HtmlTextShareButtonText", getFeedOverrideTranslation())
					.setActionIcon(R.drawable.ic_action_share)
					.setActionId(3)
					.setActionPriority(4)
					.build());			
		}
	}	
	
	@Override
	protected void buildActions(IPageEnvironment pageEnvironment) {
		super.buildActions(pageEnvironment);
		
		if (!mIsMulti) {
			pageEnvironment.emptyActions();
		}
		
		// The null check covers calls made before setActiveVideoItem has stored any item.
		if (mVideoItemData != null && mVideoItemData.getSocialInfo() != null) {
			final SocialInfo info = mVideoItemData.getSocialInfo();	
			Injector.getInstance().inject(IPageEnvironment.class).addAction(new IPageEnvironment.Action.Builder()
					.setActionResponder(new IPageEnvironment.Action.ActionResponder() {
						@Override
						public void onActionPressed(IPageEnvironment.Action action) {
							Utils.UI.openShareIntent(info, null, getActivity(), getFeedOverrideTranslation(), mVideoItemData.getId());
						}
					})
					.setActionTitle("HtmlTextShareButtonText", getFeedOverrideTranslation())
					.setActionIcon(R.drawable.ic_action_share)
					.setActionId(3)
					.setActionPriority(4)
					.build());			
		}
	}
	
	@Override
	protected boolean shouldHaveOverlay() {
		return true;
	}
	
	@Override
	protected boolean shouldOverrideOverlay() {
		return false;
	}
	
	/**
	 * A single row type, 0, mapped to a pair of grid item layouts: the standard one and the one
	 * named for right-to-left.
	 */
	@Override
	public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
		SparseArray<Pair<Integer, Integer>> layouts = new SparseArray<Pair<Integer, Integer>>();
        layouts.put(0, new Pair<Integer, Integer>(R.layout.video_details_page_grid_item, R.layout.video_details_page_grid_item_rtl));
        return layouts;
	}	
	
	@Override
    public void processNewRowType(View rowView, int rowType) {
		VideoDetailsHolder videoDetailsHolder = new VideoDetailsHolder();
	    videoDetailsHolder.image = (ImageView) rowView.findViewById(R.id.image);
	    videoDetailsHolder.title = (TextView) rowView.findViewById(R.id.title);
	    videoDetailsHolder.count = (TextView) rowView.findViewById(R.id.count);
	    videoDetailsHolder.time = (TextView) rowView.findViewById(R.id.time);
	    videoDetailsHolder.description = (TextView) rowView.findViewById(R.id.description);
	    videoDetailsHolder.videoDuration = (TextView) rowView.findViewById(R.id.duration);

	    videoDetailsHolder.mQuery = new AQuery(rowView);
	    
	    rowView.setTag(VIEW_HOLDER_TAG, videoDetailsHolder);
	}

    @Override
    public void bindRow(View rowView, int rowType, IVideoFeedItemData object, int position, ViewGroup viewGroup) {
    	VideoDetailsHolder videoDetailsHolder = (VideoDetailsHolder) rowView.getTag(VIEW_HOLDER_TAG);
		
    	if (!Utils.Strings.isBlankString(object.getVideoImage())) {
			ImageLoader.getInstance().loadImage(videoDetailsHolder.image, object.getVideoImage(), Utils.UI.VIDEO_PLACEHOLDER_ICON_ID);
		}
	
    	setValueIfNotEmpty(videoDetailsHolder.title, object.getVideoTitle());
	    
    	Configuration config = getResources().getConfiguration();
    	CheckedLinearLayout itemLayout = (CheckedLinearLayout) rowView.findViewById(R.id.video_list_item_root);
    	CheckedFrameLayout paddingLayout = (CheckedFrameLayout) rowView.findViewById(R.id.video_list_item_padding_layout);
    	int padding = Utils.UI.convertDpToPx(12);
    	ViewGroup.LayoutParams params = itemLayout.getLayoutParams();
    	CheckedFrameLayout imageContainer = (CheckedFrameLayout) rowView.findViewById(R.id.image_container);
    	ViewGroup.LayoutParams imageContainerParams = (ViewGroup.LayoutParams) imageContainer.getLayoutParams();
    	TextView videoDescription = (TextView) rowView.findViewById(R.id.description);
    	LinearLayout.LayoutParams videoDescriptionsParams = (LinearLayout.LayoutParams) videoDescription.getLayoutParams();
    	View countTimeDeviderView = (View) rowView.findViewById(R.id.count_time_devider);
    	CheckedLinearLayout textContainer = (CheckedLinearLayout) rowView.findViewById(R.id.text_container);
    	
    	switch (config.orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				
				// In RTL portrait the text container is brought to the front and the 12 dp padding
				// moves to the right edge.
				if (mIsRTL) {
					itemLayout.bringChildToFront(textContainer);
					paddingLayout.setPadding(0, 0, padding, 0);
				} else {
					paddingLayout.setPadding(padding, 0, 0, 0);
				}
				
				itemLayout.setOrientation(LinearLayout.VERTICAL);
				params.height = Utils.UI.convertDpToPx(262);
				params.width = Utils.UI.convertDpToPx(241);
				imageContainerParams.height = Utils.UI.convertDpToPx(136);
				imageContainerParams.width = Utils.UI.convertDpToPx(241);
				videoDescriptionsParams.setMargins(0, 0, 0, Utils.UI.convertDpToPx(9));
				videoDetailsHolder.description.setVisibility(View.VISIBLE);
				videoDetailsHolder.time.setVisibility(View.VISIBLE);
				// The time is prefixed with a middle dot and two spaces to separate it from the
				// count beside it.
				setValueIfNotEmpty(videoDetailsHolder.time, "\u00b7" + "  " + Utils.DateTime.toTimeAgo(object.getVideoTime(), getFeedOverrideTranslation()));
				setValueIfNotEmpty(videoDetailsHolder.description, object.getVideoDescription());
				countTimeDeviderView.setVisibility(View.VISIBLE);
				
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				// In RTL landscape the image container is brought to the front instead of the
				// text.
				if (mIsRTL) {
					itemLayout.bringChildToFront(imageContainer);
				}
				paddingLayout.setPadding(padding, 0, padding, padding);
				itemLayout.setOrientation(LinearLayout.HORIZONTAL);
				params.height = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 78, getResources().getDisplayMetrics());
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
				imageContainerParams.height = Utils.UI.convertDpToPx(78);
				imageContainerParams.width = Utils.UI.convertDpToPx(140);
				videoDescriptionsParams.setMargins(0, Utils.UI.convertDpToPx(5), 0, 0);
				videoDetailsHolder.description.setVisibility(View.GONE);
				videoDetailsHolder.time.setVisibility(View.GONE);
				countTimeDeviderView.setVisibility(View.GONE);
				break;
		}    	
    	
    	// Same views rule as the detail line: a negative count leaves viewCounts null.
    	String viewCounts = null;
		if (object.getNumberOfViews() >= 0) {
			HashMap<String, String> translationParams = new HashMap<String, String>();
			translationParams.put("number", Injector.getInstance().inject(ILocalization.class).formatNumber(object.getNumberOfViews()));
			viewCounts = getFeedTranslatedString("HtmlTextYoutubeViewsCount", translationParams);
		}
	
		setValueIfNotEmpty(videoDetailsHolder.count, viewCounts);
	    	    
	    setValueIfNotEmpty(videoDetailsHolder.title, object.getVideoTitle());
	    setValueIfNotEmpty(videoDetailsHolder.videoDuration, object.getVideoDuration());
    }
    
	/**
	 * Only the two-way grid's click overload below acts on clicks.
	 */
	@Override
	public void onItemClicked(int feedIndex, AdapterView<?> adapterView,
			View view, int position, long itemId) {
		// Clicks from this adapter view are not handled
	}


    @Override
    public void onItemClicked(int feedIndex, TwoWayAdapterView<?> adapterView, View view, int position, long itemId) {
    	// The feed's index is updated before the views are refilled. Later reads through the
    	// controller, such as link clicks in the description, then see the clicked item.
    	mController.getActiveFeed().setCurrentItemIndex(position);
    	setActiveVideoItem(position);
    }

    @Override
	public void setConfiguration(Configuration configuration) {
		View root = getView();
		
		if (root == null) {
			return;
		}

		// Multipane portrait stacks details, a horizontal divider and the "more" grid in one
		// vertical column, with the grid set to one row. Landscape places them side by side with a
		// vertical divider and sets the grid to one column.
		if (mIsMulti) {
			CheckedRelativeLayout moreLayout = (CheckedRelativeLayout) root.findViewById(R.id.more);
			ScrollView scrollViewVideoDetailsView = (ScrollView) root.findViewById(R.id.scroll_view_video_details);
			View videoDetailsDeviderHorizontalView = (View) root.findViewById(R.id.video_details_devider_horizontal);
			CheckedRelativeLayout moreLayoutView = (CheckedRelativeLayout) root.findViewById(R.id.more);
			CheckedLinearLayout mainLayout = (CheckedLinearLayout) root.findViewById(R.id.main_video_details);
			LinearLayout.LayoutParams moreLayoutParams = (LinearLayout.LayoutParams) moreLayout.getLayoutParams();
			TwoWayGridView mGrid = (TwoWayGridView) root.findViewById(R.id.adapter_view);
			mGrid.setPadding(0, 0, 0, 0);
			View horizontalDivider = (View) root.findViewById(R.id.video_details_devider_horizontal);
			View verticalDivider = (View) root.findViewById(R.id.video_details_devider_vertical);
			View countTimeVideoDetailsLayout = (View) root.findViewById(R.id.count_time_video_details);
			LinearLayout.LayoutParams countTimeVideoDetailsParams = (LinearLayout.LayoutParams) countTimeVideoDetailsLayout.getLayoutParams();
			FrameLayout moreTextLayout = (FrameLayout) root.findViewById(R.id.more_text_container);
			RelativeLayout.LayoutParams moreTextLayoutParams = (RelativeLayout.LayoutParams) moreTextLayout.getLayoutParams();
			
			switch (configuration.orientation) {			
				case Configuration.ORIENTATION_PORTRAIT:
					if (mIsRTL) {
						// RTL sets the child order explicitly: portrait uses scroll view, divider,
						// then "more"; landscape reverses it so "more" comes first. The LTR branch
						// keeps the inflated order.
						mainLayout.removeAllViewsInLayout();
						mainLayout.addView(scrollViewVideoDetailsView, 0);
						mainLayout.addView(videoDetailsDeviderHorizontalView, 1);
						mainLayout.addView(moreLayoutView, 2);
						moreTextLayoutParams.setMargins(0, 0, Utils.UI.convertDpToPx(12), Utils.UI.convertDpToPx(4));
					} else {
						moreTextLayoutParams.setMargins(Utils.UI.convertDpToPx(12), 0, 0, Utils.UI.convertDpToPx(4));
					}
					
					mainLayout.setOrientation(LinearLayout.VERTICAL);
					mainLayout.setPadding(0, 0, 0, Utils.UI.convertDpToPx(12));					
					
					moreLayoutParams.setMargins(0, 0, 0, 0); // no top margin

					mGrid.setScrollDirectionPortrait(1);
					mGrid.setNumRows(1);
					
					horizontalDivider.setVisibility(View.VISIBLE);
					verticalDivider.setVisibility(View.GONE);
					
					countTimeVideoDetailsParams.setMargins(0, 0, 0, Utils.UI.convertDpToPx(8));
					
					break;
				case Configuration.ORIENTATION_LANDSCAPE:
					mGrid.setVerticalFadingEdgeEnabled(true);
					
					if (mIsRTL) {
						mainLayout.removeAllViewsInLayout();
						mainLayout.addView(moreLayoutView, 0);
						mainLayout.addView(videoDetailsDeviderHorizontalView, 1);
						mainLayout.addView(scrollViewVideoDetailsView, 2);
						moreTextLayoutParams.setMargins(0, Utils.UI.convertDpToPx(4), Utils.UI.convertDpToPx(12), Utils.UI.convertDpToPx(6));
					} else {
						moreTextLayoutParams.setMargins(Utils.UI.convertDpToPx(12), Utils.UI.convertDpToPx(4), 0, Utils.UI.convertDpToPx(6));
					}
					
					
					mGrid.setScrollDirectionLandscape(0);
					mGrid.setNumColumns(1);
					
					horizontalDivider.setVisibility(View.GONE);
					verticalDivider.setVisibility(View.VISIBLE);
					
					mainLayout.setOrientation(LinearLayout.HORIZONTAL);
					mainLayout.setPadding(0, 0, 0, 0);					
					
					
					moreLayoutParams.setMargins(0, Utils.UI.convertDpToPx(1), 0, 0);
					
					countTimeVideoDetailsParams.setMargins(0, 0, 0, Utils.UI.convertDpToPx(2));
					
					break;
			}
			
		} else {
			// Setting image height according to orientation
			ImageView videoImage = (ImageView) root.findViewById(R.id.image);
			ViewGroup.LayoutParams videoImageParams = videoImage.getLayoutParams();
			View timeViewsLayout = (View) root.findViewById(R.id.count_time_video_details);
			LinearLayout.LayoutParams timeViewLayoutParams = (LinearLayout.LayoutParams) timeViewsLayout.getLayoutParams();
			
			// Single pane only resizes the thumbnail, 165 dp tall in portrait and 135 dp in
			// landscape; the details margins are the same in both.
			switch (configuration.orientation) {			
				case Configuration.ORIENTATION_PORTRAIT:
					videoImageParams.height = Utils.UI.convertDpToPx(165);
					timeViewLayoutParams.setMargins(0, Utils.UI.convertDpToPx(1), 0, Utils.UI.convertDpToPx(3));
					
					break;
				case Configuration.ORIENTATION_LANDSCAPE:
					videoImageParams.height = Utils.UI.convertDpToPx(135);
					timeViewLayoutParams.setMargins(0, Utils.UI.convertDpToPx(1), 0, Utils.UI.convertDpToPx(3));
					break;
			}
		}
	}
	
	/**
	 * Link span for the description. newInstance gives a fresh span per link. A tap opens mLink in
	 * the internal browser, passing the id of the feed's current item.
	 */
	private class VideoDetailsLinkedText extends LinkedText {
		@Override
		public LinkedText newInstance() {
			return new VideoDetailsLinkedText();
		}

		@Override
		public void onClick(View widget) {
			Utils.Navigation.openInternalBrowser(getActivity(), mLink, true, null, mController.getActiveFeed().getCurrentFeedItem().getId());
		}		
	}
	
	@Override
	public FeedNavigationController getFeedNavigation(int state) {
		return super.getFeedNavigation(0); // always uses state 0, whatever is requested
	}

}
