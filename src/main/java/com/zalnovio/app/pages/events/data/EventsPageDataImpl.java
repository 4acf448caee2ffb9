/*
 * Parses an events page. PageDataImpl builds one EventsFeedDataImpl per meta item, each feed asks
 * the CMS_EVENTS_GET service for its list id, and the feed's response handler turns the reply into
 * event items. Each item parses its times, venue and share info once, in its constructor, and
 * after that only answers getters. Event times keep the event's wall clock as device-local
 * milliseconds, beside the offset the JSON gives.
 */
package com.zalnovio.app.pages.events.data;

import android.util.Pair;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An events page: each feed {params: {listId}} lists the events CMS_EVENTS_GET returns, {items: [{id, title,
 * description, decoratedDescription, location, imageUrl, ticketUrl, allDay, times: [{start, end: {local
 * ("yyyy-MM-ddTHH:mm:ss", the event's wall clock), timeZoneOffset (hours)}}], venue: {street, city, state,
 * country, lat, lon}, socialInfo}]}.
 */
public class EventsPageDataImpl extends PageDataImpl<IEventsPageData.IEventsFeedData> implements IEventsPageData {

	private static final String TAG = "EventsPageDataImpl";

	public EventsPageDataImpl(JSONObject pageData) {
		super(pageData);
	}

	@Override
	protected IEventsFeedData buildContentData(JSONObject data) {
		// Each meta object becomes a feed, so the page keeps all of them.
		return data == null ? null : new EventsFeedDataImpl(data);
	}

	private static class EventsFeedDataImpl extends PageFeedImpl<Void, IEventsFeedItemData> implements IEventsFeedData {

		private static final String EVENTS_SERVICE_NAME = "CMS_EVENTS_GET";
		private static final String PARAM_LIST_ID = "listId";

		private String mListId;
		private IResponseHandler<Void, IEventsFeedItemData> mParseHandler;

		public EventsFeedDataImpl(JSONObject feedData) {
			super(feedData);
			// mListId is null when params carries no listId. getParams then sends no listId, since
			// JSONObject.put with a null value removes the key.
			mListId = ParseUtils.getStringValueNotNull(feedData.optJSONObject("params"), PARAM_LIST_ID, null);
		}

		@Override
		protected String getServiceMapKey() {
			return EVENTS_SERVICE_NAME;
		}

		@Override
		protected void getParams(JSONObject params) throws JSONException {
			params.put(PARAM_LIST_ID, mListId);
		}

		@Override
		public IResponseHandler<Void, IEventsFeedItemData> getResponseHandler() {
			// Built on first use and then reused, so every page of results is parsed by the same
			// handler.
			if (mParseHandler == null) {
				mParseHandler = new IResponseHandler<Void, IEventsFeedItemData>() {
					@Override
					protected Pair<Void, List<IEventsFeedItemData>> parseResult(JSONObject result, Void previousHeader) {
						// An answer without an items array yields null rather than an empty list,
						// and entries that are not objects are skipped. The header is always null,
						// as this feed has none.
						List<IEventsFeedItemData> items = null;
						JSONArray itemsJson = result.optJSONArray("items");
						if (itemsJson != null) {
							items = new LinkedList<IEventsFeedItemData>();
							for (int i = 0; i < itemsJson.length(); i++) {
								JSONObject itemJson = itemsJson.optJSONObject(i);
								if (itemJson != null) {
									items.add(new EventItemImpl(itemJson));
								}
							}
						}
						return new Pair<Void, List<IEventsFeedItemData>>(null, items);
					}
				};
			}
			return mParseHandler;
		}
	}

	private static class EventItemImpl implements IEventsFeedItemData {

		private final String mId;
		private final String mTitle;
		private final String mDescription;
		private final String mDecoratedDescription;
		private final String mLocation;
		private final String mImageUrl;
		private final String mTicketUrl;
		private final boolean mAllDay;
		private final List<IEventTime> mTimes;
		private final IVenue mVenue;
		private final SocialInfo mSocialInfo;

		EventItemImpl(JSONObject json) {
			mId = ParseUtils.getStringValueNotNull(json, "id");
			mTitle = ParseUtils.getStringValueNotNull(json, "title");
			mDescription = ParseUtils.getStringValueNotNull(json, "description");
			mDecoratedDescription = ParseUtils.getStringValueNotNull(json, "decoratedDescription");
			mLocation = ParseUtils.getStringValueNotNull(json, "location");
			mImageUrl = ParseUtils.getStringValueNotNull(json, "imageUrl");
			mTicketUrl = ParseUtils.getStringValueNotNull(json, "ticketUrl");
			// A missing allDay reads as false.
			mAllDay = json.optBoolean("allDay", false);
			JSONArray times = json.optJSONArray("times");
			// Without a times array, mTimes stays null. With one, each object entry becomes a time
			// whose start or end is null when that side can't be read.
			if (times != null) {
				mTimes = new LinkedList<IEventTime>();
				for (int i = 0; i < times.length(); i++) {
					JSONObject time = times.optJSONObject(i);
					if (time != null) {
						mTimes.add(new EventTimeImpl(parseHour(time.optJSONObject("start")), parseHour(time.optJSONObject("end"))));
					}
				}
			} else {
				mTimes = null;
			}
			JSONObject venue = json.optJSONObject("venue");
			mVenue = venue == null ? null : new VenueImpl(venue);
			JSONObject socialInfo = json.optJSONObject("socialInfo");
			mSocialInfo = socialInfo == null ? null : SocialInfo.build(socialInfo);
		}

		/**
		 * Returns null when local is missing, or when it can't be parsed, in which case it also
		 * logs. No time zone is set on the format, so the text is read in the device's zone: a
		 * local ending T20:00:00 gives an instant that shows 20:00 on the device, whatever
		 * timeZoneOffset says. The offset defaults to 0.
		 */
		private static IEventTime.EventHour parseHour(JSONObject json) {
			String local = ParseUtils.getStringValueNotNull(json, "local", null);
			if (local == null) {
				return null;
			}
			try {
				// Each call makes its own format, so no SimpleDateFormat instance, which is not
				// thread-safe, is shared.
				long time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(local).getTime();
				return new EventHourImpl(time, json.optInt("timeZoneOffset", 0));
			} catch (ParseException e) {
				Utils.Log.w(TAG, "Unreadable event time " + local, e);
				return null;
			}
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
		public String getDecoratedDescription() {
			return mDecoratedDescription;
		}

		@Override
		public String getLocation() {
			return mLocation;
		}

		@Override
		public String getImageUrl() {
			return mImageUrl;
		}

		@Override
		public String getTicketUrl() {
			return mTicketUrl;
		}

		@Override
		public long getTime() {
			// Returns 0 when there are no times, or when the first time's start is missing or
			// unreadable; later times are not consulted.
			if (mTimes != null && mTimes.size() > 0 && mTimes.get(0).getStartLocal() != null) {
				return mTimes.get(0).getStartLocal().getLocalTime();
			}
			return 0;
		}

		@Override
		public boolean isAllDayEvent() {
			return mAllDay;
		}

		@Override
		public List<IEventTime> getTimes() {
			return mTimes;
		}

		@Override
		public IVenue getVenue() {
			return mVenue;
		}

		@Override
		public SocialInfo getSocialInfo() {
			return mSocialInfo;
		}
	}

	/**
	 * Either end may be null when its JSON was missing or unreadable.
	 */
	private static class EventTimeImpl implements IEventTime {

		private final EventHour mStart;
		private final EventHour mEnd;

		EventTimeImpl(EventHour start, EventHour end) {
			mStart = start;
			mEnd = end;
		}

		@Override
		public EventHour getStartLocal() {
			return mStart;
		}

		@Override
		public EventHour getEndLocal() {
			return mEnd;
		}
	}

	/**
	 * mLocalTime is the parsed wall clock in device-local milliseconds, and mTimeZoneOffset is the
	 * hours value from the JSON.
	 */
	private static class EventHourImpl implements IEventTime.EventHour {

		private final long mLocalTime;
		private final int mTimeZoneOffset;

		EventHourImpl(long localTime, int timeZoneOffset) {
			mLocalTime = localTime;
			mTimeZoneOffset = timeZoneOffset;
		}

		@Override
		public long getLocalTime() {
			return mLocalTime;
		}

		@Override
		public int getTimeZoneOffset() {
			return mTimeZoneOffset;
		}
	}

	private static class VenueImpl implements IVenue {

		private final String mStreet;
		private final String mCity;
		private final String mState;
		private final String mCountry;
		private final boolean mHasLocation;
		private final double mLat;
		private final double mLon;

		VenueImpl(JSONObject json) {
			mStreet = ParseUtils.getStringValueNotNull(json, "street");
			mCity = ParseUtils.getStringValueNotNull(json, "city");
			mState = ParseUtils.getStringValueNotNull(json, "state");
			mCountry = ParseUtils.getStringValueNotNull(json, "country");
			// optDouble gives NaN for a missing or non-numeric value, so mHasLocation is true only
			// when both are numbers. A venue with lat but no lon has no map location, and its
			// getLon() returns NaN.
			mLat = json.optDouble("lat");
			mLon = json.optDouble("lon");
			mHasLocation = !Double.isNaN(mLat) && !Double.isNaN(mLon);
		}

		@Override
		public String getStreet() {
			return mStreet;
		}

		@Override
		public String getCity() {
			return mCity;
		}

		@Override
		public String getState() {
			return mState;
		}

		@Override
		public String getCountry() {
			return mCountry;
		}

		@Override
		public boolean hasGPSMapLocation() {
			return mHasLocation;
		}

		@Override
		public double getLat() {
			return mLat;
		}

		@Override
		public double getLon() {
			return mLon;
		}
	}
}
