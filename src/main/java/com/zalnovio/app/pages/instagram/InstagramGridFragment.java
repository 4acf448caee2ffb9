/*
 * Shows an Instagram feed as a grid of square thumbnails under a profile header, building on the
 * generic adapter fragment. The header binds the name, the profile picture and three counts. Each
 * count is formatted through the injected localization and paired with a translated label. Tapping
 * the followers or following label opens an inner fragment for that relation and sends a usage.
 * Each row view gets a view holder once, when it is created, and its thumbnail is rebound on every
 * bind. A tapped row becomes the feed's current item before the details fragment opens. The grid's
 * column count follows the orientation and multi-pane mode.
 */
package com.zalnovio.app.pages.instagram;

import android.content.res.Configuration;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.pages.generic.BaseAdapterFragment;
import com.zalnovio.app.pages.instagram.IInstagramController.InstagramFragmentType;
import com.zalnovio.app.pages.instagram.data.IInstagramPageData;
import com.zalnovio.app.pages.instagram.data.IInstagramPageData.IInstagramFeedData;
import com.zalnovio.app.pages.instagram.data.IInstagramPageData.IInstagramFeedItemData;
import com.zalnovio.app.pages.instagram.data.IInstagramPageData.IInstagramHeader;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.AspectRatioImageView;
import com.zalnovio.app.views.HeaderGridView;
import com.zalnovio.app.views.TwoWayGridView.TwoWayAdapterView;

import java.util.HashMap;

public class InstagramGridFragment extends BaseAdapterFragment<IInstagramFeedData, IInstagramFeedItemData> {
	
	/**
	 * Each token is resolved by getFeedTranslatedString into the label text shown beside its
	 * count.
	 */
	private static final String HTML_TEXT_INSTAGRAM_PHOTOS_COUNT = "{$HtmlTextInstagramPhotosCount}";
	private static final String HTML_TEXT_INSTAGRAM_FOLLOWERS_COUNT = "{$HtmlTextInstagramFollowersCount}";
	private static final String HTML_TEXT_INSTAGRAM_FOLLOWING_COUNT = "{$HtmlTextInstagramFollowingCount}";
	
	/**
	 * A ratio of 1.0 keeps every thumbnail square.
	 */
	private static final float IMAGE_ASPECT_RATIO = 1.0f;
	
	public InstagramGridFragment(IInstagramController controller) {
		super(controller);
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.page_list_view;
	}
	
	@Override
	public SparseArray<Pair<Integer, Integer>> getHeaderViewTypesMap() {
		SparseArray<Pair<Integer, Integer>> layouts = new SparseArray<Pair<Integer,Integer>>();
		// Only header type 0 is registered, and the pair holds its left-to-right and right-to-left
		// layouts.
		layouts.put(0, new Pair<Integer, Integer>(R.layout.instagram_page_header_ltr, R.layout.instagram_page_header_rtl));
		return layouts;
	}
	
	@Override
	public boolean bindHeaderView(View header_view, IInstagramFeedData feed,
			int headerViewType) {
		// With no header, nothing is bound and the method still returns false.
		IInstagramHeader instagram_header = feed.getHeader();
		
		if (instagram_header != null) {
			String display_name = instagram_header.getDisplayName();
			String user_name = instagram_header.getUsername();
			String profile_picture_url = instagram_header.getProfilePictureUrl();
			int total_followers = instagram_header.getTotalFollowers();
			int total_followings = instagram_header.getTotalFollows();
			int total_media = instagram_header.getTotalPhotos();
			
			TextView title = (TextView)header_view.findViewById(R.id.title);
			ImageView image = (ImageView)header_view.findViewById(R.id.image);
			TextView totalPhotos = (TextView)header_view.findViewById(R.id.totalPhotos);
			TextView photos = (TextView)header_view.findViewById(R.id.photos);
			TextView totalFollowers = (TextView)header_view.findViewById(R.id.totalFollowers);
			TextView followers = (TextView)header_view.findViewById(R.id.followers);
			TextView totalFollowing = (TextView)header_view.findViewById(R.id.totalFollowing);
			TextView following = (TextView)header_view.findViewById(R.id.following);
			
			Utils.Strings.setTextToTextView(display_name, title, user_name);
			Utils.Strings.setImageUrlToImageView(profile_picture_url, image);
			
			ILocalization localization = (ILocalization) Injector.getInstance().inject(ILocalization.class);
			
			// The map stays empty and is shared by all three translation lookups below.
			HashMap<String, String> paramsMap = new HashMap<String, String>();
			String formattedNumber = localization.formatAsUnits(total_media);
			Utils.Strings.setTextToTextView(formattedNumber, totalPhotos);
			
			String translation = getFeedTranslatedString(HTML_TEXT_INSTAGRAM_PHOTOS_COUNT, paramsMap);
			Utils.Strings.setTextToTextView(translation, photos);
			
			formattedNumber = localization.formatAsUnits(total_followers);
			Utils.Strings.setTextToTextView(formattedNumber, totalFollowers);
			// The listener goes on the label view, not the number view, so only a tap on the label
			// text opens the followers list.
			followers.setOnClickListener(createClickListener(InstagramFragmentType.FOLLOWERS));
			
			translation = getFeedTranslatedString(HTML_TEXT_INSTAGRAM_FOLLOWERS_COUNT, paramsMap);
			Utils.Strings.setTextToTextView(translation, followers);
			
			formattedNumber = localization.formatAsUnits(total_followings);
			Utils.Strings.setTextToTextView(formattedNumber, totalFollowing);
			following.setOnClickListener(createClickListener(InstagramFragmentType.FOLLOWING));
			
			translation = getFeedTranslatedString(HTML_TEXT_INSTAGRAM_FOLLOWING_COUNT, paramsMap);
			Utils.Strings.setTextToTextView(translation, following);
		}
		
		return false;
	}
	
	/**
	 * The feed is read from the controller when the tap happens, not captured at bind time, so the
	 * listener acts on whichever feed is current then.
	 */
	private OnClickListener createClickListener(final InstagramFragmentType fragmentType) {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				IInstagramFeedData feed = (IInstagramFeedData) mController.getIPageData().getCurrentContent();
				((IInstagramController)mController).openInnerFragment(getActivity(), fragmentType, feed, feed.getUserName());
				// Any type other than FOLLOWERS, for example FOLLOWING, is reported as "follows".
				String relationType = (fragmentType == InstagramFragmentType.FOLLOWERS ? "followed-by" : "follows");
				Utils.Usages.sendItemViewUsage(feed.getUserName(), true, relationType, null);
			}
		};
	}

	@Override
	public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
		SparseArray<Pair<Integer, Integer>> layouts = new SparseArray<Pair<Integer,Integer>>();
		// A single row type that uses the same layout in both directions.
		layouts.put(0, new Pair<Integer, Integer>(R.layout.instagram_page_item_boxes, R.layout.instagram_page_item_boxes));
		return layouts;
	}
	
	@Override
	public void processNewRowType(View view, int row_view_type) {
		// The holder is made only for a newly created row view, and bindRow later reads it back
		// through VIEW_HOLDER_TAG, so a row must pass through here before it is bound.
		InstagramViewHolder viewHolder = new InstagramViewHolder();
		viewHolder.mImage = (AspectRatioImageView)view.findViewById(R.id.image);
		
		view.setTag(VIEW_HOLDER_TAG, viewHolder);
	}
	
	@Override
	public void bindRow(View view,
			int rowType, IInstagramFeedItemData item, int position, ViewGroup parent) {
		InstagramViewHolder viewHolder = (InstagramViewHolder)view.getTag(VIEW_HOLDER_TAG);
		
		// Clear data
		viewHolder.mImage.setVisibility(View.GONE);
		
		// The image was hidden first, so a recycled view shows no stale thumbnail when the item or
		// its URL is null.
		if (item != null) {
			String imageUrl = item.getThumbnailImage();
			if (imageUrl != null) {
				viewHolder.mImage.setAspectRatio(IMAGE_ASPECT_RATIO);
				
				// The placeholder icon is shown while the thumbnail loads.
				ImageLoader.getInstance().loadImage(viewHolder.mImage, imageUrl, Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
				viewHolder.mImage.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onItemClicked(int currentFeedIndex, AdapterView<?> parent, View view, int position,
			long id) {
		// The feed is looked up by the index passed in, and setting the tapped position as its
		// current item makes getCurrentFeedItem in the usage call return that same item.
		IInstagramFeedData feed = (IInstagramFeedData) mController.getIPageData().getContent(currentFeedIndex);
		feed.setCurrentItemIndex(position);
		
		((IInstagramController) mController).openInnerFragment(getActivity(), InstagramFragmentType.DETAILS, feed, feed.getUserName());
		Utils.Usages.sendItemViewUsage(feed.getCurrentFeedItem().getId(), false, "image", null);
	}
	
	/**
	 * Clicks coming from a TwoWayAdapterView do nothing here.
	 */
	@Override
	public void onItemClicked(int currentFeedIndex, TwoWayAdapterView<?> parent, View view, int position,
			long id) {
	}
	
	@Override
	protected void configureAdapterView(ViewGroup adapterView, Configuration newConfig) {
		super.configureAdapterView(adapterView, newConfig);
		
		// Only a HeaderGridView gets a column count. For example, portrait gives 3 columns in
		// single pane and 4 in multi-pane, and landscape gives 5 and 6. Any other orientation
		// leaves the count unchanged.
		if (adapterView instanceof HeaderGridView) {
			HeaderGridView mGrid = (HeaderGridView)adapterView;
			
			switch (newConfig.orientation) {
				case Configuration.ORIENTATION_LANDSCAPE:
					if (mIsMultiPane) {
						mGrid.setNumColumns(6);
					}
					else {
						mGrid.setNumColumns(5);
					}
					
					break;
				case Configuration.ORIENTATION_PORTRAIT:
					if (mIsMultiPane) {
						mGrid.setNumColumns(4);
					}
					else {
						mGrid.setNumColumns(3);
					}
					
					break;
			}
		}
	}
	
	@Override
	public void setConfiguration(Configuration configuration) {
	}
	
	@Override
	protected int getStubId() {
		return R.layout.instagram_page_grid;
	}
	
	@Override
	public void setMultiPaneDisplay(boolean isMultiPane) {
		// configureAdapterView reads this flag to choose the column count, so a change takes
		// effect the next time the grid is configured.
		mIsMultiPane = isMultiPane;
	}
	
	@Override
	public boolean isMultiPaneDisplay() {
		return mIsMultiPane;
	}
	
	@Override
	public boolean shouldSendItemViewUsage() {
		// Usage for the header taps and the thumbnail taps is sent from this class's own click
		// handlers.
		return false;
	}
	
	@Override
	protected boolean shouldOpenFirstOnMultiPane() {
		return false;
	}
	
	/**
	 * Caches the row's image view so that binding skips the findViewById lookup.
	 */
	private static class InstagramViewHolder {
		public AspectRatioImageView mImage;
	}

}
