/*
 * Parses the scheduling page's JSON into read-only data objects and fetches further scheduling
 * data through the injected IServices. Construction sends the params of each "devicesMeta" item as
 * one SCHEDULING_LOCATION_LIST request and fills the shared locations list from its callback. The
 * page's content object, SchedulingFeedDataImpl, loads one location's details (name, address,
 * services with their personnel and prices) on demand with SCHEDULING_LOCATION_GET. Its inherited
 * feed lists appointments through SCHEDULING_APPOINTMENT_LIST, which are parsed into feed items.
 * It can also delete an appointment. Nested types each copy JSON fields into fields in their
 * constructors and only expose them through getters afterwards.
 */
package com.zalnovio.app.pages.scheduling.data;

import android.util.Pair;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchedulingPageDataImpl extends PageDataImpl<ISchedulingPageData.ISchedulingFeedData> implements ISchedulingPageData {

	/**
	 * Filled only from the SCHEDULING_LOCATION_LIST success callback, so it may still be empty
	 * when read right after construction, and it stays empty if the request fails or throws.
	 */
	private List<MyLocationHolder> locations;
	private String TAG = "SchedulingPageDataImpl";

	public SchedulingPageDataImpl(JSONObject pageData) {
		super(pageData);
		locations = new LinkedList<MyLocationHolder>();

		// Items without a "params" object are left out, so the request list can be shorter than
		// "items"; for example three items of which one lacks params send a two-element "list". No
		// request is made when "devicesMeta" or its "items" array is missing.
		JSONObject meta = pageData.optJSONObject("devicesMeta");
		if (meta != null) {
			JSONArray items = meta.optJSONArray("items");
			JSONArray itemsParams = new JSONArray();
			if (items != null) {
				for (int i = 0; i < items.length(); i++) {
					JSONObject params = items.optJSONObject(i).optJSONObject("params");
					if (params != null) {
						itemsParams.put(params);  
					} 
				}
				getLocationsData(itemsParams);
			}
		}
	}

	/**
	 * Wraps the gathered params under "list" and asks the service for matching locations. Each
	 * entry of the response's data.items becomes one MyLocationHolder appended to locations, in
	 * response order.
	 */
	private void getLocationsData(JSONArray locationsListArray) {

		JSONObject params = new JSONObject();

		try {
			params.put("list", locationsListArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			Injector.getInstance().inject(IServices.class).executeService("SCHEDULING_LOCATION_LIST", params, new CallBack<JSONObject>() {

				@Override
				public void success(JSONObject result) {

					// A null result, missing "data" or missing "items" adds nothing and raises no
					// error.
					if (result != null) {
						JSONObject data = result.optJSONObject("data");
						if (data != null) {
							JSONArray locationsList = data.optJSONArray("items");
							if (locationsList != null) {
								MyLocationHolder address;
								for (int i = 0; i < locationsList.length(); i++) {
									address = new MyLocationHolder(locationsList.optJSONObject(i));
									locations.add(address);
								}
							}
						}
					}

				}

				// On failure only a log line is written; locations keeps whatever it held.
				@Override
				public void fail(String errorMsg) {
					Utils.Log.e(TAG, "Failed to get Location list (SCHEDULING_LOCATION_LIST)"); 
				}

			}, null, IServices.ExecType.HIT_AND_RUN_SILENT, null, 30000);

		}
		catch(Exception error) {
			Utils.Log.e(TAG, error.toString());

		}
	}

	/**
	 * Returns the live list rather than a copy, so entries added later by the callback show up in
	 * a list already handed out.
	 */
	@Override
	public List<MyLocationHolder> getLocationsList() {

		return locations;
	}

	@Override
	protected ISchedulingFeedData buildContentData(JSONObject obj) {
		ISchedulingFeedData schedulingFeed = null;
		if (obj != null) {
			schedulingFeed = new SchedulingFeedDataImpl(obj);
		}
		return schedulingFeed;
	}

	/**
	 * One staff member of a service or appointment, keyed by "id"; getPersonnelObj matches against
	 * that id.
	 */
	public static class SchedulingPersonnelDataImpl implements ISchedulingPersonnelData {

		private static final String PERSONNEL_ID_KEY = "id";
		private static final String FULL_NAME_KEY = "fullName";
		private static final String GENDER_KEY = "gender";

		private static final String DESCRIPTION_KEY = "description";

		private String mPersonnelId;	
		private String mFullName;
		private String mGender;
		private String mDescription;


		/**
		 * Reads data without a null check, unlike the sibling constructors, so callers pass the
		 * JSON object straight through.
		 */
		public SchedulingPersonnelDataImpl(JSONObject data) {

			mPersonnelId = ParseUtils.getStringValueNotNull(data, PERSONNEL_ID_KEY);
			mFullName = ParseUtils.getStringValueNotNull(data, FULL_NAME_KEY);
			mGender = ParseUtils.getStringValueNotNull(data, GENDER_KEY);
			mDescription = ParseUtils.getStringValueNotNull(data, DESCRIPTION_KEY);					
		}

		@Override
		public String getId() {
			return mPersonnelId;
		}

		@Override
		public String getFullName() {
			return mFullName;
		}

		@Override
		public String getGender() {
			return mGender;
		}

		@Override
		public String getDescription() {
			return mDescription;
		}

	}

	/**
	 * Price of a service or time slot. With a null object it keeps amount 0 and currency sign ""
	 * while type, currency and description stay null.
	 */
	public static class SchedulingPriceDataImpl implements ISchedulingPriceData {

		public static final String DESCRIPTION_KEY = "description";
		private static final String PRICE_AMOUNT_KEY = "amount";
		private static final String PRICE_TYPE_KEY = "type";
		private static final String PRICE_CURRENCY_KEY = "currency";
		private static final String PRICE_CURRENCY_SIGN_KEY = "currencySign";


		private Double mAmount = 0d;
		private String mType;
		private String mCurrency;
		private String mDescription;
		private String mCurrencySign = "";


		public SchedulingPriceDataImpl(JSONObject data) {

			if (data != null) {
				// The "amount" string goes through Double.parseDouble, so a value that isn't a
				// parsable number throws NumberFormatException out of this constructor and out of
				// any enclosing constructor building it.
				mAmount = Double.parseDouble(ParseUtils.getStringValueNotNull(data, PRICE_AMOUNT_KEY));
				mType = ParseUtils.getStringValueNotNull(data, PRICE_TYPE_KEY);
				mCurrency = ParseUtils.getStringValueNotNull(data, PRICE_CURRENCY_KEY);
				mDescription = ParseUtils.getStringValueNotNull(data, DESCRIPTION_KEY);
				mCurrencySign = ParseUtils.getStringValueNotNull(data, PRICE_CURRENCY_SIGN_KEY);

			}

		}

		@Override
		public String getType() {
			return mType;
		}

		@Override
		public double getAmount() {
			return mAmount;
		}

		@Override
		public String getCurrency() {
			return mCurrency;
		}

		@Override
		public String getDescription() {
			return mDescription;
		}

		@Override
		public String getCurrencySign() {			
			return mCurrencySign;
		}

	}

	/**
	 * A bookable service. With null input every field keeps its default: null strings, duration 0,
	 * no personnel list and no price.
	 */
	public static class SchedulingServiceDataImpl implements ISchedulingServiceData {

		private static final String SERVICE_ID_KEY = "id";
		private static final String SERVICE_DESCRIPTION_KEY = "description";
		private static final String SERVICE_NAME_KEY = "name";
		private static final String SERVICE_DURATION_KEY = "duration";
		private static final String SERVICE_PRICE_KEY = "price";

		private int mDuration ;		
		private String mServiceId;	
		private String mServiceDescription;
		private String mServiceName;

		private List<ISchedulingPersonnelData> mPersonnel;

		private ISchedulingPriceData mPrice;

		public SchedulingServiceDataImpl(JSONObject data) {

			if (data != null) {
				mServiceId = ParseUtils.getStringValueNotNull(data, SERVICE_ID_KEY);
				mServiceDescription = ParseUtils.getStringValueNotNull(data, SERVICE_DESCRIPTION_KEY);
				mServiceName = ParseUtils.getStringValueNotNull(data, SERVICE_NAME_KEY);
				// Duration is parsed with Integer.parseInt, so a text such as "30.5" throws
				// NumberFormatException instead of rounding.
				mDuration = Integer.parseInt(ParseUtils.getStringValueNotNull(data, SERVICE_DURATION_KEY));

				// Without a "personnels" array mPersonnel stays null rather than empty;
				// getPersonnelObj checks for that null before walking the list.
				JSONArray personelArray = data.optJSONArray("personnels");
				if (personelArray != null) {
					mPersonnel = new LinkedList<ISchedulingPageData.ISchedulingPersonnelData>();
					int itemsArrLen = personelArray.length();
					for (int i = 0; i < itemsArrLen; i++) {
						ISchedulingPersonnelData newPersonnelData = new SchedulingPersonnelDataImpl(personelArray.optJSONObject(i));
						mPersonnel.add(newPersonnelData);
					}
				}

				// A price object is built even when "price" is absent, so getPrice is non-null
				// whenever data was. It then reports amount 0.
				mPrice =  new SchedulingPriceDataImpl(data.optJSONObject("price"));

			}
		}

		@Override
		public String getId() {
			return mServiceId;
		}

		@Override
		public String getDescription() {
			return mServiceDescription;
		}

		@Override
		public String getName() {
			return mServiceName;
		}

		@Override
		public int getDuration() {
			return mDuration;
		}

		@Override
		public List<ISchedulingPersonnelData> getPersonnel() {
			return mPersonnel;
		}

		@Override
		public ISchedulingPriceData getPrice() {			
			return mPrice;
		}

	}

	/**
	 * Reads fields from the "address" object nested inside the given object, not from the object
	 * itself. That is why the whole location response data can be passed in.
	 */
	public static class SchedulingAddressDataImpl implements ISchedulingAddressData {

		private static final String ADDRESS_KEY = "address";
		private static final String COUNTRY_KEY = "country";
		private static final String STATE_KEY = "state";
		private static final String POSTCODE_KEY = "postCode";
		private static final String CITY_KEY = "city";
		private static final String GEO_LOCATION_KEY = "geo_location";
		private static final String LATITUDE_KEY = "latitude";
		private static final String LONGTITUDE_KEY = "longitude";
		private static final String MAIN_ADDRESS_KEY = "address1";
		private static final String SECONDARY_ADDRESS_KEY = "address2";

		private String mCountry;
		private String mState;
		private String mPostCode;
		private String mCity;
		private String mMainAddress;
		private String mSecondaryAddress;
		private Double mLatitude = 0d;
		private Double mLongitude = 0d;


		public SchedulingAddressDataImpl(JSONObject data) {

			if (data != null) {

				JSONObject address = data.optJSONObject(ADDRESS_KEY);

				if (address != null) {
					mSecondaryAddress = ParseUtils.getStringValueNotNull(address, SECONDARY_ADDRESS_KEY);
					mMainAddress = ParseUtils.getStringValueNotNull(address, MAIN_ADDRESS_KEY);
					mSecondaryAddress = ParseUtils.getStringValueNotNull(address, SECONDARY_ADDRESS_KEY);
					mCountry = ParseUtils.getStringValueNotNull(address, COUNTRY_KEY);
					mState = ParseUtils.getStringValueNotNull(address, STATE_KEY);
					mPostCode = ParseUtils.getStringValueNotNull(address, POSTCODE_KEY);
					mCity = ParseUtils.getStringValueNotNull(address, CITY_KEY);

					JSONObject geoLocation = address.optJSONObject(GEO_LOCATION_KEY);

					// Without "geo_location" both coordinates stay 0. If one of them fails to
					// parse, NumberFormatException leaves the constructor.
					if (geoLocation != null) {
						String lat = ParseUtils.getStringValueNotNull(geoLocation, LATITUDE_KEY);
						String lng = ParseUtils.getStringValueNotNull(geoLocation, LONGTITUDE_KEY);  
						mLatitude = Double.parseDouble(lat);
						mLongitude = Double.parseDouble(lng);
					}
				}
			}
		}

		@Override
		public String getMainAddress() {
			return mMainAddress;
		}

		@Override
		public String getSecondaryAddress() {
			return mSecondaryAddress;
		}

		@Override
		public String getState() {
			return mState;
		}

		@Override
		public String getPostCode() {
			return mPostCode;
		}

		@Override
		public String getCity() {
			return mCity;
		}

		@Override
		public String getCountry() {
			return mCountry;
		}

		@Override
		public double getLatitude() {
			return mLatitude;
		}

		@Override
		public double getLongitude() {
			return mLongitude;
		}

	}

	/**
	 * One offered appointment slot, linking a personnel id and a service id to a start time,
	 * duration and price.
	 */
	public static class SchedulingTimeSlotDataImpl implements ISchedulingTimeSlotData {

		private static final String TIMESLOT_PERSONNEL_ID = "personnelId";
		private static final String TIMESLOT_SERVICE_ID = "serviceId";
		private static final String TIMESLOT_DURATION = "duration";
		private static final String TIMESLOT_START_TIME = "startTime";		
		private static final String TIMESLOT_PRICE = "price";
		private static final String TIMESLOT_TIME_ZONE = "timeZone";


		private ISchedulingPriceData mPrice;

		private int mDuration;
		private String mPersonnelId; 	
		private String mServiceId;
		private String mStartTime;
		private String mTimeZone; 

		public SchedulingTimeSlotDataImpl(JSONObject data) {

			if (data != null) {
				mPersonnelId = ParseUtils.getStringValueNotNull(data, TIMESLOT_PERSONNEL_ID);
				mServiceId = ParseUtils.getStringValueNotNull(data, TIMESLOT_SERVICE_ID);
				mDuration = Integer.parseInt(ParseUtils.getStringValueNotNull(data,TIMESLOT_DURATION));
				mStartTime = ParseUtils.getStringValueNotNull(data, TIMESLOT_START_TIME);
				// Unlike the other reads here, the time zone read passes "-1" as a third argument.
				mTimeZone = ParseUtils.getStringValueNotNull(data, TIMESLOT_TIME_ZONE,"-1");
				mPrice =  new SchedulingPriceDataImpl(data.optJSONObject(TIMESLOT_PRICE));
			} 

		}

		@Override
		public String getPersonnelId() {
			return mPersonnelId;
		}

		@Override
		public String getServiceId() {
			return mServiceId;
		}

		@Override
		public int getDuration() {
			return mDuration;
		}

		@Override
		public String getStartTime() {
			return mStartTime;
		}

		@Override
		public ISchedulingPriceData getPrice() {
			return mPrice;
		}

		@Override
		public String getTimeZone() {
			return mTimeZone;
		}

	}

	/**
	 * One appointment from the appointment list. Its location, personnel and service are parsed
	 * with the types above from nested objects.
	 */
	private static class SchedulingFeedItemDataImpl implements ISchedulingFeedItemData {

		private String mAppointmentId;
		private String mStatus;
		private String mEmail;
		private String mPlaceId;
		private String mStartTime;
		private String mEndTime;
		private String mTimeZone;

		private ISchedulingAddressData mLocationData;


		private ISchedulingPersonnelData mPersonnelData;
		private ISchedulingServiceData mServiceData;

		public SchedulingFeedItemDataImpl(JSONObject data){
			if (data != null){

				mAppointmentId = ParseUtils.getStringValueNotNull(data, "id");
				mStatus = ParseUtils.getStringValueNotNull(data, "status");
				mEmail = ParseUtils.getStringValueNotNull(data, "email");
				mLocationData = new SchedulingAddressDataImpl(data.optJSONObject("location"));
				// Personnel is built directly from optJSONObject, so a missing "personnel" passes
				// null into a constructor that reads it without a check.
				mPersonnelData = new SchedulingPersonnelDataImpl(data.optJSONObject("personnel"));
				mPlaceId = ParseUtils.getStringValueNotNull(data, "placeId");
				mServiceData = new SchedulingServiceDataImpl(data.optJSONObject("service"));
				mStartTime = ParseUtils.getStringValueNotNull(data, "startTime");
				mEndTime = ParseUtils.getStringValueNotNull(data, "endTime");		
				mTimeZone = ParseUtils.getStringValueNotNull(data, "timeZone");		

			}			
		}

		@Override
		public String getAppointmentId() {
			return mAppointmentId;
		}

		@Override
		public String getStatus() {
			return mStatus;
		}

		@Override
		public String getPlaceId() {
			return mPlaceId;
		}

		@Override
		public String getEmail() {
			return mEmail;
		}

		@Override
		public String getStartTime() {
			return mStartTime;
		}

		@Override
		public String getEndTime() {
			return mEndTime;
		}

		@Override
		public String getTimeZone() {
			return mTimeZone;
		}

		@Override
		public ISchedulingAddressData getLocationData() {
			return mLocationData;
		}

		/**
		 * The appointment has no price of its own; it reports the price of its service, or null
		 * when no service was parsed.
		 */
		@Override
		public ISchedulingPriceData getPrice() {
			return mServiceData != null ? mServiceData.getPrice() : null;
		}

		@Override
		public ISchedulingServiceData getServiceData() {
			return mServiceData;
		}

		@Override
		public ISchedulingPersonnelData getPersonnelData() {
			return mPersonnelData;
		}


	}

	/**
	 * Content of the scheduling page for one location and provider. The constructor takes the ids
	 * from "params". getFeedData then fills name, image, phone, address and services. The
	 * inherited feed lists the user's appointments, and deleteAppointment removes one.
	 */
	public static class SchedulingFeedDataImpl extends PageFeedImpl<Void, ISchedulingPageData.ISchedulingFeedItemData> implements ISchedulingPageData.ISchedulingFeedData {

		private static final String PARAMS_KEY = "params";
		private static final String ID_KEY = "id";
		private static final String PROVIDER_KEY = "provider";
		private static final String NAME_KEY = "name";
		private static final String PHONE_NUMBER_KEY = "phoneNumber";
		private static final String IMAGE_URL_KEY = "image";
		private static final String ITEMS_KEY = "list";
		private static final String SERVICES_KEY = "services";
		private static final String LOCATIONS_LIST_KEY = "items";
		private static final String TAG = "SchedulingPreferencesFragment";

		/**
		 * Read from params at construction and reused as "providerId" in both the location request
		 * and the delete request.
		 */
		private String mProvider = null;
		private String mLocationId;
		/**
		 * These fields stay null until a getFeedData response with a "data" object has been
		 * parsed.
		 */
		public String mPhoneNumber;
		public String mImageUrl;
		public String mName;
		public ISchedulingAddressData mAddress;		
		/**
		 * Replaced only when a response carries a "services" array, so a later response without
		 * one keeps the earlier list.
		 */
		List<ISchedulingServiceData> mServices;

		public SchedulingFeedDataImpl(JSONObject data){
			super(data);

			if(data != null) {

				JSONObject params = data.optJSONObject(PARAMS_KEY);

				if (params != null) {
					mLocationId = ParseUtils.getStringValueNotNull(params, ID_KEY);
					mProvider = ParseUtils.getStringValueNotNull(params, PROVIDER_KEY);				
				}
			} 
		}

		@Override
		public void getFeedData(final HandleCompleted callback) {

			JSONObject params = new JSONObject();

			try {
				params.put("locationId", mLocationId);
				params.put("providerId", mProvider);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				Injector.getInstance().inject(IServices.class).executeService("SCHEDULING_LOCATION_GET", params, new CallBack<JSONObject>() {

					@Override
					public void success(JSONObject result) {

						if (result == null) {
							callback.onDataReceived();
							return;
						}

						// The callback is notified even when the response carries no data
						try {	
							JSONObject data = result.optJSONObject("data");		
							if(data == null) {
								return;
							}

							mName = ParseUtils.getStringValueNotNull(data, NAME_KEY);
							mImageUrl = ParseUtils.getStringValueNotNull(data, IMAGE_URL_KEY);
							mPhoneNumber = ParseUtils.getStringValueNotNull(data, PHONE_NUMBER_KEY);
							mAddress =  new SchedulingAddressDataImpl(data);				 

							// The new list is built fully before it is assigned, so readers never
							// see a half-filled services list.
							JSONArray servicesJsonArray = data.optJSONArray(SERVICES_KEY);

							if (servicesJsonArray != null) {
								List<ISchedulingServiceData> servicesList = new LinkedList<ISchedulingServiceData>();
								int itemsArrLen = servicesJsonArray.length();
								for (int i = 0; i < itemsArrLen; i++) {
									ISchedulingServiceData newServiceData = new SchedulingServiceDataImpl(servicesJsonArray.optJSONObject(i));
									servicesList.add(newServiceData);
								}
								mServices = servicesList;
							}

						} 
						finally
						{
							callback.onDataReceived();	
						}

					}

					@Override
					public void fail(String errorMsg) {
						Utils.Log.e(TAG, "Failed to get respond (SCHEDULING_LOCATION_GET)"); 
						callback.onDataFailedToReceived();
					}

				}, null, IServices.ExecType.FORCE_NETWORK, null, 30000);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		/**
		 * Names the service used by the inherited feed to fetch appointments; getParams and
		 * getResponseHandler supply its request and parser.
		 */
		@Override
		protected String getServiceMapKey() {
			return "SCHEDULING_APPOINTMENT_LIST";
		}

		@Override
		protected void getParams(JSONObject params) throws JSONException {
			// Uses the stored scheduling email as the user id, the same value deleteAppointment
			// sends.
			params.put("userId", PreferencesWrapper.getStringValue("scheduling_email"));
			params.put("globalAppId", Injector.getInstance().inject(IAppData.class).getAppId());
			// Lists appointments starting at the device's current local date, written as
			// year-month-day.
			params.put("date_from", Utils.DateTime.getCurrentDeviceTime("yyyy-MM-dd"));
			params.put("date_to","");

		}

		@Override
		public PageFeedImpl.IResponseHandler<Void, ISchedulingPageData.ISchedulingFeedItemData> getResponseHandler() {
			return new IResponseHandler<Void, ISchedulingPageData.ISchedulingFeedItemData>() {

				@Override
				protected Pair<Void, List<ISchedulingPageData.ISchedulingFeedItemData>> parseResult(JSONObject  result, Void previousHeader) {

					List<ISchedulingPageData.ISchedulingFeedItemData> feedItems = new LinkedList<ISchedulingPageData.ISchedulingFeedItemData>();
					JSONArray items = result != null ? result.optJSONArray("items") : null;
					if(items != null) {
						for(int i = 0; i < items.length(); i++) {
							try {
								ISchedulingFeedItemData newItemData = new SchedulingFeedItemDataImpl(items.getJSONObject(i));
								feedItems.add(newItemData);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					return new Pair<Void, List<ISchedulingPageData.ISchedulingFeedItemData>>(null, feedItems);
				}
			};
		}

		@Override
		public String getProviderId() {
			return mProvider;
		}


		@Override
		public String getName() {
			return mName;
		}

		@Override
		public String getLocationId() {
			return mLocationId;
		}

		@Override
		public String getPhoneNumber() {
			return mPhoneNumber;
		}

		@Override
		public String getImageUrl() {
			return mImageUrl;
		}


		@Override
		public ISchedulingAddressData getAddress() {
			return mAddress;
		}

		@Override
		public List<ISchedulingServiceData> getServices() {
			return mServices;
		}

		@Override
		public ISchedulingPersonnelData getPersonnelObj(String personnelId) {

			ISchedulingServiceData serviceItem;
			List<ISchedulingPersonnelData> personnelList;

			for (int i = 0; mServices != null && i < mServices.size(); i++) {
				serviceItem= mServices.get(i);
				personnelList = serviceItem.getPersonnel();
				for (int j = 0; personnelList != null && j < personnelList.size(); j++) {
					if (personnelList.get(j).getId().equalsIgnoreCase(personnelId)) {
						return personnelList.get(j);
					}
				}
			}

			return null;
		}

		@Override
		public ISchedulingServiceData getServiceObj(String serviceId) {

			ISchedulingServiceData data;
			for (int i = 0; mServices != null && i < mServices.size(); i++) {
				data = mServices.get(i);
				if (data.getId().equalsIgnoreCase(serviceId)) {
					return data;
				}
			}

			return null;
		}

		@Override
		public void deleteAppointment(String appointmentId, final DeleteCompleted callback) {

			JSONObject params = new JSONObject();

			try {
				params.put("userId", PreferencesWrapper.getStringValue("scheduling_email"));
				params.put("appointmentId", appointmentId);
				params.put("providerId", mProvider);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				Injector.getInstance().inject(IServices.class).executeService("SCHEDULING_APPOINTMENT_DELETE", params, new CallBack<JSONObject>() {

					@Override
					public void success(JSONObject result) {
						callback.onDeletedSuccess();
					}

					@Override
					public void fail(String errorMsg) {
						callback.onDeletedFailed();
					}

				}, null, IServices.ExecType.HIT_AND_RUN_SILENT, null);

			} catch(Exception error) {
				Utils.Log.e(TAG, error.toString());
			}

		}

		/**
		 * Outcome of getFeedData; exactly one of the two methods is called per completed request.
		 */
		public interface HandleCompleted
		{
			void onDataReceived();
			void onDataFailedToReceived();
		}

		public interface DeleteCompleted
		{
			void onDeletedSuccess();
			void onDeletedFailed();
		}


	}

	/**
	 * A non-static inner class, so each holder is tied to the page object whose callback created
	 * it.
	 */
	public class MyLocationHolder {

		private String mLocationId;
		private String mLocationTitle;

		public MyLocationHolder(JSONObject data){
			mLocationId = ParseUtils.getStringValueNotNull(data, "id");
			mLocationTitle = ParseUtils.getStringValueNotNull(data, "name");		
		}

		public String getLocationId(){
			return mLocationId;
		}

		/**
		 * Returns the location's "name" value, read under that key in the constructor.
		 */
		public String getMainAddress(){
			return mLocationTitle;
		}
	}

}
