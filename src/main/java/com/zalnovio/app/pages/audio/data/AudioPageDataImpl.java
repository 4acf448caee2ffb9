/*
 * Parses an audio page: each meta item becomes an AudioFeedImpl that knows its album's listId and
 * loads the album's tracks from the CMS_AUDIO_GET service. The feed starts with a header that
 * holds only the title. The response handler builds a new header from the response's title, author
 * and imageUrl and turns each item into a Track. The grid entry made by createChannel reads the
 * cover from the header and starts the first load when no cover is known yet.
 */
package com.zalnovio.app.pages.audio.data;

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
 * An Audio page of the AMS: each item is an album {id, name, params: {listId}}, whose tracks CMS_AUDIO_GET
 * gives: {title, author, imageUrl, items: [{id, title, description, imageUrl, trackUrl, buyLink}], paging}.
 */
public class AudioPageDataImpl extends PageDataImpl<IAudioPageData.IAudioFeedData> implements IAudioPageData {

	public AudioPageDataImpl(JSONObject pageJson) {
		super(pageJson);
	}

	@Override
	protected IAudioFeedData buildContentData(JSONObject feedJson) {
		return new AudioFeedImpl(feedJson);
	}

	/**
	 * The albums are picked in the page's grid: the tracks list has no navigation of its own.
	 */
	@Override
	protected int getDefaultFeedNavigation() {
		return FEED_NAVIGATION_NONE;
	}

	private static class AudioFeedImpl extends PageFeedImpl<IAudioFeedHeader, IAudioFeedItemData> implements IAudioFeedData {

		private static final String AUDIO_SERVICE_NAME = "CMS_AUDIO_GET";
		private static final String KEY_PARAMS = "params";
		private static final String KEY_LIST_ID = "listId";

		/**
		 * The album's list id, from params.listId, which is sent as the only request parameter.
		 */
		private final String mListId;
		/**
		 * One handler per feed, created with the object and returned by every call to
		 * getResponseHandler.
		 */
		private final IResponseHandler<IAudioFeedHeader, IAudioFeedItemData> mParseHandler = new IResponseHandler<IAudioFeedHeader, IAudioFeedItemData>() {
			@Override
			protected Pair<IAudioFeedHeader, List<IAudioFeedItemData>> parseResult(JSONObject result, IAudioFeedHeader previousHeader) {
				// Relies on previousHeader being non-null, since its title is read and passed as
				// the third argument for the response's title.
				IAudioFeedHeader header = new AlbumHeader(ParseUtils.getStringValueNotNull(result, "title", previousHeader.getTitle()),
						ParseUtils.getStringValueNotNull(result, "author", null), ParseUtils.getStringValueNotNull(result, "imageUrl", null));
				// tracks stays null when the response has no items array but becomes an empty list
				// for an empty array, so the two cases reach the caller differently.
				List<IAudioFeedItemData> tracks = null;
				JSONArray items = result.optJSONArray("items");
				if (items != null) {
					tracks = new LinkedList<IAudioFeedItemData>();
					for (int i = 0; i < items.length(); i++) {
						JSONObject item = items.optJSONObject(i);
						if (item != null) {
							tracks.add(new Track(item));
						}
					}
				}
				return new Pair<IAudioFeedHeader, List<IAudioFeedItemData>>(header, tracks);
			}
		};

		public AudioFeedImpl(JSONObject feedJson) {
			super(feedJson);
			mListId = ParseUtils.getStringValueNotNull(feedJson.optJSONObject(KEY_PARAMS), KEY_LIST_ID);
			// Uses mTitle after super(feedJson) has run; author and image stay null, and a null
			// image is what makes the channel's getImage load the album.
			mHeaderData = new AlbumHeader(mTitle, null, null);
		}

		@Override
		protected String getServiceMapKey() {
			return AUDIO_SERVICE_NAME;
		}

		@Override
		protected void getParams(JSONObject params) throws JSONException {
			params.put(KEY_LIST_ID, mListId);
		}

		@Override
		public IResponseHandler<IAudioFeedHeader, IAudioFeedItemData> getResponseHandler() {
			return mParseHandler;
		}

		/**
		 * The album's entry in the page's grid: its title and cover, which the album's first load brings.
		 */
		@Override
		protected IChannel createChannel() {
			return new IChannel() {
				@Override
				public void getImage(final ImageCallback callback) {
					// A cover already known from the header is returned at once as a one-element
					// array, with no request.
					if (getHeader().getImageUrl() != null) {
						callback.success(new String[] { getHeader().getImageUrl() });
						return;
					}
					// Otherwise the album's first page is loaded and its header's image is
					// reported; a missing header or image gives the callback null instead of an
					// array.
					getFeedInitialItems(new IPageFeedCallback<IAudioFeedHeader, IAudioFeedItemData>() {
						@Override
						public void getFeedItemsResult(IAudioFeedHeader header, List<IAudioFeedItemData> feedItems, boolean isNextPageAvailable, boolean notMoreData) {
							callback.success(header == null || header.getImageUrl() == null ? null : new String[] { header.getImageUrl() });
						}
					});
				}

				@Override
				public String getTitle() {
					return mTitle;
				}
			};
		}
	}

	private static class AlbumHeader implements IAudioFeedHeader {

		private final String mTitle;
		private final String mAuthor;
		private final String mImageUrl;

		AlbumHeader(String title, String author, String imageUrl) {
			mTitle = title;
			mAuthor = author;
			mImageUrl = imageUrl;
		}

		@Override
		public String getTitle() {
			return mTitle;
		}

		@Override
		public String getAuthor() {
			return mAuthor;
		}

		@Override
		public String getImageUrl() {
			return mImageUrl;
		}
	}

	private static class Track implements IAudioFeedItemData {

		private final String mId;
		private final String mTitle;
		private final String mDescription;
		private final String mImageUrl;
		private final String mTrackUrl;
		private final String mBuyLink;

		/**
		 * Only id and title are read with two arguments; the optional fields pass null as the
		 * third argument.
		 */
		Track(JSONObject json) {
			mId = ParseUtils.getStringValueNotNull(json, "id");
			mTitle = ParseUtils.getStringValueNotNull(json, "title");
			mDescription = ParseUtils.getStringValueNotNull(json, "description", null);
			mImageUrl = ParseUtils.getStringValueNotNull(json, "imageUrl", null);
			mTrackUrl = ParseUtils.getStringValueNotNull(json, "trackUrl", null);
			mBuyLink = ParseUtils.getStringValueNotNull(json, "buyLink", null);
		}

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
		public String getTrackImage() {
			return mImageUrl;
		}

		@Override
		public String getTrackUrl() {
			return mTrackUrl;
		}

		@Override
		public String getBuyLink() {
			return mBuyLink;
		}
	}
}
