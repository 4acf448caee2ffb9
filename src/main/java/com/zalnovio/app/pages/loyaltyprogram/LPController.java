/*
 * Drives the loyalty program page. Opening the page shows a loading fragment that always fetches
 * the program profile, and also fetches the customer and credit history when a registered user
 * exists; it then picks the first screen from the program status and the stored registration
 * state. Registration details live in the page data. They are read from preferences at most once
 * per controller and copied onto the page in focus when that page is a loyalty page. Each server
 * request built here ends in executeService, which adds the app id to the URL params, sends the
 * body as a JSON string entity and passes the outcome to an optional callback.
 */
package com.zalnovio.app.pages.loyaltyprogram;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.Location.ILocation;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.generic.ILoadingWait;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData;
import com.zalnovio.app.pages.loyaltyprogram.data.LPProfile;
import com.zalnovio.app.pages.loyaltyprogram.data.LPRegistrationDetails;
import com.zalnovio.app.pages.loyaltyprogram.receipt.LPMyRewardsDetailsFragment;
import com.zalnovio.app.pages.loyaltyprogram.receipt.LPMyRewardsListFragment;
import com.zalnovio.app.pages.loyaltyprogram.receipt.LPReceiptScanActivity;
import com.zalnovio.app.pages.loyaltyprogram.registration.LPComingSoonFragment;
import com.zalnovio.app.pages.loyaltyprogram.registration.LPRegistrationCodeFragment;
import com.zalnovio.app.pages.loyaltyprogram.registration.LPRegistrationFragment;
import com.zalnovio.app.pages.loyaltyprogram.registration.LPRegistrationProfileFragment;
import com.zalnovio.app.pages.loyaltyprogram.registration.LPWelcomeFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class that controls the loyalty program page.
 */

public class LPController extends BaseCmsPageController<ILPPageData, ILPPageData.ILoyaltyProgramFeedData> implements ILPController {

	//================================================================================
    // Properties
    //================================================================================
	    
	/** A boolean flag indicating whether the registration details have been loaded from file or not. */
	private boolean mRegistrationDetailsLoadedFromFile = false;
	
	//================================================================================
    // Constructors
    //================================================================================
	
	public LPController(IPageData pageData) {
		super(pageData);
	}

	//================================================================================
    // ILPController implementation
    //================================================================================
		
	@Override
	public Fragment getPageFragment() {
		// Refresh the current address.
		Injector.getInstance().inject(ILocation.class).refreshCurrentAddress();
		
		// Load the customer data only if a registered user with an access token and a name exists.
		final List<String> serviceNames = new ArrayList<String>();
		// The profile is requested in every case. Customer and credit history are added only for a
		// loaded record with a non-blank access token and name, so a user who has a token but no
		// name yet gets just the profile request.
		serviceNames.add(LOYALTY_PROGRAM_PROFILE_GET);
		final LPRegistrationDetails registrationDetails = getRegistrationDetails();
		if (registrationDetails != null && registrationDetails.isLoaded() && !Utils.Strings.isBlankString(registrationDetails.getAccessToken()) && !Utils.Strings.isBlankString(registrationDetails.getName())) {
			serviceNames.add(LOYALTY_PROGRAM_CUSTOMER_GET);
			serviceNames.add(LOYALTY_PROGRAM_CREDIT_HISTORY_GET);
		}
		// After the listed services finish, the callback picks the screen by checking in order:
		// error, coming soon, welcome, phone registration, profile and finally main.
		return new LPLoadingFragment(this, serviceNames, new ILoadingWait() {
			
			@Override
			public void dataFinishedLoading(FragmentActivity activity, IPageData.IPageFeedData data, boolean serverReply) {
				// Check if loaded successfully.
				LPProfile profile = getIPageData().getProgramProfile();
				// A missing profile, or data that did not come as a server reply, leads to the
				// error screen before any status or user checks run.
				if (profile == null || !serverReply) {
					doFragmentTransition(activity, new LPErrorFragment(LPController.this));
				} else {
					// Check if we can show the program.
					ILPPageData.ProgramStatus status = profile.getStatus();
					// Only ACTIVE and SUSPENDED show the program. Any other status, including a
					// null one, fails both equals checks and opens the coming soon screen.
					if (!ILPPageData.ProgramStatus.ACTIVE.equals(status) && !ILPPageData.ProgramStatus.SUSPENDED.equals(status)) {
						doFragmentTransition(activity, new LPComingSoonFragment(LPController.this));
					} else {
						// No record, or a record that is not loaded, starts the flow at the
						// welcome screen.
						if (registrationDetails == null || !registrationDetails.isLoaded()) {
							// If there is no user exists - start from scratch.
							doFragmentTransition(activity, new LPWelcomeFragment(LPController.this));
						} else {
							// User exists - present the required fragment.
							final String phoneNumber = registrationDetails.getPhoneNumber();
							if (Utils.Strings.isBlankString(phoneNumber)) {
								// If there is no phone number - start from scratch.
								doFragmentTransition(activity, new LPWelcomeFragment(LPController.this));
							} else {
								final String token = registrationDetails.getAccessToken();
								// A phone number with a blank access token reopens the phone
								// registration screen.
								if (Utils.Strings.isBlankString(token)) {
									doFragmentTransition(activity, new LPRegistrationFragment(LPController.this));
								} else {
									final String name = registrationDetails.getName();
									// With a token present, a blank name or a registration that
									// was started but not completed sends the user to the profile
									// screen.
									if (Utils.Strings.isBlankString(name) || (registrationDetails.isRegistrationStarted() && !registrationDetails.isRegistrationCompleted()))  {
										doFragmentTransition(activity, new LPRegistrationProfileFragment(LPController.this));	
									} else {
										
										// Check if we have a new device token.
										String lastReportedPushToken = registrationDetails.getPushToken();
										String pushToken = getRegistrationId();
										// The push token is reported only when one is stored and
										// it differs from the one kept in the registration
										// details. No callback is passed, so the result is ignored
										// and the kept push token is not changed here.
										if (pushToken != null && !pushToken.equals(lastReportedPushToken)) {
											// Register push token. 
											final JSONObject postBodyParams = new JSONObject();
											try {
												// putOpt leaves the key out when the device id is
												// null, instead of throwing as put would.
												postBodyParams.putOpt("deviceId", Utils.getDeviceUDID());
												postBodyParams.put("deviceType", 2);
												postBodyParams.put("productionAppId", AppEngine.getInstance().getAppId());
												postBodyParams.put("targetPage", getIPageData().getId());
												postBodyParams.put("pushToken", pushToken);
												
												JSONObject params = new JSONObject();
												params.putOpt("accessToken", registrationDetails.getAccessToken());
												// The null exec type falls back to FORCE_NETWORK
												// inside executeService. The access token travels as
												// a URL param, and the device data goes in the JSON
												// body.
												executeService(LOYALTY_PROGRAM_UPDATE_NOTIFICATION_DATA_PUT, postBodyParams, params, true, null, null);
											} catch (final JSONException e) {
												Utils.Log.e(getClass().getName(), "Failed to get card number. ", e);
											}
										}
										
										// User exists and has a valid registration - start the main flow.
										Fragment fragment = new LPMainFragment(LPController.this);
										doFragmentTransition(activity, fragment);
									}
								}
							} 	
						}
					}
				}
			}
		});
	}

	/**
	 * Returns a name for the registration details file.
	 * 
	 * @return A name for the registration details file.
	 */
	private String getRegistrationDetailsFileName() {
		// Each page id gets its own preference key, so each loyalty page keeps a separate user
		// record; page id 42, for example, gives "loyaltyProgramRegistrationDetails_42".
		return "loyaltyProgramRegistrationDetails_" + getIPageData().getId();
	}
	
	@Override
	public void saveRegistrationDetails() {
		String fileName = getRegistrationDetailsFileName();
		LPRegistrationDetails registrationDetails = getRegistrationDetails();
		// The record is stored as its toString form, and loadRegistrationDetails later passes that
		// string to setJson, so the two formats must stay in step.
		PreferencesWrapper.saveString(fileName, registrationDetails.toString(), true);
		// Saving also pushes the record to the page in focus, but only when that page is a loyalty
		// page.
		setRegistrationDetailsToPage(registrationDetails);
	}
	
	@Override
	public LPRegistrationDetails getRegistrationDetails() {
		LPRegistrationDetails registrationDetails = getIPageData().getRegistrationDetails();
		// Page data is checked first. The preference read happens at most once per controller
		// because of the flag. After that read, a null in the page data is returned as is, with no
		// second read.
		if (registrationDetails == null && !mRegistrationDetailsLoadedFromFile) {
			registrationDetails = loadRegistrationDetails();
		}
		return registrationDetails;
	}
	
	/**
	 * Loads the user's registration details from file.
	 * 
	 * @return The user's registration details from file.
	 */
	private LPRegistrationDetails loadRegistrationDetails() {
		String fileName = getRegistrationDetailsFileName();
		// A blank or missing stored string still yields a new empty record, so the first load
		// never returns null.
		LPRegistrationDetails registrationDetails = new LPRegistrationDetails();
		String detailsString = PreferencesWrapper.getStringValue(fileName);
		if (!Utils.Strings.isBlankString(detailsString)) {
			registrationDetails.setJson(detailsString);
		}
		setRegistrationDetailsToPage(registrationDetails);
		// This sets the page data even when the focused page is not a loyalty page, because
		// setRegistrationDetailsToPage updates nothing in that case.
		getIPageData().setRegistrationDetails(registrationDetails);
		mRegistrationDetailsLoadedFromFile = true;
		return registrationDetails;
	}
	
	/**
	 * Sets the given registration details to the currently visible LP page.
	 * 
	 * @param registrationDetails The registration details to set.
	 */
	private void setRegistrationDetailsToPage(LPRegistrationDetails registrationDetails) {
		// Update the page in focus and this controller's page data, if the page in focus is an LP page.
		IPageData currentPage = Injector.getInstance().inject(IAppData.class).getCurrentPageControllerInFoucs().getIPageData();
		// Both the focused page and this controller's page data are updated only when the focused
		// page is a loyalty page; otherwise neither is touched.
		if (currentPage instanceof ILPPageData) {
			((ILPPageData) currentPage).setRegistrationDetails(registrationDetails);
			getIPageData().setRegistrationDetails(registrationDetails);
		}
	}

	@Override
	public void setUserPointsBalance(int userPointsBalance) {
		// Update the page in focus and this controller's page data, if the page in focus is an LP page.
		IPageData currentPage = Injector.getInstance().inject(IAppData.class).getCurrentPageControllerInFoucs().getIPageData();
		// The same rule as for registration details applies: when the focused page is not a
		// loyalty page, the balance is stored nowhere.
		if (currentPage instanceof ILPPageData) {
			((ILPPageData) currentPage).setUserPointsBalance(userPointsBalance);
			getIPageData().setUserPointsBalance(userPointsBalance);
		}
	}
	
	@Override
	public void openNextFragment(FragmentActivity activity, FragmentType fragmentType, boolean clearStack, boolean animate) {
		Fragment fragment = null;
		// The back stack is cleared before the new fragment is built and opened.
		if (clearStack) {
			clearBackStack(activity);
		}
		switch(fragmentType) {
			case WELCOME:
				fragment = new LPWelcomeFragment(this);
				break;
				
			case MAIN:
				// MAIN reruns the full loading and routing flow of getPageFragment, so the screen
				// shown depends on fresh server data and the current registration state.
				fragment = getPageFragment();
				break;
				
			case COMING_SOON:
				fragment = new LPComingSoonFragment(this);
				break;
				
			case PHONE_REGISTRATION:
				fragment = new LPRegistrationFragment(this);
				break;
				
			case REGISTRATION_CODE:
				fragment = new LPRegistrationCodeFragment(this);
				break;
				
			case PROFILE:
				fragment = new LPRegistrationProfileFragment(this);
				break;
				
			case MY_REWARDS:
				// Create the new receipts fragment.
				ILPPageData.ILoyaltyProgramFeedData receiptsFeed = getIPageData().createReceiptFeedData(getActiveFeed(), activity, getIPageData().getId());
				ILPPageData lpPageData = getIPageData().cloneData(receiptsFeed);
        		LPController lpController = new LPController(lpPageData);
        		LPMyRewardsListFragment receiptsFragment = new LPMyRewardsListFragment(lpController);
        		openListFragment(activity, receiptsFragment, true, activity.getSupportFragmentManager().beginTransaction(), animate);	
				break;
				
			case MY_REWARDS_DETAILS:
				fragment = new LPMyRewardsDetailsFragment(this);
				break;
		}
		
		// Of the listed types, only MY_REWARDS leaves fragment null here.
		if (fragment != null) {
			openListFragment(activity, fragment, true, activity.getSupportFragmentManager().beginTransaction(), animate);	
		}
	}
	
	@Override
	public void startRecipeScan(Fragment fragment, int receiptId) {
		// Start scan of the receipt.
		Intent intent = new Intent(fragment.getActivity(), LPReceiptScanActivity.class);
		intent.putExtra(PAGE_ID, getIPageData().getId());
		intent.putExtra(RECEIPT_ID, receiptId);
		// The page id and receipt id extras tell the scan activity what to capture. The result
		// returns to the calling fragment under RECEIPT_CAPTURE_CODE.
		fragment.startActivityForResult(intent, RECEIPT_CAPTURE_CODE);
	}
	
	@Override
	public void claimGiftCard(CallBack<JSONObject> callBack) {
		LPRegistrationDetails registrationDetails = getRegistrationDetails();
		LPProfile profile = getIPageData().getProgramProfile();
		try {
			JSONObject params = new JSONObject();
			// The card id comes from the program profile and the token from the registration
			// details. Both go as URL params with no body, so the request is sent with an empty
			// JSON body.
			params.putOpt("cardId", profile.getCardId());
			params.putOpt("accessToken",registrationDetails.getAccessToken());
			executeService(LOYALTY_PROGRAM_GIFTCARD_CLAIM_GET, null, params, true, null, callBack);
		} catch (final JSONException e) {
			Utils.Log.e(getClass().getName(), "Failed to claim card. ", e);
		}
	}
	
	@Override
	public void getCustomer(final CallBack<JSONObject> callBack) {
		LPRegistrationDetails registrationDetails = getRegistrationDetails();
		try {
			JSONObject params = new JSONObject();
			params.putOpt("accessToken",registrationDetails.getAccessToken());
			// HIT_ON_NETWORK_FAIL replaces the default FORCE_NETWORK for this request only.
			executeService(LOYALTY_PROGRAM_CUSTOMER_GET, null, params, true, IServices.ExecType.HIT_ON_NETWORK_FAIL, new CallBack<JSONObject>() {
				@Override
				public void success(JSONObject dataJson) {
					if (dataJson != null) {
						JSONObject resultJson = dataJson.optJSONObject("data");
						if (resultJson != null) {
							// A response with no pointsBalance stores -1 as the balance.
							int pointsBalance = resultJson.optInt("pointsBalance", -1);
							setUserPointsBalance(pointsBalance);
							// The caller receives null, not the response. A null response, or one
							// without "data", calls neither success nor fail, so the caller is
							// never answered.
							callBack.success(null);
						}
					} 
				}
				
				@Override
				public void fail(String errorMsg) {
					callBack.fail(errorMsg);
				}
			});
		} catch (final JSONException e) {
			Utils.Log.e(getClass().getName(), "Failed to send number to server. ", e);
		}
	}
	
	@Override
	public void revealGiftCard(String cardToken, CallBack<JSONObject> callBack) {
		LPRegistrationDetails registrationDetails = getRegistrationDetails();
		try {
			JSONObject params = new JSONObject();
			params.putOpt("giftCardToken", cardToken);
			params.putOpt("accessToken",registrationDetails.getAccessToken());
			// Revealing uses HIT_NO_CACHE, unlike the default used by the other requests.
			executeService(LOYALTY_PROGRAM_GIFTCARD_REVEAL_GET, null, params, true, IServices.ExecType.HIT_NO_CACHE, callBack);
		} catch (final JSONException e) {
			Utils.Log.e(getClass().getName(), "Failed to get card number. ", e);
		}
	}
	
	@Override
	public void getReceipt(int receiptId, CallBack<JSONObject> callBack) {
		LPRegistrationDetails registrationDetails = getRegistrationDetails();
		try {
			JSONObject params = new JSONObject();
			params.putOpt("receiptId", receiptId);
			params.putOpt("accessToken",registrationDetails.getAccessToken());
			executeService(LOYALTY_PROGRAM_RECEIPT_GET, null, params, true, null, callBack);
		} catch (final JSONException e) {
			Utils.Log.e(getClass().getName(), "Failed to get receipt. ", e);
		}
	}
	
	@Override
	public void sendSMS(CallBack<JSONObject> callBack) {
		LPRegistrationDetails registrationDetails = getRegistrationDetails();
		final JSONObject postBodyParams = new JSONObject();
		try {
			String fullPhoneNumber = registrationDetails.getFullPhoneNumberTrimmed();
			// Without a trimmed full phone number, no request is sent and the callback is never
			// called.
			if (fullPhoneNumber != null) {
				postBodyParams.putOpt("phoneNumber", fullPhoneNumber);
				executeService(LOYALTY_PROGRAM_REGISTRATION_LOGIN, postBodyParams, null, true, null, callBack);
			}
		} catch (final JSONException e) {
			Utils.Log.e(getClass().getName(), "Failed to send number to server. ", e);
		}
	}
	
	@Override
	public void registerProfile(CallBack<JSONObject> callBack) {
		LPRegistrationDetails registrationDetails = getRegistrationDetails();
		try {
			// The body starts from the stored response JSON, with name and birthDate added to it.
			// When no response JSON is stored, the caller gets fail instead.
			JSONObject postBodyParams = registrationDetails.getResponseJson();
			if (postBodyParams != null) {
				postBodyParams.putOpt("name", registrationDetails.getName());
				postBodyParams.putOpt("birthDate",registrationDetails.getBirthday());
				JSONObject params = new JSONObject();
				params.putOpt("accessToken",registrationDetails.getAccessToken());
				executeService(LOYALTY_PROGRAM_CUSTOMER_UPDATE, postBodyParams, params, true, null, callBack);
			} else {
				callBack.fail("failed to register name");
			}
		} catch (final JSONException e) {
			Utils.Log.e(getClass().getName(), "Failed to send number to server. ", e);
		}
	}
	
	/**
	 * Returns the push notifications registration ID of the current device.
	 * 
	 * @return The registration ID.
	 */
	private String getRegistrationId() {	
		// The device's push registration id is read from the "registration_id" preference and
		// compared against the stored push token in getPageFragment.
		return PreferencesWrapper.getStringValue("registration_id");
	}
	
	@Override
	public void executeService(final String serviceName, final JSONObject postBodyParams, JSONObject params, boolean ignoreEmptyResponse, IServices.ExecType execType, final CallBack<JSONObject> callBack) {
		try {
			// Callers may pass null params; a new object is made so the app id can still be added.
			if (params == null) {
				params = new JSONObject();
			}
			// globalAppId goes into the URL params of every request sent through this method.
			params.putOpt(GLOBAL_APP_ID_KEY, AppEngine.getInstance().getAppId());
			JSONObject bodyParams = postBodyParams;
			if (bodyParams == null) {
				bodyParams = new JSONObject();
			}
			// A null body is sent as an empty JSON object. The body travels as a UTF-8 string
			// entity under the "%entity" key, with a JSON content type header.
			StringEntity entity = new StringEntity(bodyParams.toString(), "UTF-8");
			HashMap<String, Object> postParams = new HashMap<>();
			postParams.put("%entity", entity);
			HashMap<String, String> headers = new HashMap<>();
			headers.put("Content-Type", "application/json");
			
			// A null exec type means FORCE_NETWORK.
			IServices.ExecType type = execType == null ? IServices.ExecType.FORCE_NETWORK : execType;
			IServices services = Injector.getInstance().inject(IServices.class);
			// The wrapper callback lets callers pass null, as the push token update does, without
			// a null check at each call site.
			services.executeService(serviceName, params, new CallBack<JSONObject>() {
				
				@Override
				public void success(JSONObject result) {
					if (callBack != null) {
						callBack.success(result);
					}
				}
				
				@Override
				public void fail(String errorMsg) {
					if (callBack != null) {
						callBack.fail(errorMsg);
					}
				}
			}, postParams, type, null, headers, 30000, ignoreEmptyResponse);
		} catch (Exception e) {
			// Any exception while building or starting the request is only logged, and the
			// callback is not told.
			Utils.Log.e(getClass().getName(), "Failed to send number to server. ", e);
		}
	}

	@Override
	public JSONObject getFeedOverrideTranslation() {
		// Null is returned when there is no active feed, and callers pass that on to the
		// translation helpers.
		JSONObject result = null;
		ILPPageData.ILoyaltyProgramFeedData activeFeed = getActiveFeed();
		if (activeFeed != null) {
			result = activeFeed.getCustomTranslation();
		}
		return result;
	}
}
