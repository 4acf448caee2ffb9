/*
 * Turns live-album page JSON into read-only data objects. The page builds one feed object per feed
 * JSON. The feed reads its request fields from that JSON and gives its PageFeedImpl base the
 * service key and request parameters. When a response arrives, the feed's response handler builds
 * a new header from the result's top-level keys and stores it as the feed's current header. It
 * then turns each entry of the photos array into an item with optional sender and social data. The
 * channel the feed creates shows up to five thumbnails, taken from loaded items, from its own
 * cache, or from a fresh fetch.
 */
package com.zalnovio.app.pages.livealbum.data;

import android.text.TextUtils;
import android.util.Pair;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveAlbumPageDataImpl extends PageDataImpl<ILiveAlbumPageData.ILiveAlbumFeedData> implements ILiveAlbumPageData {

	public LiveAlbumPageDataImpl(JSONObject pageDataJson) {
		super(pageDataJson);
	}
	
	@Override
	protected ILiveAlbumFeedData buildContentData(JSONObject feedJson) {
		// A null feed JSON yields a null feed rather than an object with empty fields.
		ILiveAlbumFeedData liveAlbumFeed = null;
		if(feedJson != null){
			liveAlbumFeed = new LiveAlbumFeedDataImpl(feedJson);
		}
		return liveAlbumFeed;
	}
	
	/**
	 * The response parser in the feed class assigns these fields directly; until then the strings
	 * are null and the photo total is zero.
	 */
	public static class LiveAlbumHeaderImpl implements ILiveAlbumHeader{
		
		private static final String COVER_PHOTO_URL_KEY = "coverPhotoUrl";
		private static final String OPEN_SEARCH_KEY = "opeanSearch";
		private static final String TOTAL_PHOTOS_KEY = "totalPhotos";
		private static final String ALBUM_DISPLAY_NAME_KEY = "albumDisplayName";
		private static final String ALBUM_NAME_KEY = "albumName";
		private static final String DESCRIPTION_KEY = "description";
		
		private String mTitle;
		private String mAlbumDescription;
		private String mCoverPhotoUrl;
		private String mAlbumDisplayName;
		private int mTotalPhotos = 0;
		private String mOpeanSearch;
		
		@Override
		public String getAlbumName() {
			return mTitle;
		}

		@Override
		public String getAlbumDescription() {
			return mAlbumDescription;
		}
		
		@Override
		public String getCoverPhotoUrl(){
			return mCoverPhotoUrl;
		}
		
		@Override
		public String getAlbumDisplayName(){
			return mAlbumDisplayName;
		}

		@Override
		public int getTotalPhotosNum() {
			return mTotalPhotos;
		}
		
		@Override
		public String getOpeanSearch(){
			return mOpeanSearch;
		}
		
	}
	
	/**
	 * The request fields are read once at construction, and mHeader comes from the latest parsed
	 * response, so getHeader returns null until a response has been parsed.
	 */
	public static class LiveAlbumFeedDataImpl extends PageFeedImpl<ILiveAlbumHeader, ILiveAlbumFeedItemData> implements ILiveAlbumFeedData{
		
		 private static final String LIVE_ALBUM_SERVICE_NAME = "CMS_PHOTOS_GET_NOCACHE";
		 protected static final String KEY_ITEMS_ARR = "photos";	
		 private static final String USER_NAME_KEY = "userName";
		 private static final String TYPE_KEY = "type";
		 private static final String PARAMS_KEY = "params";
		 private static final String GROUP_ID_KEY = "groupId";
		 
		 private String mType;
		 private String mUserName;
		 private JSONObject mParams;
		 private String mGroupID;
		 private ILiveAlbumHeader mHeader;
		 
		public LiveAlbumFeedDataImpl(JSONObject data){
			super(data);
			// The base constructor runs first with the same JSON; data must be non-null here
			// because optJSONObject is called on it directly.
			mType = ParseUtils.getStringValueNotNull(data, TYPE_KEY);
			mUserName = ParseUtils.getStringValueNotNull(data, USER_NAME_KEY);
			mParams = data.optJSONObject(PARAMS_KEY);
			// Without a params object the group id stays null, while type and user name are always
			// read through getStringValueNotNull.
			if(mParams != null){
				mGroupID = ParseUtils.getStringValueNotNull(mParams, GROUP_ID_KEY);
			}
		}
		
		@Override
		protected String getServiceMapKey() {
			return LIVE_ALBUM_SERVICE_NAME;
		}

		@Override
		protected void getParams(JSONObject params) throws JSONException {
	 		// Only type, user name and an empty extraInfo object go into the request; the params
	 		// object and group id read in the constructor are not added here.
	 		params.put(TYPE_KEY, mType);
	 		params.put(USER_NAME_KEY, mUserName);
	 		params.put("extraInfo", new JSONObject());
		}

		private IResponseHandler<ILiveAlbumHeader, ILiveAlbumFeedItemData> sParseHandler = null;
		@Override
		public IResponseHandler<ILiveAlbumHeader, ILiveAlbumFeedItemData> getResponseHandler() {
			// The handler is built on the first call and the same instance is returned afterwards,
			// so its parse writes always target this feed's mHeader.
			if (sParseHandler == null){
				sParseHandler = new IResponseHandler<ILiveAlbumHeader, ILiveAlbumFeedItemData>(){
					
					@Override
					protected Pair<ILiveAlbumHeader, List<ILiveAlbumFeedItemData>> parseResult(
							JSONObject result, ILiveAlbumHeader previousHeader) {
						List<ILiveAlbumFeedItemData> feedItems = new LinkedList<ILiveAlbumFeedItemData>();
						// A new header is built for every response, replacing the previous one
						// instead of merging into it.
						LiveAlbumHeaderImpl header = new LiveAlbumHeaderImpl();
						header.mTitle = ParseUtils.getStringValueNotNull(result, LiveAlbumHeaderImpl.ALBUM_NAME_KEY);
						header.mAlbumDisplayName = ParseUtils.getStringValueNotNull(result, LiveAlbumHeaderImpl.ALBUM_DISPLAY_NAME_KEY);
						header.mCoverPhotoUrl = ParseUtils.getStringValueNotNull(result, LiveAlbumHeaderImpl.COVER_PHOTO_URL_KEY);
						header.mAlbumDescription = ParseUtils.getStringValueNotNull(result, LiveAlbumHeaderImpl.DESCRIPTION_KEY);
						// Integer.parseInt throws NumberFormatException when the text is not a
						// decimal integer, and nothing in this method catches it: a total of "12"
						// becomes 12, but an empty or non-numeric value aborts the whole parse.
						header.mTotalPhotos = Integer.parseInt(ParseUtils.getStringValueNotNull(result, LiveAlbumHeaderImpl.TOTAL_PHOTOS_KEY));
						header.mOpeanSearch = ParseUtils.getStringValueNotNull(result, LiveAlbumHeaderImpl.OPEN_SEARCH_KEY);
						// Storing the header on the feed is what lets getHeader and the channel's
						// photo count see the latest response.
						mHeader = header;
						JSONArray itemsJsonArr = result.optJSONArray(KEY_ITEMS_ARR);
						// A result without a photos array gives the header with an empty item
						// list.
						if (itemsJsonArr != null) {
							int itemsArrLen = itemsJsonArr.length();
							for (int i = 0; i < itemsArrLen; i++) {
								// A slot that is not an object reaches parseItem as null and still
								// adds an item, with every field unset.
								ILiveAlbumFeedItemData newItemData = parseItem(itemsJsonArr.optJSONObject(i), ParseUtils.getStringValueNotNull(result, LiveAlbumFeedItemDataImpl.TITLE_KEY));
								feedItems.add(newItemData);
							}
						}
						return new Pair<LiveAlbumPageDataImpl.ILiveAlbumHeader, List<ILiveAlbumFeedItemData>>(header, feedItems);
					}
				};
			}
			return sParseHandler;
		}

		private ILiveAlbumFeedItemData parseItem(JSONObject itemJson,
				String feedTitle) {
			LiveAlbumFeedItemDataImpl feedItem = new LiveAlbumFeedItemDataImpl();
			
			// For a null item JSON the item is returned with null strings and a null photo time.
			if (itemJson != null) {
				feedItem.mId = ParseUtils.getStringValueNotNull(itemJson, LiveAlbumFeedItemDataImpl.ID_KEY);
				feedItem.mTitle = ParseUtils.getStringValueNotNull(itemJson, LiveAlbumFeedItemDataImpl.TITLE_KEY);
				feedItem.mSmallImage = ParseUtils.getStringValueNotNull(itemJson, LiveAlbumFeedItemDataImpl.SMALL_IMAGE_KEY);
				feedItem.mLargeImage = ParseUtils.getStringValueNotNull(itemJson, LiveAlbumFeedItemDataImpl.LARGE_IMAGE_KEY);
				feedItem.mMediumImage = ParseUtils.getStringValueNotNull(itemJson, LiveAlbumFeedItemDataImpl.MEDIUM_IMAGE_KEY);
				// optLong returns 0 when the key is absent or not a number, so a parsed item's
				// time is never null.
				feedItem.mPhotoTime =  itemJson.optLong(LiveAlbumFeedItemDataImpl.PHOTO_TIME_KEY);
				feedItem.mPhotoDescription =  ParseUtils.getStringValueNotNull(itemJson, LiveAlbumFeedItemDataImpl.DESCRIPTION_KEY);
				JSONObject socialInfoJson = itemJson.optJSONObject(LiveAlbumFeedItemDataImpl.SOCIAL_INFO_KEY);
				// Social and sender data stay null when their objects are missing.
				if (socialInfoJson != null){
					feedItem.mSocialInfoData = SocialInfo.build(socialInfoJson);
				}
				JSONObject fromJson = itemJson.optJSONObject("from");
				if (fromJson != null) {
					LiveAlbumFeedItemDataImpl.LiveAlbumFromDataImpl liveAlbumFromData = new LiveAlbumFeedItemDataImpl.LiveAlbumFromDataImpl();
					liveAlbumFromData.mFromId = ParseUtils.getStringValueNotNull(fromJson, LiveAlbumFeedItemDataImpl.LiveAlbumFromDataImpl.FROM_ID_KEY);
					liveAlbumFromData.mFromImageUrl = ParseUtils.getStringValueNotNull(fromJson, LiveAlbumFeedItemDataImpl.LiveAlbumFromDataImpl.FROM_IMAGE_URL_KEY);
					liveAlbumFromData.mFromName = ParseUtils.getStringValueNotNull(fromJson, LiveAlbumFeedItemDataImpl.LiveAlbumFromDataImpl.FROM_NAME_KEY);
					liveAlbumFromData.mFromType = ParseUtils.getStringValueNotNull(fromJson, LiveAlbumFeedItemDataImpl.LiveAlbumFromDataImpl.FROM_TYPE_KEY);
					feedItem.mFromData = liveAlbumFromData;
				}

			}
			return feedItem;		}

		@Override
		protected IPageData.IPageContent.IChannel createChannel() {
			return new ILiveAlbumChannel() {
				private int mPhotosCount = 0;
				// Holds the last thumbnail list shown; it is reused when no items are loaded and
				// overwritten by each fetch result.
				private String[] mImages = null;
				
				@Override
				public int getTotalPhotosNum() {
					return mPhotosCount;
				}
				
				@Override
				public String getTitle() {
					return mTitle;
				}
				
				@Override
				public void getImage(final IPageData.IPageContent.IChannel.ImageCallback callback) {
					String[] images = null;
					
					// Three sources are tried in order: currently loaded items, the cached list
					// from an earlier call, then a fresh fetch. With 8 loaded items count is cut
					// to 5 and five thumbnails are returned; with 3 items all three are.
					int count = getFeedItemsCount();
					if (count > 0) {
						// at most 5 thumbnails are shown
						if (count > 5) {
							count = 5;
						}
						
						images = new String[count];
						
						for (int i = 0; i < count; ++i) {
							images[i] = getFeedItem(i).getThumbnailImage();
						}
						
						mImages = images;
						// On this path the photo total is refreshed only when a header exists;
						// otherwise the earlier count is kept.
						if (getHeader() != null) {
							mPhotosCount = getHeader().getTotalPhotosNum();
						}
					} else if (mImages != null) {
						images = mImages;
					} 
					
					if (images != null) {
						callback.success(images);
					} else {
						// The fetch result updates the count and the cache before the caller's
						// callback is answered.
						getFeedItemsInner(new IPageData.IPageFeedData.IPageFeedCallback<ILiveAlbumHeader, ILiveAlbumFeedItemData>() {

							@Override
							public void getFeedItemsResult(	ILiveAlbumHeader pageFeedHeaderData,
															List<ILiveAlbumFeedItemData> feedItemsList,
															boolean hasMore, 
															boolean success) {
								int count;
								String[] images = null;
								
								// Only a non-null header updates the count, and the success flag
								// is not checked.
								if (pageFeedHeaderData != null) {
									mPhotosCount = pageFeedHeaderData.getTotalPhotosNum();
								}
								
								if (feedItemsList != null) {
									count = feedItemsList.size();
									if (count > 0) {
										if (count > 5) {
											count = 5;
										}
										
										images = new String[count];
										for (int i = 0; i < count; ++i) {
											images[i] = feedItemsList.get(i).getThumbnailImage();
										}
									}
								}
								
								// An empty or null list stores null here, which clears the cache,
								// and the caller's callback then receives null.
								mImages = images;
								
								callback.success(images);
							}
						}, 0,
						   6,
						   false,
						   false, 
						   CacheMethod.NoCache);
					}
					 
				}
				
			};
		}

		@Override
		public String getType() {
			return mType;
		}

		@Override
		public String getUserName() {
			return mUserName;
		}

		@Override
		public String getGroupID() {
			return mGroupID;
		}

		@Override
		public ILiveAlbumHeader getHeader() {
			return mHeader;
		}

		@Override
		public JSONObject getAlbumParams() {
			return mParams;
		}
		
	}
	/**
	 * parseItem in the feed class fills these fields; the two image getters fall back across sizes
	 * in different orders.
	 */
	public static class LiveAlbumFeedItemDataImpl implements ILiveAlbumFeedItemData{
		
		private static final String ID_KEY = "id";
		private static final String TITLE_KEY = "title";
		private static final String SMALL_IMAGE_KEY = "smallImage";
		private static final String LARGE_IMAGE_KEY = "largeImage";
		private static final String MEDIUM_IMAGE_KEY = "mediumImage";
		private static final String PHOTO_TIME_KEY = "photoTime"; 
		private static final String DESCRIPTION_KEY = "description"; 
		private static final String SOCIAL_INFO_KEY = "socialInfo";
		
		private String mId;
		private String mTitle;
		private String mSmallImage;
		private String mLargeImage;
		private String mMediumImage;
		private Long mPhotoTime;
		private String mPhotoDescription;
		private ILiveAlbumFeedItemFromData mFromData;
		private SocialInfo mSocialInfoData;
	 

		@Override
		public String getId() {
			return mId;
		}

		@Override
		public String getTitle() {
			return mTitle;
		}

		@Override
		public String getLargestImage() {
			// Prefers large, then medium, then small, and an empty string counts as missing: with
			// large "" and medium "m" the result is "m". Small is returned even when it is empty.
			return !TextUtils.isEmpty(mLargeImage)?mLargeImage:!TextUtils.isEmpty(mMediumImage)?mMediumImage:mSmallImage;
		}

		@Override
		public String getThumbnailImage() {
			// Prefers medium, then large, then small; the channel uses this order for its
			// previews.
			return !TextUtils.isEmpty(mMediumImage)?mMediumImage:!TextUtils.isEmpty(mLargeImage)?mLargeImage:mSmallImage;
		}

		@Override
		public Long getPhotoTime() {
			return mPhotoTime;
		}

		@Override
		public String getPhotoDescription() {
			return mPhotoDescription;
		}

		@Override
		public ILiveAlbumFeedItemFromData getFromData() {
			return mFromData;
		}

		@Override
		public SocialInfo getSocialInfoData() {
			return mSocialInfoData;
		}
		
		/**
		 * parseItem writes these sender fields only when the item has a from object.
		 */
		public static class LiveAlbumFromDataImpl implements ILiveAlbumFeedItemFromData{
			private static final String FROM_IMAGE_URL_KEY = "imageUrl";
			private static final String FROM_NAME_KEY = "name";
			private static final String FROM_TYPE_KEY = "type";
			private static final String FROM_ID_KEY = "id";
			
			private String mFromId;
			private String mFromImageUrl;
			private String mFromName;
			private String mFromType;
			
			@Override
			public String getFromId() {
				return mFromId;
			}

			@Override
			public String getFromImageUrl() {
				return mFromImageUrl;
			}

			@Override
			public String getFromName() {
				return mFromName;
			}

			@Override
			public String getFromType() {
				return mFromType;
			}
			
		}
	}
	 
}
