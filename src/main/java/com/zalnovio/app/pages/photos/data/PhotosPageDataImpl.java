/*
 * Builds the photos page from JSON. The page wraps a single feed, and that feed sends a request
 * carrying its type, user name and extra params. One shared response handler turns each result
 * into a new album header plus a list of photo items, taking values from the previous header for
 * any header fields the response leaves out. The feed's channel supplies up to six thumbnails,
 * taken first from items already loaded, then from its cached array, and otherwise from a fresh
 * fetch.
 */
package com.zalnovio.app.pages.photos.data;

import android.text.TextUtils;
import android.util.Pair;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page data for the Photos page.
 * Feed items are photo items extracted from "photos" json array in the photos json data.
 * Feed header is header that displayed at the top. The header holds album and photos info.
 */
public class PhotosPageDataImpl 
		extends PageDataImpl<IPhotosPageData.IPhotosFeedData>
		implements IPhotosPageData  {

	public PhotosPageDataImpl(JSONObject pageDataJson) {
		super(pageDataJson);
	}
	
	@Override
	protected IPhotosFeedData buildContentData(JSONObject feed) {
		// A null feed object produces no content data rather than an empty feed.
		return feed != null ? new PhotosFeedImpl(feed) : null;
	}

	@Override
	protected int getDefaultFeedNavigation() {
		return 4;
	}

	/**
	 * Implementation of {@link IPhotosFeedItemData}
	 */
	private static class PhotosFeedItemDataImpl 
			implements IPhotosFeedItemData {

		//JSON keys
		private static final String ID_KEY = "id";
		private static final String TITLE_KEY = "title";
		private static final String DESCRIPTION_KEY = "description";
		private static final String LARGE_IMAGE_KEY = "largeImage";
		private static final String MEDIUM_IMAGE_KEY = "mediumImage";
		private static final String SMALL_IMAGE_KEY = "smallImage";
		private static final String PHOTO_TIME_KEY = "photoTime";
		private static final String SOCIAL_INFO_KEY = "socialInfo";
		
		private String mPhotoTitle;
		private String mPhotoDescription;
		private String mPhotoId;
		private String mPhotoLargeImage;
		private String mPhotoMediumImage;
		private String mPhotoSmallImage;
		private long mPhotoTime;
		private SocialInfo mSocialInfo;
		
		/**
		 * Each field is read straight from the photo object; photoTime falls back to 0 when it is
		 * missing or not numeric.
		 */
		public PhotosFeedItemDataImpl(JSONObject photoData) {
			mPhotoTitle = ParseUtils.getStringValueNotNull(photoData, TITLE_KEY);
			mPhotoDescription = ParseUtils.getStringValueNotNull(photoData, DESCRIPTION_KEY);
			mPhotoId = ParseUtils.getStringValueNotNull(photoData, ID_KEY);			
			mPhotoLargeImage = ParseUtils.getStringValueNotNull(photoData, LARGE_IMAGE_KEY);
			mPhotoMediumImage = ParseUtils.getStringValueNotNull(photoData, MEDIUM_IMAGE_KEY);
			mPhotoSmallImage = ParseUtils.getStringValueNotNull(photoData, SMALL_IMAGE_KEY);
			mPhotoTime = photoData.optLong(PHOTO_TIME_KEY, 0);
			// getJSONObject throws when socialInfo is absent or is not an object; the exception is
			// swallowed, so mSocialInfo stays null and getPhotoSocialInfo returns null.
			try {
				mSocialInfo = SocialInfo.build(photoData.getJSONObject(SOCIAL_INFO_KEY));
			} catch (JSONException e) {
			}
		}
		
		@Override
		public String getPhotoTitle() {
			return mPhotoTitle;
		}

		@Override
		public String getPhotoDescription() {
			return mPhotoDescription;
		}

		@Override
		public String getPhotoId() {
			return mPhotoId;
		}

		/**
		 * Returns the first non-empty image in the order large, medium, small; e.g. an empty large
		 * image with "m.jpg" as medium gives "m.jpg". The small image is returned even when it is
		 * empty as well.
		 */
		@Override
		public String getLargestImage() {
			String largestImage;
			if (!TextUtils.isEmpty(mPhotoLargeImage)) {
				largestImage = mPhotoLargeImage;
			} else if (!TextUtils.isEmpty(mPhotoMediumImage)) {
				largestImage = mPhotoMediumImage;
			} else {
				largestImage = mPhotoSmallImage;
			}
			return largestImage;
		}

		/**
		 * Uses the same fallback as getLargestImage but prefers medium over large, so a photo that
		 * has both returns the medium one; small is the last resort.
		 */
		@Override
		public String getThumbnailImage() {
			String thumbnailImage;
			if (!TextUtils.isEmpty(mPhotoMediumImage)) {
				thumbnailImage = mPhotoMediumImage;
			} else if (!TextUtils.isEmpty(mPhotoLargeImage)) {
				thumbnailImage = mPhotoLargeImage;
			} else {
				thumbnailImage = mPhotoSmallImage;
			}
			return thumbnailImage;
		}

		@Override
		public long getPhotoTime() {
			return mPhotoTime;
		}

		@Override
		public SocialInfo getPhotoSocialInfo() {
			return mSocialInfo;
		}
		
	}
	
	/**
	 * Implementation of {@link IPhotoHeader}
	 */
	private static class PhotosAlbumHeaderImpl 
			implements IPhotoHeader {
		
		/**
		 * PhotosFeedImpl and its response handler assign these fields directly. mImageUrl stays
		 * null and mTotalPhotos stays 0 until a response has been parsed.
		 */
		private String mTitle;
		private String mDescription;
		private String mAlbumDisplayName;
		private String mImageUrl;
		private int mTotalPhotos = 0;

		public PhotosAlbumHeaderImpl() {
		}

		@Override
		public String getAlbumName() {
			return mTitle;
		}

		@Override
		public String getAlbumDescription() {
			return mDescription;
		}

		@Override
		public String getCoverPhotoUrl() {
			return mImageUrl;
		}

		@Override
		public String getAlbumDisplayName() {
			return mAlbumDisplayName;
		}

		@Override
		public int getTotalPhotosNum() {
			return mTotalPhotos;
		}
		
	}
	
	/**
	 * Implementation of {@link IPhotosFeedData} 
	 */
	public static class PhotosFeedImpl extends PageFeedImpl<IPhotoHeader, IPhotosFeedItemData>
			implements IPhotosFeedData {

		private static final String PHOTOS_SERVICE_NAME = "CMS_PHOTOS_GET";
		
		//JSON Keys
		private static final String TYPE_KEY = "type";
		private static final String USER_NAME_KEY = "userName";
		private static final String PARAMS_KEY = "params";
		private static final String ALBUM_NAME_KEY = "albumName";
		private static final String ALBUM_DISPLAY_NAME_KEY = "albumDisplayName";
		private static final String DESCRIPTION_KEY = "description";
		private static final String COVER_PHOTO_URL_KEY = "coverPhotoUrl";
		private static final String TOTAL_PHOTOS_KEY = "totalPhotos";
		private static final String OPEN_SEARCH_KEY = "opeanSearch";
		private static final String TOTAL_RESULTS_KEY = "TotalResults";
		private static final String PHOTOS_KEY = "photos";
		private static final String PARAM_EXTRA_INFO_KEY = "extraInfo";
		
		private String mType;
		private String mUserName = "undefined";
		private JSONObject mParams;
		/**
		 * Created lazily by getResponseHandler and shared by every PhotosFeedImpl; it keeps no
		 * per-feed state and uses only the result and previous header it is handed.
		 */
		private static IResponseHandler<IPhotoHeader, IPhotosFeedItemData> sParseHandler = null;
		
		public PhotosFeedImpl(JSONObject feedJson) {
			super(feedJson);
			if (feedJson != null) {
				mType = ParseUtils.getStringValueNotNull(feedJson, TYPE_KEY);
				mUserName = ParseUtils.getStringValueNotNull(feedJson, USER_NAME_KEY, 
						mUserName);
				mParams = feedJson.optJSONObject(PARAMS_KEY);
			}
			// A null feed, or a params entry that is absent or not an object, leaves mParams null;
			// an empty object takes its place so that getParams can call toString on it.
			if (mParams == null) {
				mParams = new JSONObject();
			}
			// Starting header before any response arrives: the title comes from the inherited
			// mTitle, the display name copies it, and the cover URL and photo count are left
			// unset.
			PhotosAlbumHeaderImpl header = new PhotosAlbumHeaderImpl();
			header.mTitle = mTitle;
			header.mDescription = ParseUtils.getStringValueNotNull(feedJson, 
					DESCRIPTION_KEY, null);
			header.mAlbumDisplayName = header.mTitle;
			mHeaderData = header;
		}

		@Override
		protected String getServiceMapKey() {
			return PHOTOS_SERVICE_NAME;
		}

		@Override
		protected void getParams(JSONObject params) throws JSONException {
			// The extra params are sent as their JSON text under extraInfo, not as a nested
			// object; e.g. a params object {"a":1} goes out as a string value.
			params.put(TYPE_KEY, mType);
			params.put(USER_NAME_KEY, mUserName);
			params.put(PARAM_EXTRA_INFO_KEY, mParams.toString());
		}

		@Override
		public IResponseHandler<IPhotoHeader, IPhotosFeedItemData> getResponseHandler() {
			if (sParseHandler == null) {
				sParseHandler = new IResponseHandler<IPhotoHeader, IPhotosFeedItemData>() {

					@Override
					protected Pair<IPhotoHeader, List<IPhotosFeedItemData>>
							parseResult(JSONObject result, IPhotoHeader previousHeader) {
						// A fresh header is built on each parse. Name, description and cover URL
						// fall back to previousHeader, while the display name falls back to the
						// name just resolved; e.g. a response whose only header field is albumName
						// "Trip" gets the display name "Trip".
						PhotosAlbumHeaderImpl header = new PhotosAlbumHeaderImpl();
						header.mTitle = ParseUtils.getStringValueNotNull(result, ALBUM_NAME_KEY, 
								previousHeader.getAlbumName());
						header.mDescription = ParseUtils.getStringValueNotNull(result, DESCRIPTION_KEY, 
								previousHeader.getAlbumDescription());
						header.mAlbumDisplayName = ParseUtils.getStringValueNotNull(result, ALBUM_DISPLAY_NAME_KEY, 
								header.mTitle);
						header.mImageUrl = ParseUtils.getStringValueNotNull(result, COVER_PHOTO_URL_KEY, 
								previousHeader.getCoverPhotoUrl());
						
						// The count starts from totalPhotos, or 0 when that is absent, and
						// opeanSearch's TotalResults replaces it when present; e.g. totalPhotos 40
						// with TotalResults 120 gives 120.
						header.mTotalPhotos = result.optInt(TOTAL_PHOTOS_KEY, 0);
						JSONObject openSearch = result.optJSONObject(OPEN_SEARCH_KEY);
						if (openSearch != null) {
							header.mTotalPhotos = openSearch.optInt(TOTAL_RESULTS_KEY, header.mTotalPhotos);
						}
						
						// The list stays null when there is no photos array, while an empty array
						// gives an empty list.
						List<IPhotosFeedItemData> feedItemsList = null;
						JSONArray itemsJsonArray = result.optJSONArray(PHOTOS_KEY);
						//If page info json has items array then parse the items and create list of data objects.
						if (itemsJsonArray != null) {
							final int itemsArrLen = itemsJsonArray.length();
							feedItemsList = new ArrayList<IPhotosFeedItemData>();
							for (int i = 0; i < itemsArrLen; ++i) {
								IPhotosFeedItemData newItemData = new PhotosFeedItemDataImpl(itemsJsonArray.optJSONObject(i));
								feedItemsList.add(newItemData);
							}
						}
						return new Pair<IPhotoHeader, List<IPhotosFeedItemData>>(header, 
								feedItemsList);	
					}

				};
				
			}
			return sParseHandler;
		}

		@Override
		public boolean isMissingData() {
			return false;
		}
		
		@Override
		protected IPageData.IPageContent.IChannel createChannel() {
			return new IPhotoChannel() {
				
				// -1 means no header has arrived yet; only the fetch path in getImage updates it,
				// so it stays -1 when thumbnails come from loaded items or from the cache.
				private int mPhotosCount = -1;
				private String[] mImages = null;
				
				@Override
				public int getTotalPhotosNum() {
					return mPhotosCount;
				}

				@Override
				public String getTitle() {
					return mTitle;
				}
				
				/**
				 * Gets first up to 6 thumbnail images strings.
				 */
				@Override
				public void getImage(final ImageCallback callback) {
					// Loaded items take priority over the cached array, which takes priority over
					// a fetch; e.g. 10 loaded items give the first 6 thumbnails, and 4 loaded
					// items give all 4.
					String[] images = null;
					int count = getFeedItemsCount();
					if (count > 0) { 
						int imagesNum = 6;
						if (count < 6) {
							imagesNum = count;
						}
						images = new String[imagesNum];
						for (int i = 0; i < imagesNum; i++) {
							IPhotosFeedItemData data = getFeedItem(i);
							images[i] = data.getThumbnailImage();
						}
						// Cached so that a later call still has thumbnails to return when
						// getFeedItemsCount reports 0.
						mImages = images;
					} else {
						if (mImages != null) {
							images = mImages;
						} else {
							// Fetches with arguments 0 and 6 and without the cache. The result
							// arrives through the callback, so the method returns early and does
							// not reach the success call below.
							getFeedItemsInner(new IPageFeedCallback<IPhotoHeader, IPhotosFeedItemData>() {
								
								@Override
								public void getFeedItemsResult(IPhotoHeader pageFeedHeaderData,
										List<IPhotosFeedItemData> feedItemsList,
										boolean isFeedOutdated, boolean hasMoreFeedItems) {
									if (pageFeedHeaderData != null) {
										mPhotosCount = pageFeedHeaderData.getTotalPhotosNum();
									}
									// Unlike the synchronous paths, this always calls success.
									// When the list is null or empty it passes null and also
									// overwrites the cache with null.
									String[] images = null;
									if (feedItemsList != null) {
										int count = feedItemsList.size();
										if (count > 0) { 
											int imagesNum = 6;
											if (count < 6) {
												imagesNum = count;
											}
											images = new String[imagesNum];
											for (int i = 0; i < imagesNum; i++) {
												IPhotosFeedItemData data = feedItemsList.get(i);
												images[i] = data.getThumbnailImage();
											}
										}
									}
									mImages = images;
									callback.success(images);
								}
							}, 0, 6, false, false, CacheMethod.NoCache);
							return;
						}
					}
					
					// Reached only from the loaded-items or cached branches, and both of them
					// leave images non-null.
					if (images != null) {
						callback.success(images);
					}
				}
			};
		}
		
	}
}
