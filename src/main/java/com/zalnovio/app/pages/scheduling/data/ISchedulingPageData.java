/*
 * Declares the data of a scheduling page. Each location feed carries provider and location ids,
 * contact data, an address and its services. Each service lists its personnel and a price. Feed
 * items are appointments that refer to a service, a person, a price and an address. getFeedData
 * and deleteAppointment report back through callback types nested in SchedulingPageDataImpl, and
 * the feed also offers lookups of personnel and services by id.
 */
package com.zalnovio.app.pages.scheduling.data;

import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

/**
 * A scheduling page: one feed per location (its services, prices and personnel), whose items are the
 * user's appointments.
 */
public interface ISchedulingPageData extends IPageData<ISchedulingPageData.ISchedulingFeedData> {

	/**
	 * This returns the implementation's own holder type, which ties the interface to
	 * SchedulingPageDataImpl.
	 */
	List<SchedulingPageDataImpl.MyLocationHolder> getLocationsList();

	interface ISchedulingFeedData extends IPageData.IPageFeedData<Void, ISchedulingFeedItemData> {

		/**
		 * Loads the feed's data and reports through the given callback rather than returning a
		 * value.
		 */
		void getFeedData(SchedulingPageDataImpl.SchedulingFeedDataImpl.HandleCompleted callback);

		String getProviderId();

		String getName();

		String getLocationId();

		String getPhoneNumber();

		String getImageUrl();

		ISchedulingAddressData getAddress();

		List<ISchedulingServiceData> getServices();

		ISchedulingPersonnelData getPersonnelObj(String personnelId);

		ISchedulingServiceData getServiceObj(String serviceId);

		/**
		 * Deletion is asynchronous, and its outcome arrives through the callback.
		 */
		void deleteAppointment(String appointmentId, SchedulingPageDataImpl.SchedulingFeedDataImpl.DeleteCompleted callback);
	}

	interface ISchedulingPersonnelData {
		String getId();

		String getFullName();

		String getGender();

		String getDescription();
	}

	interface ISchedulingPriceData {
		String getType();

		double getAmount();

		String getCurrency();

		String getDescription();

		String getCurrencySign();
	}

	interface ISchedulingServiceData {
		String getId();

		String getDescription();

		String getName();

		int getDuration();

		List<ISchedulingPersonnelData> getPersonnel();

		ISchedulingPriceData getPrice();
	}

	interface ISchedulingAddressData {
		String getMainAddress();

		String getSecondaryAddress();

		String getState();

		String getPostCode();

		String getCity();

		String getCountry();

		double getLatitude();

		double getLongitude();
	}

	/**
	 * A bookable start time for one service with one person, with its own price and time zone.
	 */
	interface ISchedulingTimeSlotData {
		String getPersonnelId();

		String getServiceId();

		int getDuration();

		String getStartTime();

		ISchedulingPriceData getPrice();

		String getTimeZone();
	}

	interface ISchedulingFeedItemData {
		String getAppointmentId();

		String getStatus();

		String getPlaceId();

		String getEmail();

		/**
		 * Start and end times are strings with a separate time zone. Their format is not fixed by
		 * this interface.
		 */
		String getStartTime();

		String getEndTime();

		String getTimeZone();

		ISchedulingAddressData getLocationData();

		ISchedulingPriceData getPrice();

		ISchedulingServiceData getServiceData();

		ISchedulingPersonnelData getPersonnelData();
	}
}
