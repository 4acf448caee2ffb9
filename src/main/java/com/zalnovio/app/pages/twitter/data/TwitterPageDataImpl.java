/*
 * Builds Twitter page data from page JSON. Each feed entry becomes a TwitterFeedImpl, which reads
 * a type and a query from params and sends both with requests under the CMS_TWITTER_GET service
 * key. Each response is parsed through the feed's own handler. Until a response brings a user, the
 * header is a placeholder made from the query. Tweets become TwitterFeedItem objects, each with
 * its own parsed user, and the header, user and item classes only hold their final fields.
 */
package com.zalnovio.app.pages.twitter.data;

import android.util.Pair;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Twitter page of the AMS: each item is a feed {id, name, params: {type (HEADER_TYPE_*), query: the account
 * or the search}}, whose tweets CMS_TWITTER_GET gives: {user: {name, screenName, imageUrl, followers, statuses},
 * items: [{id, text, time (ms), user, retweetedBy, socialInfo}], paging}.
 */
public class TwitterPageDataImpl extends PageDataImpl<ITwitterPageData.ITwitterFeedData> implements ITwitterPageData {

	public TwitterPageDataImpl(JSONObject pageJson) {
		super(pageJson);
	}

	/**
	 * Every feed this page builds is a TwitterFeedImpl.
	 */
	@Override
	protected ITwitterFeedData buildContentData(JSONObject feedJson) {
		return new TwitterFeedImpl(feedJson);
	}

	private static class TwitterFeedImpl extends PageFeedImpl<ITwitterFeedHeader, ITwitterFeedItemData> implements ITwitterFeedData {

		private static final String TWITTER_SERVICE_NAME = "CMS_TWITTER_GET";
		private static final String KEY_PARAMS = "params";
		private static final String KEY_TYPE = "type";
		private static final String KEY_QUERY = "query";

		/**
		 * Read once from the feed JSON. getParams sends them back unchanged with every request,
		 * and mType tags every header this feed builds.
		 */
		private final int mType;
		private final String mQuery;
		private final IResponseHandler<ITwitterFeedHeader, ITwitterFeedItemData> mParseHandler;

		public TwitterFeedImpl(JSONObject feedJson) {
			super(feedJson);
			JSONObject params = feedJson.optJSONObject(KEY_PARAMS);
			// A missing params object or type falls back to HEADER_TYPE_USER. For example, params
			// {type: 2} gives HEADER_TYPE_QUERY.
			mType = params == null ? HEADER_TYPE_USER : params.optInt(KEY_TYPE, HEADER_TYPE_USER);
			mQuery = ParseUtils.getStringValueNotNull(params, KEY_QUERY);
			// Placeholder header: the query serves as both account name and display name, the
			// image is null, and -1 marks followers and statuses as unknown.
			mHeaderData = new TwitterHeader(mType, new TwitterUser(mQuery, mQuery, null, -1, -1));
			// Built in the constructor so that the handler can read this feed's final mType.
			mParseHandler = new IResponseHandler<ITwitterFeedHeader, ITwitterFeedItemData>() {
				@Override
				protected Pair<ITwitterFeedHeader, List<ITwitterFeedItemData>> parseResult(JSONObject result, ITwitterFeedHeader previousHeader) {
					JSONObject userJson = result.optJSONObject("user");
					// A response without a user object keeps previousHeader instead of going back
					// to the placeholder.
					ITwitterFeedHeader header = userJson == null ? previousHeader : new TwitterHeader(mType, parseUser(userJson));
					// Stays null when the response has no items array, unlike items: [], which
					// yields an empty list.
					List<ITwitterFeedItemData> tweets = null;
					JSONArray items = result.optJSONArray("items");
					if (items != null) {
						tweets = new LinkedList<ITwitterFeedItemData>();
						for (int i = 0; i < items.length(); i++) {
							JSONObject item = items.optJSONObject(i);
							// Entries that aren't JSON objects are skipped, so the list can be
							// shorter than the array.
							if (item != null) {
								tweets.add(new TwitterFeedItem(item));
							}
						}
					}
					return new Pair<ITwitterFeedHeader, List<ITwitterFeedItemData>>(header, tweets);
				}
			};
		}

		@Override
		protected String getServiceMapKey() {
			return TWITTER_SERVICE_NAME;
		}

		/**
		 * The same type and query go into every request, whatever the page being fetched.
		 */
		@Override
		protected void getParams(JSONObject params) throws JSONException {
			params.put(KEY_TYPE, mType);
			params.put(KEY_QUERY, mQuery);
		}

		@Override
		public IResponseHandler<ITwitterFeedHeader, ITwitterFeedItemData> getResponseHandler() {
			return mParseHandler;
		}
	}

	/**
	 * Used for the feed header and for each tweet's user. Missing followers or statuses become -1,
	 * the interface's unknown value, and imageUrl is read with a null default.
	 */
	private static TwitterUser parseUser(JSONObject userJson) {
		return new TwitterUser(ParseUtils.getStringValueNotNull(userJson, "screenName"), ParseUtils.getStringValueNotNull(userJson, "name"),
				ParseUtils.getStringValueNotNull(userJson, "imageUrl", null), userJson.optInt("followers", -1), userJson.optInt("statuses", -1));
	}

	private static class TwitterHeader implements ITwitterFeedHeader {

		private final int mType;
		private final ITwitterUser mUser;

		TwitterHeader(int type, ITwitterUser user) {
			mType = type;
			mUser = user;
		}

		@Override
		public int getType() {
			return mType;
		}

		@Override
		public ITwitterUser getUser() {
			return mUser;
		}
	}

	private static class TwitterUser implements ITwitterUser {

		private final String mAccountName;
		private final String mName;
		private final String mImageUrl;
		private final int mFollowers;
		private final int mStatuses;

		TwitterUser(String accountName, String name, String imageUrl, int followers, int statuses) {
			mAccountName = accountName;
			mName = name;
			mImageUrl = imageUrl;
			mFollowers = followers;
			mStatuses = statuses;
		}

		@Override
		public String getAccountName() {
			return mAccountName;
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public String getImageUrl() {
			return mImageUrl;
		}

		@Override
		public int getTotalFollowers() {
			return mFollowers;
		}

		@Override
		public int getTotalStatuses() {
			return mStatuses;
		}
	}

	private static class TwitterFeedItem implements ITwitterFeedItemData {

		private final String mId;
		private final String mText;
		private final long mTime;
		private final ITwitterUser mUser;
		private final String mRetweeterName;
		private final SocialInfo mShareInfo;

		TwitterFeedItem(JSONObject itemJson) {
			mId = ParseUtils.getStringValueNotNull(itemJson, "id");
			mText = ParseUtils.getStringValueNotNull(itemJson, "text");
			// A missing time becomes 0.
			mTime = itemJson.optLong("time", 0);
			JSONObject userJson = itemJson.optJSONObject("user");
			// A tweet without a user object is parsed from an empty JSON object, so getUser never
			// returns null, and its counts then read -1.
			mUser = parseUser(userJson == null ? new JSONObject() : userJson);
			// Read with a null default, which getRetweeterName passes on unchanged.
			mRetweeterName = ParseUtils.getStringValueNotNull(itemJson, "retweetedBy", null);
			JSONObject socialInfo = itemJson.optJSONObject("socialInfo");
			// Without socialInfo, getShareInfo returns null.
			mShareInfo = socialInfo == null ? null : SocialInfo.build(socialInfo);
		}

		@Override
		public ITwitterUser getUser() {
			return mUser;
		}

		@Override
		public String getDescription() {
			return mText;
		}

		@Override
		public long getTimeInMiliSeconds() {
			return mTime;
		}

		@Override
		public String getRetweeterName() {
			return mRetweeterName;
		}

		@Override
		public SocialInfo getShareInfo() {
			return mShareInfo;
		}

		@Override
		public String getId() {
			return mId;
		}
	}
}
