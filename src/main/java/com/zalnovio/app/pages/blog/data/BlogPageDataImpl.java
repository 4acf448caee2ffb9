/*
 * Builds blog feed data from page JSON and parses the blog service's responses into feed items.
 * buildContentData wraps each non-null feed object in a BlogFeedImpl, which keeps the feed's url
 * and optional params, names the service key and writes the request parameters. Its response
 * handler is created once and shared through a static field. The handler walks the response's
 * items array and passes each element to parseItem. parseItem fills a BlogFeedItemDataImpl with
 * text fields, an optional location, optional sharing details and an HTML body.
 */
package com.zalnovio.app.pages.blog.data;

import android.util.Pair;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IGeoLocation;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogPageDataImpl extends PageDataImpl<IBlogPageData.IBlogFeedData> implements IBlogPageData {
	
	/**
	 * Read by the nested feed class from each feed's JSON object.
	 */
	private static final String FEED_URL_KEY = "url";
    private static final String FEED_PARAMS_KEY = "params";
	
	public BlogPageDataImpl(JSONObject pageDataJson) {
		super(pageDataJson);
	}

	
	private static class BlogFeedImpl extends PageFeedImpl<Void, IBlogFeedItemData> implements IBlogFeedData {
		
		private static final String BLOG_SERVICE_NAME = "CMS_FEEDS_GET";
		
		private static final String PARAM_FEED_URL = "feedUrl";
		private static final String PARAM_EXTRA_INFO = "extraInfo";
		
		private static final String KEY_ITEMS_ARR = "items";
		private static final String KEY_IMG_URL = "imageUrl";
		private static final String KEY_DESCRIPTION = "description";
		private static final String KEY_LINK = "link";
		private static final String KEY_DATE_TIME = "datetime";
		private static final String KEY_GEO = "geo";
		private static final String KEY_GEO_LONG = "long";
		private static final String KEY_GEO_LAT = "lat";
		private static final String KEY_SOCIAL_INFO = "socialInfo";
		private static final String KEY_SHARE_INFO = "shareInfo";
		private static final String KEY_SHARE_INFO_TITLE = "title";
		private static final String KEY_SHARE_INFO_URL = "url";
		private static final String KEY_SHARE_INFO_SHORT_DESC = "shortDesc";
		private static final String KEY_DESCRIPTION_WITH_HTML = "descriptionWithHtml";
		private static final String KEY_CONTENT_WITH_HTML = "contentWithHtml";
		
		private static final String KEY_CONTENT_IMG_URL = "contentImageUrl";
		
		private static IResponseHandler<Void, IBlogFeedItemData> sParseHandler = null;
		
		private String mUrl;
		private JSONObject mParams;
		
		/**
		 * A null feedJson leaves both mUrl and mParams null.
		 */
		public BlogFeedImpl(JSONObject feedJson) {
			super(feedJson);
			if (feedJson != null) {
				mUrl = ParseUtils.getStringValueNotNull(feedJson, FEED_URL_KEY);
				mParams = feedJson.optJSONObject(FEED_PARAMS_KEY);
			}
		}
		
		@Override
		protected String getServiceMapKey() {
			return BLOG_SERVICE_NAME;
		}

		@Override
		protected void getParams(JSONObject params) throws JSONException {
			params.put(PARAM_FEED_URL, mUrl);
			// The extra params are sent as their JSON text in a single string value, not as a
			// nested object.
			if (mParams != null) {
				params.put(PARAM_EXTRA_INFO, mParams.toString());
			}
		}

		@Override
		public IResponseHandler<Void, IBlogFeedItemData> getResponseHandler() {
			// The first feed that asks builds the handler, and it is kept in a static field for
			// every later feed. As an anonymous class it is bound to that first feed, so its
			// parseItem calls, including getCustomTranslation, always run on that feed.
			if (sParseHandler == null) {
				sParseHandler = new IResponseHandler<Void, IBlogFeedItemData>() {

					@Override
					protected Pair<Void, List<IBlogFeedItemData>> parseResult(JSONObject response, Void previousHeaders) {
						List<IBlogFeedItemData> feedItemsList = null;
						// With no items array the list is null rather than empty. The Void header
						// slot of the pair is always null.
						JSONArray itemsJsonArr = response.optJSONArray(KEY_ITEMS_ARR);
						if (itemsJsonArr != null) {
							int itemsArrLen = itemsJsonArr.length();
							feedItemsList = new LinkedList<IBlogPageData.IBlogFeedItemData>();
							for (int i = 0; i < itemsArrLen; ++i) {
								// An element that is not an object still adds an item, with null
								// strings and time 0. The feed title comes from the response's
								// top-level title and is only used for share email subjects.
								IBlogFeedItemData newItemData = parseItem(itemsJsonArr.optJSONObject(i), ParseUtils.getStringValueNotNull(response, "title"));
								feedItemsList.add(newItemData);
							}
						}
						return new Pair<Void, List<IBlogFeedItemData>>(null, feedItemsList);
					}
					
				};
			}
			return sParseHandler;
		}
		
		@Override
        public boolean isMissingData() {
        	return false;
        }
		
		private IBlogFeedItemData parseItem(JSONObject itemJson, String feedTitle) {
			BlogFeedItemDataImpl parsedItem = new BlogFeedItemDataImpl();
			if (itemJson != null) {
				parsedItem.mId = ParseUtils.getStringValueNotNull(itemJson, "id");
				parsedItem.mTitle = ParseUtils.getStringValueNotNull(itemJson, "title");
				parsedItem.mImageUrl = ParseUtils.getStringValueNotNull(itemJson, KEY_IMG_URL);
				parsedItem.mDescription = ParseUtils.getStringValueNotNull(itemJson, KEY_DESCRIPTION);
				parsedItem.mLink = ParseUtils.getStringValueNotNull(itemJson, KEY_LINK);
				// A missing or unreadable datetime becomes 0.
				parsedItem.mDateTime = itemJson.optLong(KEY_DATE_TIME, 0);
				JSONObject geoJson = itemJson.optJSONObject(KEY_GEO);
				// The location is created only when a geo object exists, so getGeo returns null
				// without it. A missing long or lat inside the object becomes 0.0.
				if (geoJson != null) {
					parsedItem.mGeo = new BlogFeedItemDataImpl.BlogFeedItemGeoDataImpl();
					parsedItem.mGeo.mLongitude = geoJson.optDouble(KEY_GEO_LONG, 0.0);
					parsedItem.mGeo.mLatitude = geoJson.optDouble(KEY_GEO_LAT, 0.0);
				}
				JSONObject shareInfoJson = itemJson.optJSONObject(KEY_SHARE_INFO);
				// shareInfo takes precedence, and socialInfo is read only when shareInfo is not an
				// object.
				if (shareInfoJson == null) {
					shareInfoJson = itemJson.optJSONObject(KEY_SOCIAL_INFO);
				}
				if (shareInfoJson != null) {
					SocialInfo shareInfo = new SocialInfo();
					HashMap<String, String> emailSubjectParam = new HashMap<String, String>();
					emailSubjectParam.put("title", feedTitle);
					// The subject is a localization template filled with the feed title under the
					// key title.
					shareInfo.setEmailSubject(Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$SRssShareEmailSubject}", getCustomTranslation(), emailSubjectParam));
					// The short description must be set first, because the body is built from
					// getShortDesc: the share title, a blank line, then the short description.
					shareInfo.setShortDesc(ParseUtils.getStringValueNotNull(shareInfoJson, KEY_SHARE_INFO_SHORT_DESC));
					shareInfo.setEmailBody(ParseUtils.getStringValueNotNull(shareInfoJson, KEY_SHARE_INFO_TITLE) + "\n\n" + shareInfo.getShortDesc());
					shareInfo.setTitle(ParseUtils.getStringValueNotNull(shareInfoJson, KEY_SHARE_INFO_TITLE));
					shareInfo.setUrl(ParseUtils.getStringValueNotNull(shareInfoJson, KEY_SHARE_INFO_URL));
					parsedItem.mShareInfo = shareInfo;
				}
				
                // contentWithHtml is preferred, and descriptionWithHtml is used when it is blank
                // or absent.
                String manipulatedHtml = ParseUtils.getStringValueNotNull(itemJson, KEY_CONTENT_WITH_HTML, null);
                if (Utils.Strings.isBlankString(manipulatedHtml)) {
                    manipulatedHtml = ParseUtils.getStringValueNotNull(itemJson, KEY_DESCRIPTION_WITH_HTML);
                }
                parsedItem.mManipulatedHtml = manipulatedHtml;
			}
			return parsedItem;
		}
		
		/**
		 * Holds one item's fields, which parseItem writes directly because it is enclosing code;
		 * each getter returns its field as stored.
		 */
		private static class BlogFeedItemDataImpl implements IBlogFeedItemData {
			
			public String mId;
			private String mTitle;
			private String mDescription;
			private String mManipulatedHtml;
			private String mImageUrl;
			private String mLink;
			private long mDateTime;
			private BlogFeedItemGeoDataImpl mGeo;
			private SocialInfo mShareInfo;
			
		
			@Override
			public String getId() {
				return mId;
			}

			@Override
			public String getTitle() {
				return mTitle;
			}

			@Override
			public String getDescription() {
				return mDescription;
			}

			@Override
			public String getManipulatedHtml() {
				return mManipulatedHtml;
			}

			@Override
			public String getImageUrl() {
				return mImageUrl;
			}

			@Override
			public String getLink() {
				return mLink;
			}

			@Override
			public long getDateTime() {
				return mDateTime;
			}

			@Override
			public SocialInfo getShareInfo() {
				return mShareInfo;
			}

			@Override
			public IGeoLocation getGeo() {
				return mGeo;
			}
			
			private static class BlogFeedItemGeoDataImpl implements IGeoLocation {

				private double mLongitude;
				private double mLatitude;
				
				@Override
				public double getLongitude() {
					return mLongitude;
				}

				@Override
				public double getLatitude() {
					return mLatitude;
				}
				
			}
		}
	}

	/**
	 * A null feed object yields a null feed rather than an empty one.
	 */
	@Override
	protected IBlogFeedData buildContentData(JSONObject feedJson) {
		BlogFeedImpl blogFeed = null;
		if (feedJson != null) {
			blogFeed = new BlogFeedImpl(feedJson);
		}
		return blogFeed;
	}

}
