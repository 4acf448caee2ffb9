/*
 * Parses a Review page. The base class gives each provider item to buildContentData, which builds
 * a ReviewFeedImpl. That feed names CMS_REVIEWS_GET as its service and adds the type and query
 * params. A parse handler shared by all feeds turns each response into a header and a list of
 * ReviewItem. The feed's channel adds getReviewHeader on top of the base channel.
 */
package com.zalnovio.app.pages.review.data;

import android.util.Pair;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Review page of the AMS: each item is a provider {id, name, params: {type, query, imageUrl}}, whose reviews
 * CMS_REVIEWS_GET gives: {provider: {name, rating, totalReviews}, items: [{id, title, description, rating,
 * time (ms), reviewer: {name, imageUrl}, url}], paging}.
 */
public class ReviewPageDataImpl extends PageDataImpl<IReviewPageData.IReviewFeedData> implements IReviewPageData {

	public ReviewPageDataImpl(JSONObject pageJson) {
		super(pageJson);
	}

	@Override
	protected IReviewFeedData buildContentData(JSONObject feedJson) {
		return new ReviewFeedImpl(feedJson);
	}

	private static class ReviewFeedImpl extends PageFeedImpl<IReviewHeader, IReviewFeedItemData> implements IReviewFeedData {

		private static final String REVIEWS_SERVICE_NAME = "CMS_REVIEWS_GET";
		private static final String KEY_TYPE = "type";
		private static final String KEY_QUERY = "query";

		/**
		 * A single handler is shared by all review feeds and is created lazily in
		 * getResponseHandler. It holds no per-feed state, because parseResult receives the
		 * previous header as an argument.
		 */
		private static IResponseHandler<IReviewHeader, IReviewFeedItemData> sParseHandler;

		private final String mType;
		private final String mQuery;
		private final String mProviderImageUrl;

		public ReviewFeedImpl(JSONObject feedJson) {
			super(feedJson);
			JSONObject params = feedJson.optJSONObject("params");
			mType = ParseUtils.getStringValueNotNull(params, KEY_TYPE);
			mQuery = ParseUtils.getStringValueNotNull(params, KEY_QUERY);
			mProviderImageUrl = ParseUtils.getStringValueNotNull(params, "imageUrl", null);
		}

		@Override
		protected IChannel createChannel() {
			// The base channel is kept only so that getImage and getTitle can be passed through to
			// it. The wrapper is what gets returned.
			final IChannel channel = super.createChannel();
			return new IReviewChannel() {
				@Override
				public void getReviewHeader(final IReviewCallback callback) {
					// When a header is already held, the callback runs at once and no request is
					// made.
					if (getHeader() != null) {
						callback.success(getHeader());
					} else {
						getFeedInitialItems(new IPageFeedCallback<IReviewHeader, IReviewFeedItemData>() {
							@Override
							public void getFeedItemsResult(IReviewHeader header, List<IReviewFeedItemData> feedItems, boolean isNextPageAvailable, boolean notMoreData) {
								// After the first page loads, the callback gets the feed's stored
								// header through getHeader, not the header argument of this
								// result.
								callback.success(getHeader());
							}
						});
					}
				}

				@Override
				public void getImage(ImageCallback callback) {
					channel.getImage(callback);
				}

				@Override
				public String getTitle() {
					return channel.getTitle();
				}
			};
		}

		@Override
		protected String getServiceMapKey() {
			return REVIEWS_SERVICE_NAME;
		}

		@Override
		protected void getParams(JSONObject params) throws JSONException {
			// Type and query are the two request params, taken from the provider item's params
			// object.
			params.put(KEY_TYPE, mType);
			params.put(KEY_QUERY, mQuery);
		}

		@Override
		public IResponseHandler<IReviewHeader, IReviewFeedItemData> getResponseHandler() {
			if (sParseHandler == null) {
				sParseHandler = new IResponseHandler<IReviewHeader, IReviewFeedItemData>() {
					@Override
					protected Pair<IReviewHeader, List<IReviewFeedItemData>> parseResult(JSONObject result, IReviewHeader previousHeader) {
						JSONObject provider = result.optJSONObject("provider");
						// A response without a provider object keeps the previous header. A later
						// page that lacks it therefore does not lose the provider's name, rating
						// or total.
						IReviewHeader header = provider == null ? previousHeader : new ReviewHeader(provider);
						// Stays null when the response has no items array, which is different from
						// an empty list. Entries that are not objects are skipped.
						List<IReviewFeedItemData> reviews = null;
						JSONArray items = result.optJSONArray("items");
						if (items != null) {
							reviews = new LinkedList<IReviewFeedItemData>();
							for (int i = 0; i < items.length(); i++) {
								JSONObject item = items.optJSONObject(i);
								if (item != null) {
									reviews.add(new ReviewItem(item));
								}
							}
						}
						return new Pair<IReviewHeader, List<IReviewFeedItemData>>(header, reviews);
					}
				};
			}
			return sParseHandler;
		}

		@Override
		public String getType() {
			return mType;
		}

		@Override
		public String getQuery() {
			return mQuery;
		}

		@Override
		public String getProviderImageUrl() {
			return mProviderImageUrl;
		}
	}

	private static class ReviewHeader implements IReviewHeader {

		private final String mTotalReviews;
		private final String mProviderName;
		private final int mRating;

		ReviewHeader(JSONObject provider) {
			mTotalReviews = ParseUtils.getStringValueNotNull(provider, "totalReviews", null);
			mProviderName = ParseUtils.getStringValueNotNull(provider, "name", null);
			// A missing rating becomes -1, which meets the interface rule that a value below 0
			// means there is no rating.
			mRating = provider.optInt("rating", -1);
		}

		@Override
		public String getTotalReviews() {
			return mTotalReviews;
		}

		@Override
		public String getProviderName() {
			return mProviderName;
		}

		@Override
		public int getRating() {
			return mRating;
		}
	}

	private static class ReviewItem implements IReviewFeedItemData {

		private final String mId;
		private final String mTitle;
		private final String mDescription;
		private final int mRating;
		private final long mTime;
		private final String mReviewerName;
		private final String mReviewerImage;
		private final String mReadMoreUrl;

		ReviewItem(JSONObject item) {
			mId = ParseUtils.getStringValueNotNull(item, "id");
			mTitle = ParseUtils.getStringValueNotNull(item, "title");
			mDescription = ParseUtils.getStringValueNotNull(item, "description");
			// A missing rating becomes -1, and a missing time becomes 0, the epoch.
			mRating = item.optInt("rating", -1);
			mTime = item.optLong("time", 0);
			// The reviewer object is optional. Its name and image are read with null as the third
			// argument, like the url.
			JSONObject reviewer = item.optJSONObject("reviewer");
			mReviewerName = ParseUtils.getStringValueNotNull(reviewer, "name", null);
			mReviewerImage = ParseUtils.getStringValueNotNull(reviewer, "imageUrl", null);
			mReadMoreUrl = ParseUtils.getStringValueNotNull(item, "url", null);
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
		public String getReviewerImage() {
			return mReviewerImage;
		}

		@Override
		public int getRating() {
			return mRating;
		}

		@Override
		public String getReviewerName() {
			return mReviewerName;
		}

		@Override
		public long getTimeInMilliSeconds() {
			return mTime;
		}

		@Override
		public String getReadMoreUrl() {
			return mReadMoreUrl;
		}

		@Override
		public String getId() {
			return mId;
		}
	}
}
