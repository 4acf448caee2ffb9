/*
 * Shows a photo album feed as a fixed grid or a staggered grid, with a header row above the
 * photos. The constructor turns the incoming layout code into a row view type index from 0 to 3.
 * That index then picks the stub layout, the row layout, the column count and the image aspect
 * ratio. configureAdapterView stores a shared aspect ratio that bindRow applies to each photo,
 * while the two staggered types instead cycle through a fixed table of ratios by position. A click
 * collects every item of the feed into parallel arrays and opens the gallery at the clicked
 * position.
 */
package com.zalnovio.app.pages.photos;

import android.content.res.Configuration;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.pages.generic.BaseAdapterFragment;
import com.zalnovio.app.pages.photos.data.IPhotosPageData;
import com.zalnovio.app.pages.photos.data.IPhotosPageData.IPhotoHeader;
import com.zalnovio.app.pages.photos.data.IPhotosPageData.IPhotosFeedData;
import com.zalnovio.app.pages.photos.data.IPhotosPageData.IPhotosFeedItemData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.AspectRatioImageView;
import com.zalnovio.app.views.HeaderGridView;
import com.zalnovio.app.views.TwoWayGridView.TwoWayAdapterView;

import java.util.ArrayList;
import java.util.HashMap;

public class PhotosDetailsFragment extends BaseAdapterFragment<IPhotosFeedData, IPhotosFeedItemData> {
	
	private static final String TAG = "PhotosDetailsFragment";
	
	/**
	 * Layout codes as they arrive in mLayoutType, before the constructor remaps them to the
	 * ROW_LAYOUT_TYPE indices.
	 */
	public static final int CP_LAYOUT_TYPE_9 = 9;
	private static final int CP_LAYOUT_TYPE_10 = 10;
    private static final int CP_LAYOUT_TYPE_8 = 8;
    private static final int CP_LAYOUT_TYPE_2 = 2;
	
	private static final String PIC_INFO_SHARE = "{$SSharePhotoSubjectWithTitle}";
	private static final String DATE_FORMAT_FOR_SHARE = "dd/M/yyyy HH:mm:ss";

	/**
	 * Ratios passed to AspectRatioImageView.setAspectRatio for the fixed grids, chosen by layout,
	 * orientation and whether the display is multi-pane.
	 */
	private static final float ROW_LAYOUT_TYPE_2_PORTRAIT_TABLET_IMAGE_ASPECT_RATIO = 0.624F;
	private static final float ROW_LAYOUT_TYPE_2_LANDSCAPE_TABLET_IMAGE_ASPECT_RATIO = 0.6332F;
	private static final float ROW_LAYOUT_TYPE_2_LANDSCAPE_IMAGE_ASPECT_RATIO = 0.6079F;
	private static final float ROW_LAYOUT_TYPE_2_PORTRAIT_IMAGE_ASPECT_RATIO = 0.6323F;
	private static final float ROW_LAYOUT_TYPE_8_IMAGE_ASPECT_RATIO = 1F;
	
	/**
	 * Staggered rows take entry position % 6, so position 7 uses index 1, which is 0.7878, and
	 * position 12 starts again at 1.
	 */
	private final float[] ROW_LAYOUT_TYPE_10_IMAGE_ASPECT_RATIO = new float[] { 1F, 0.7878F, 1.1515F, 1.24242F, 0.6666F, 1.3939F }; 
	
	/**
	 * Static, so every instance of this fragment shares one value. configureAdapterView writes it
	 * and bindRow reads it, and staggered rows overwrite it once per bound row. It stays 0 until
	 * one of them sets it.
	 */
	private static float mImageAspectRatio = 0;
	
	private static final int PHOTOS_PAGE_HEADER = 0;
	
	// process different layouts depending on the layout type
	private static final int ROW_LAYOUT_TYPE_8 = 0;
	/**
	 * These indices are also the keys of getRowViewTypesMap, so each value must stay unique and
	 * match an entry there.
	 */
	private static final int ROW_LAYOUT_TYPE_2 = 1;
	private static final int ROW_LAYOUT_TYPE_10 = 2;
	private static final int ROW_LAYOUT_TYPE_9 = 3;
	
	/**
	 * processNewRowType builds this holder once for each new row view and stores it under
	 * VIEW_HOLDER_TAG, and bindRow reads it back from there. title and timeAgo are null when the
	 * row layout has no such view.
	 */
	private static class PhotosViewHolder {
		AQuery mQuery;
		AspectRatioImageView photo;
		TextView timeAgo;
		TextView title;
	}

	public PhotosDetailsFragment(IPhotosController controller) {
		super(controller);
		
		// override layout type to fit to the row view types map
		if(mLayoutType == CP_LAYOUT_TYPE_8) {
			mLayoutType = ROW_LAYOUT_TYPE_8;
		} else if(mLayoutType == CP_LAYOUT_TYPE_2) {
			mLayoutType = ROW_LAYOUT_TYPE_2;
		} else if(mLayoutType == CP_LAYOUT_TYPE_10) {
			mLayoutType = ROW_LAYOUT_TYPE_10;
		} else if(mLayoutType == CP_LAYOUT_TYPE_9) {
			mLayoutType = ROW_LAYOUT_TYPE_9;
		}
	}
	
	
	@Override
	protected int getLayoutRes() {
		return R.layout.page_list_view;
	}

	@Override
	protected int getStubId() {
		// Types 8 and 2 share the plain grid stub, and the default returns that same stub for any
		// unmapped value.
		switch (mLayoutType) {
		case ROW_LAYOUT_TYPE_8:
		case ROW_LAYOUT_TYPE_2:
			return R.layout.photos_page_grid;
		case ROW_LAYOUT_TYPE_10:
			return R.layout.photos_page_staggered_grid_dynamic;
		case ROW_LAYOUT_TYPE_9:
			return R.layout.photos_page_staggered_grid;
		default:
			return R.layout.photos_page_grid;
		}
	}
	
	@Override
	protected boolean shouldOpenFirstOnMultiPane() {
		return false;
	}

	// the staggered grid layout always uses navigation state 0
	@Override
	public FeedNavigationController getFeedNavigation(int type) {
		if (mLayoutType == ROW_LAYOUT_TYPE_9)
			return super.getFeedNavigation(0);
		return super.getFeedNavigation(type);
	}
	
	@Override
	public void setConfiguration(Configuration configuration) {
		// do nothing
	}
	
	// process the layout required according to the layout type
	@Override
	protected void configureAdapterView(ViewGroup adapterView, Configuration configuration) {
		super.configureAdapterView(adapterView, configuration);

		// Only a HeaderGridView gets column and ratio settings here; any other adapter view keeps
		// the base setup. For types 10 and 9 the ratio is set later, row by row, in bindRow.
		if(adapterView instanceof HeaderGridView) {
			HeaderGridView mGrid = (HeaderGridView) adapterView;
			// Column counts are phone/multi-pane: type 2 uses 1/2 in portrait and 2/4 in
			// landscape; type 8 uses 2/3 in portrait and 3/4 in landscape. Any other orientation
			// value leaves the columns and the ratio unchanged.
			switch (configuration.orientation) {
				case Configuration.ORIENTATION_PORTRAIT:
					if (mLayoutType == ROW_LAYOUT_TYPE_2) {
						if (mIsMultiPane) {
							mGrid.setNumColumns(2);
							mImageAspectRatio = ROW_LAYOUT_TYPE_2_PORTRAIT_TABLET_IMAGE_ASPECT_RATIO;
						}
						else { 
							mGrid.setNumColumns(1);
							mImageAspectRatio = ROW_LAYOUT_TYPE_2_PORTRAIT_IMAGE_ASPECT_RATIO;
						}
					} else if (mLayoutType == ROW_LAYOUT_TYPE_8) {
						if (mIsMultiPane)
							mGrid.setNumColumns(3);
						else {
							mGrid.setNumColumns(2);
						}
						mImageAspectRatio = ROW_LAYOUT_TYPE_8_IMAGE_ASPECT_RATIO;
					}
					break;
				case Configuration.ORIENTATION_LANDSCAPE:
					if (mLayoutType == ROW_LAYOUT_TYPE_2) {
						if (mIsMultiPane) {
							mGrid.setNumColumns(4);
							mImageAspectRatio = ROW_LAYOUT_TYPE_2_LANDSCAPE_TABLET_IMAGE_ASPECT_RATIO;
						}
						else {
							mGrid.setNumColumns(2);
							mImageAspectRatio = ROW_LAYOUT_TYPE_2_LANDSCAPE_IMAGE_ASPECT_RATIO;
						}
						
					} else if (mLayoutType == ROW_LAYOUT_TYPE_8) {
						if (mIsMultiPane)
							mGrid.setNumColumns(4);
						else
							mGrid.setNumColumns(3);
						mImageAspectRatio = ROW_LAYOUT_TYPE_8_IMAGE_ASPECT_RATIO;
					}
					break;
			}
		}
	}
	
	
	@Override
	public int getHeaderType(IPhotosFeedData feedData) {
		return PHOTOS_PAGE_HEADER;
	}
	
	@Override
	public SparseArray<Pair<Integer, Integer>> getHeaderViewTypesMap() {
		SparseArray<Pair<Integer, Integer>> layouts = new SparseArray<Pair<Integer,Integer>>();  
		// The album header is the single header type, so getHeaderType always returns its key, 0.
		layouts.put(PHOTOS_PAGE_HEADER, new Pair<Integer, Integer>(R.layout.photos_page_header, R.layout.photos_page_header_rtl));
		return layouts;
	}
	
	@Override
	public boolean bindHeaderView(View header, IPhotosFeedData feedData, int headerType) {
		String albumName = feedData.getHeader().getAlbumDisplayName();
		((TextView) header.findViewById(R.id.header_text)).setText(albumName);
				
		HashMap<String, String> map = new HashMap<String, String>();
		
		IPhotoHeader feedHeader = feedData.getHeader();
		
		TextView title = (TextView) header.findViewById(R.id.header_text);
		TextView description = (TextView) header.findViewById(R.id.header_desc_text);
		TextView number = (TextView) header.findViewById(R.id.header_num_text);
		
		title.setText(feedHeader.getAlbumDisplayName());
			
		// A negative count hides the number with INVISIBLE, which still reserves its space; zero
		// or more is formatted through ILocalization.
		int photosCount = feedHeader.getTotalPhotosNum();
		
		if (photosCount < 0) {
			number.setVisibility(View.INVISIBLE);
		}
		else {			
			String totalNumOfPhotos = Injector.getInstance().inject(ILocalization.class).formatNumber(photosCount);
			
			// On multi-pane displays the formatted number goes into the translated template under
			// the key "number"; otherwise the bare number is shown.
			if(isMultiPaneDisplay()) {
				map.put("number", totalNumOfPhotos);
				totalNumOfPhotos = getFeedTranslatedString("{$HtmlTextPhotosImagesCount}", map);
			}
			
			number.setText(totalNumOfPhotos);
			
			number.setVisibility(View.VISIBLE);
		}
		
		String albumDescription = feedHeader.getAlbumDescription();
		
		// A blank description is set to GONE so it takes no space; otherwise the description is
		// trimmed before it is shown.
		if (Utils.Strings.isBlankString(albumDescription)){
			description.setVisibility(View.GONE);
		}
		else {
			description.setVisibility(View.VISIBLE);
			description.setText(albumDescription.trim());
		}
		
		if (mLayoutType == ROW_LAYOUT_TYPE_10 || mLayoutType == ROW_LAYOUT_TYPE_9)
		{	
				
				// getResources() needs the fragment to be attached, so side padding is applied
				// only when isAdded() is true; otherwise the header keeps its padding and an error
				// is logged.
				if(isAdded()) {
					
					int leftDimension = (int) getResources().getDimension(R.dimen.photo_header_padding_left);
					int rightDimension = (int) getResources().getDimension(R.dimen.photo_header_padding_right);
					
					int left = Utils.UI.convertDpToPx(leftDimension);
					int right = Utils.UI.convertDpToPx(rightDimension);
					
					header.setPadding(left, 0, right, 0);
				} else {
					
					Utils.Log.e(getClass().getName(), "This is a trick bug related to timing. The Fragment was not added to the activity at this point. " +
							"If we call getResources() we will get an IllegalStateException due to null activity");
				}
			}
		
		return false;
	}

	@Override
	public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
		SparseArray<Pair<Integer, Integer>> map = new SparseArray<Pair<Integer,Integer>>();
		
		// Each pair holds the same layout twice, so both variants resolve to one layout; types 10
		// and 9 share the dynamic item layout.
		map.put(ROW_LAYOUT_TYPE_8, new Pair<Integer, Integer>(R.layout.photos_page_item_boxes, R.layout.photos_page_item_boxes));
		map.put(ROW_LAYOUT_TYPE_2, new Pair<Integer, Integer>(R.layout.photos_page_item_descriptive, R.layout.photos_page_item_descriptive)); 
		map.put(ROW_LAYOUT_TYPE_10, new Pair<Integer, Integer>(R.layout.photos_page_item_dynamic, R.layout.photos_page_item_dynamic));
		map.put(ROW_LAYOUT_TYPE_9, new Pair<Integer, Integer>(R.layout.photos_page_item_dynamic, R.layout.photos_page_item_dynamic));
		
		return map;
	}

	@Override
	public void processNewRowType(View rowView, int rowType) {
		PhotosViewHolder photosViewHolder = new PhotosViewHolder();
		
		photosViewHolder.photo = (AspectRatioImageView) rowView.findViewById(R.id.image);
		
		photosViewHolder.timeAgo = (TextView) rowView.findViewById(R.id.time_ago);
		photosViewHolder.title = (TextView) rowView.findViewById(R.id.title);
		
		// Text alignment is fixed once when the row is created, not on each bind.
		setGravity(photosViewHolder.title);
		setGravity(photosViewHolder.timeAgo);
		
		photosViewHolder.mQuery = new AQuery(rowView);
	
		// store it as a tag to the root
		rowView.setTag(VIEW_HOLDER_TAG, photosViewHolder);
	}
	
	/**
	 * Looks up IAppData on each call and picks RIGHT for RTL, LEFT otherwise; a null view, such as
	 * a layout without that text field, is skipped.
	 */
	private void setGravity(TextView view) {
		IAppData appDataService = Injector.getInstance().inject(IAppData.class);
		int gravity = appDataService.isRtl() ? Gravity.RIGHT : Gravity.LEFT;
		if(view != null) {
			view.setGravity(gravity);	
		}
	}

	@Override
	public void bindRow(View rowView, int rowType, IPhotosFeedItemData obj, int position, ViewGroup viewGroup) {
		PhotosViewHolder photosViewHolder = (PhotosViewHolder) rowView.getTag(VIEW_HOLDER_TAG);
		
		String thumbnail = obj.getThumbnailImage();	
		// A blank thumbnail skips both the ratio update and the image load for this row.
		if(!Utils.Strings.isBlankString(thumbnail)) {
			
			// the staggered layouts cycle through a fixed set of aspect ratios
			if ((mLayoutType == ROW_LAYOUT_TYPE_10) || (mLayoutType == ROW_LAYOUT_TYPE_9)) {
				int posInRatioArr = position % ROW_LAYOUT_TYPE_10_IMAGE_ASPECT_RATIO.length;
				mImageAspectRatio = ROW_LAYOUT_TYPE_10_IMAGE_ASPECT_RATIO[posInRatioArr];
			}
			
			// For fixed grids this is the ratio last stored by configureAdapterView; if it never
			// ran for this layout, the value is still 0 or whatever an earlier row or instance
			// left.
			photosViewHolder.photo.setAspectRatio(mImageAspectRatio);
			
			if(mLayoutType == ROW_LAYOUT_TYPE_2) {
				ImageLoader.getInstance().loadImage(photosViewHolder.photo, thumbnail, Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
			} else {
				ImageLoader.getInstance().loadImage(photosViewHolder.photo, thumbnail, Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
			}
		}
		
		long timeInMilliseconds = obj.getPhotoTime();
		
		IPhotosFeedData feedData = mController.getActiveFeed();
		
		// The time text is written only for a positive timestamp, an active feed and a row that
		// has a time view.
		if (timeInMilliseconds > 0 && feedData != null && photosViewHolder.timeAgo != null) {
			String timeAgo = Utils.DateTime.toTimeAgo(timeInMilliseconds, feedData.getCustomTranslation());
			Utils.Strings.setTextToTextView(timeAgo, photosViewHolder.timeAgo);
		}
		
		if(photosViewHolder.title != null) {
			setValueIfNotEmpty(photosViewHolder.title, obj.getPhotoTitle());
		}
	}

	@Override
	public void onItemClicked(int feedIndex, AdapterView<?> adapterView, View view, int position, long itemID) {		
		ArrayList<String> imageUrls = new ArrayList<String>();
		ArrayList<String> imageTempUrls = new ArrayList<String>();
		ArrayList<String> titles = new ArrayList<String>();
		ArrayList<String> times = new ArrayList<String>();
		
		ArrayList<String> shareInfoTitles = new ArrayList<String>();
		ArrayList<String> shareInfoSubjects = new ArrayList<String>();
		ArrayList<String> shareInfoTexts = new ArrayList<String>();
		
		// The lists are built from every item in the clicked feed, not only the visible ones, so
		// the clicked position indexes into the same arrays.
		IPhotosFeedData currentFeed = mController.getIPageData().getContent(feedIndex);
		
		for(int i = 0; i < currentFeed.getFeedItemsCount(); i++) {			
			try {
				IPhotosFeedItemData item = currentFeed.getFeedItem(i);
				
				// the largest image is the one shown in the gallery
				String imageUrl = item.getLargestImage();
				String imageTempUrl = item.getThumbnailImage();	// use thumbnail for temp url
				String title = item.getPhotoTitle();
				String time = "";
				// A time of 0 or below yields an empty string; otherwise it is formatted with
				// DATE_FORMAT_FOR_SHARE.
				if(item.getPhotoTime() > 0) {
					time = Utils.DateTime.dateStringFromUNIXWithFormat(DATE_FORMAT_FOR_SHARE, item.getPhotoTime());
				}
				String shareInfoTitle = "";
				// The share title is built only when the photo has a non-empty title, which is
				// passed to the template under the key "title".
				if(item.getPhotoTitle() != null && item.getPhotoTitle().length() > 0) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("title",item.getPhotoTitle());
					shareInfoTitle = getFeedTranslatedString(PIC_INFO_SHARE, map);
				}
				String shareInfoSub = null;
				String shareInfoText = null;
				// Without social info, both the share subject and the share text stay empty. With
				// it, the text is the photo title, or the short description when the title is
				// blank.
				if(item.getPhotoSocialInfo() != null) {
					shareInfoSub = item.getPhotoSocialInfo().getEmailSubject();
					shareInfoText = item.getPhotoTitle();
					
					if(Utils.Strings.isBlankString(shareInfoText)) {
						shareInfoText = item.getPhotoSocialInfo().getShortDesc();
					}
				}
				
				// Nulls become empty strings so that every list gets one entry for each item that
				// reads without error, which keeps the arrays aligned.
				imageUrl = imageUrl == null ? "" : imageUrl;
				imageUrls.add(imageUrl);
				imageTempUrl = imageTempUrl == null ? "" : imageTempUrl;
				imageTempUrls.add(imageTempUrl);
				title = title == null ? "" : title;
				titles.add(title);
				time = time == null ? "" : time;
				times.add(time);
				shareInfoTitle = shareInfoTitle == null ? "" : shareInfoTitle;
				shareInfoTitles.add(shareInfoTitle);
				shareInfoSub = shareInfoSub == null ? "" : shareInfoSub;
				shareInfoSubjects.add(shareInfoSub);
				shareInfoText = shareInfoText == null ? "" : shareInfoText;
				shareInfoTexts.add(shareInfoText);
				
			}
			catch(Exception e) {
				Utils.Log.e(TAG, "onItemClicked", e);
			}
		}
	
		// The gallery opens at the clicked position and also receives the photo id of the feed's
		// current item.
		Utils.Navigation.showGallery(getActivity(), position, 
				imageUrls.toArray(new String[imageUrls.size()]), 
				imageTempUrls.toArray(new String[imageTempUrls.size()]), 
				titles.toArray(new String[times.size()]),
				times.toArray(new String[times.size()]), 
				shareInfoTitles.toArray(new String[shareInfoTitles.size()]), 
				shareInfoSubjects.toArray(new String[shareInfoSubjects.size()]), 
				shareInfoTexts.toArray(new String[shareInfoTexts.size()]), currentFeed.getCurrentFeedItem().getPhotoId());
	}
	
	/**
	 * Clicks from a TwoWayAdapterView are ignored by this fragment.
	 */
	@Override
	public void onItemClicked(int feedIndex, TwoWayAdapterView<?> adapterView, View view, int position, long itemID) {
	}
	
}
