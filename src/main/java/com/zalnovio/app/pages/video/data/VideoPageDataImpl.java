/*
 * Builds video page data from page JSON. Each channel entry becomes a VideoFeedImpl, which reads
 * the provider type and query from params and sends both with requests under the CMS_VIDEOS_GET
 * service key. Each response's items become VideoItem objects through a handler created with the
 * feed. Channels build no header: the handler hands back whatever header it was given. VideoItem
 * keeps the parsed fields and derives only one value, the formatted duration.
 */
package com.zalnovio.app.pages.video.data;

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
 * A Video page of the AMS: each item is a channel {id, name, params: {type (the provider), query: the channel
 * or playlist}}, whose videos CMS_VIDEOS_GET gives: {items: [{id, title, description, image, videoUrl, time
 * (seconds), uploader, views, duration (seconds), socialInfo}], paging}.
 */
public class VideoPageDataImpl extends PageDataImpl<IVideoPageData.IVideoFeedData> implements IVideoPageData {

	public VideoPageDataImpl(JSONObject pageJson) {
		super(pageJson);
	}

	@Override
	protected IVideoFeedData buildContentData(JSONObject feedJson) {
		return new VideoFeedImpl(feedJson);
	}

	private static class VideoFeedImpl extends PageFeedImpl<Object, IVideoFeedItemData> implements IVideoFeedData {

		private static final String VIDEOS_SERVICE_NAME = "CMS_VIDEOS_GET";
		private static final String KEY_PARAMS = "params";
		private static final String KEY_TYPE = "type";
		private static final String KEY_QUERY = "query";

		/**
		 * Unlike the Twitter feed, type is kept as a string with no fallback. Both values go back
		 * unchanged in getParams.
		 */
		private final String mType;
		private final String mQuery;
		private final IResponseHandler<Object, IVideoFeedItemData> mParseHandler = new IResponseHandler<Object, IVideoFeedItemData>() {
			@Override
			protected Pair<Object, List<IVideoFeedItemData>> parseResult(JSONObject result, Object previousHeader) {
				// Stays null when the response has no items array, unlike items: [], which yields
				// an empty list.
				List<IVideoFeedItemData> videos = null;
				JSONArray items = result.optJSONArray("items");
				if (items != null) {
					videos = new LinkedList<IVideoFeedItemData>();
					for (int i = 0; i < items.length(); i++) {
						JSONObject item = items.optJSONObject(i);
						// Entries that aren't JSON objects are skipped.
						if (item != null) {
							videos.add(new VideoItem(item));
						}
					}
				}
				return new Pair<Object, List<IVideoFeedItemData>>(previousHeader, videos);
			}
		};

		public VideoFeedImpl(JSONObject feedJson) {
			super(feedJson);
			// params may be absent; both values are then read from a null object.
			JSONObject params = feedJson.optJSONObject(KEY_PARAMS);
			mType = ParseUtils.getStringValueNotNull(params, KEY_TYPE);
			mQuery = ParseUtils.getStringValueNotNull(params, KEY_QUERY);
		}

		@Override
		protected String getServiceMapKey() {
			return VIDEOS_SERVICE_NAME;
		}

		@Override
		protected void getParams(JSONObject params) throws JSONException {
			params.put(KEY_TYPE, mType);
			params.put(KEY_QUERY, mQuery);
		}

		@Override
		public IResponseHandler<Object, IVideoFeedItemData> getResponseHandler() {
			return mParseHandler;
		}
	}

	private static class VideoItem implements IVideoFeedItemData {

		private final String mId;
		private final String mTitle;
		private final String mDescription;
		private final String mImage;
		private final String mVideoUrl;
		/**
		 * Seconds, unlike the milliseconds of tweets. A missing time becomes 0, the interface's
		 * unknown value.
		 */
		private final long mTime;
		private final String mUploader;
		private final int mViews;
		private final int mDuration;
		private final SocialInfo mSocialInfo;

		VideoItem(JSONObject json) {
			mId = ParseUtils.getStringValueNotNull(json, "id");
			mTitle = ParseUtils.getStringValueNotNull(json, "title");
			mDescription = ParseUtils.getStringValueNotNull(json, "description");
			// image, videoUrl and uploader are read with a null default. id, title and description
			// use the two-argument form.
			mImage = ParseUtils.getStringValueNotNull(json, "image", null);
			mVideoUrl = ParseUtils.getStringValueNotNull(json, "videoUrl", null);
			mTime = json.optLong("time", 0);
			mUploader = ParseUtils.getStringValueNotNull(json, "uploader", null);
			// A missing views count becomes -1, which getNumberOfViews reports as unknown.
			mViews = json.optInt("views", -1);
			// Whole seconds. A missing duration becomes 0, which getVideoDuration shows as "0:00".
			mDuration = json.optInt("duration", 0);
			JSONObject socialInfo = json.optJSONObject("socialInfo");
			mSocialInfo = socialInfo == null ? null : SocialInfo.build(socialInfo);
		}

		@Override
		public String getId() {
			return mId;
		}

		@Override
		public String getVideoTitle() {
			return mTitle;
		}

		@Override
		public String getVideoDescription() {
			return mDescription;
		}

		@Override
		public String getVideoImage() {
			return mImage;
		}

		@Override
		public String getVideoUrl() {
			return mVideoUrl;
		}

		@Override
		public long getVideoTime() {
			return mTime;
		}

		@Override
		public String getVideoUploader() {
			return mUploader;
		}

		@Override
		public int getNumberOfViews() {
			return mViews;
		}

		@Override
		public String getVideoDuration() {
			// Hours appear only when nonzero. For example, 3725 s gives 1 h, 3725 / 60 = 62, 62 %
			// 60 = 2 min and 5 s, so "1:02:05". 125 s gives "2:05".
			int hours = mDuration / 3600;
			int minutes = mDuration / 60 % 60;
			int seconds = mDuration % 60;
			return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds) : String.format("%d:%02d", minutes, seconds);
		}

		@Override
		public int getVideoDurationInt() {
			return mDuration;
		}

		@Override
		public SocialInfo getSocialInfo() {
			return mSocialInfo;
		}
	}
}
