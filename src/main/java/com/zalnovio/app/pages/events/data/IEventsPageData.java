package com.zalnovio.app.pages.events.data;

import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

/**
 * An events page: feeds of events.
 */
public interface IEventsPageData extends IPageData<IEventsPageData.IEventsFeedData> {

	/**
	 * Event feeds have no header.
	 */
	interface IEventsFeedData extends IPageData.IPageFeedData<Void, IEventsFeedItemData> {
	}

	interface IEventTime {

		/**
		 * A time of the event: the event's wall clock in the device's time zone, and the event's offset from GMT.
		 */
		interface EventHour {
			/**
			 * Milliseconds with the wall clock already folded in, so don't add getTimeZoneOffset
			 * to it.
			 */
			long getLocalTime();

			/** in hours */
			int getTimeZoneOffset();
		}

		EventHour getStartLocal();

		EventHour getEndLocal();
	}

	interface IVenue {
		String getStreet();

		String getCity();

		String getState();

		String getCountry();

		boolean hasGPSMapLocation();

		/**
		 * NaN when unknown; check hasGPSMapLocation first.
		 */
		double getLat();

		double getLon();
	}

	interface IEventsFeedItemData {
		String getId();

		String getTitle();

		String getDescription();

		String getDecoratedDescription();

		String getLocation();

		String getImageUrl();

		String getTicketUrl();

		/** the start of the event's first time */
		long getTime();

		boolean isAllDayEvent();

		/**
		 * Null when the event lists no times.
		 */
		List<IEventTime> getTimes();

		IVenue getVenue();

		SocialInfo getSocialInfo();
	}
}
