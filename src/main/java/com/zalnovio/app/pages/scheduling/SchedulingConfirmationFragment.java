/*
 * Shows the booking summary for a chosen time slot, collects the customer's first name, last name,
 * phone and email, and sends the appointment request. onCreateView reads the slot from the map
 * given to the constructor and the active feed from the controller. It fills the summary views
 * and, when an email was saved before, pre-fills the form from preferences. The continue button
 * checks the fields in order, saves them to preferences and calls postConfirmationPage, which
 * builds the JSON body and runs the create service. On success the controller moves on to the
 * appointments fragment; on failure the button is enabled again and the phone field may be
 * flagged.
 */
package com.zalnovio.app.pages.scheduling;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.scheduling.data.ISchedulingPageData;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built with a controller, which supplies the active feed and navigation, and a map of slot
 * values. The map is read here under the keys startTime, duration, timeZone, serviceId and
 * personnelId.
 */
public class SchedulingConfirmationFragment extends ConduitFragment {
	
	/**
	 * Set in onCreateView from the controller. The focus listeners, the email dialog and
	 * postConfirmationPage all read it afterwards, so they rely on the view having been created
	 * first.
	 */
	private ISchedulingPageData.ISchedulingFeedData 	mFeedData;
	private ISchedulingController           mController;
	private HashMap<String, String>         timeSlotParams;
	private InputMethodManager 				imm;
	private ScrollView 						mScrollView;
	private TextView						cName, cLastName, cPhone, mContinue;
	private EditText 						mName, mLastName, mPhone, mEmail;
	/**
	 * Preference keys for the last submitted customer details. The email is stored Base64-encoded
	 * under its key; the other three are stored as typed.
	 */
	public static final String 		SCHEDULING_NAME = "scheduling_name";
	public static final String 		SCHEDULING_LAST_NAME = "scheduling_last_name";
	public static final String 		SCHEDULING_PHONE = "scheduling_phone";
	public static final String 		SCHEDULING_EMAIL = "scheduling_email";
	
	/**
	 * Only stores its arguments; every map lookup happens later, in onCreateView and
	 * postConfirmationPage.
	 */
	public SchedulingConfirmationFragment(ISchedulingController controller, HashMap<String, String> paramsHash) {
		mController = controller;
		timeSlotParams = paramsHash;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		int layout;
		
		// The app data's RTL flag picks which of the two layouts is inflated. Both layouts must
		// carry the same view ids, because the lookups below are shared.
		boolean rtl = Injector.getInstance().inject(IAppData.class).isRtl();
		
		if (rtl) {
			layout = R.layout.scheduling_confirmation_layout_rtl;
		} else {
			layout = R.layout.scheduling_confirmation_layout_ltr;
		}
		
		final View rootView = inflater.inflate(layout, container, false);
		
		mFeedData = mController.getActiveFeed();
		imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		String startTime = timeSlotParams.get("startTime");
		// Integer.valueOf throws NumberFormatException if the duration entry is missing or not
		// numeric, and that happens before any view is filled.
		int duration = Integer.valueOf(timeSlotParams.get("duration"));
		// TIME_FORMAT is an instance field declared further down, but it is already set here
		// because field initialisers run at construction. Entries 4 and 3 of the returned array go
		// to the day and month views.
		String[] timeMap = Utils.DateTime.parseStartTime(TIME_FORMAT, startTime, duration, mFeedData.getCustomTranslation());
		
		mScrollView = (ScrollView) rootView.findViewById(R.id.confirmation_scrollview);
		
		TextView aDay = (TextView) rootView.findViewById(R.id.appointments_date_day);
		aDay.setText(timeMap[4]);		
		
		TextView aMonth = (TextView) rootView.findViewById(R.id.appointments_date_month);
		aMonth.setText(timeMap[3]);
		
		TextView aTime = (TextView) rootView.findViewById(R.id.appointments_time);
		aTime.setText(SchedulingUtils.stringBuilderStartTimeAndDay(timeMap, true));
		
		TextView aType = (TextView) rootView.findViewById(R.id.appointments_type);
		// The service is looked up by the slot's serviceId. The same lookup is repeated in
		// postConfirmationPage to read its price.
		aType.setText(SchedulingUtils.stringBuilderTypeNameGenderPrice(mFeedData.getServiceObj(timeSlotParams.get("serviceId"))));

		// The personnel object supplies both the displayed full name and the gender icon.
		ISchedulingPageData.ISchedulingPersonnelData person = mFeedData.getPersonnelObj(timeSlotParams.get("personnelId"));
		TextView aPersonnel = (TextView) rootView.findViewById(R.id.appointments_personnel);
		aPersonnel.setText(person.getFullName());
		
		ImageView aGender = (ImageView) rootView.findViewById(R.id.appointments_personnel_icon);
		aGender.setImageResource(SchedulingUtils.GetGenderIcon(person));
		
		TextView aAddress = (TextView) rootView.findViewById(R.id.appointments_address);
		aAddress.setText(SchedulingUtils.GetFormattedAddress(mFeedData.getAddress()));	
		
		TextView cTitle = (TextView) rootView.findViewById(R.id.costumer_title);
		Utils.Strings.setTranslatedString(cTitle, "{$SchedulingSetAppointmentYourInformationTitle}", mFeedData.getCustomTranslation(), null);
		
		cName = (TextView) rootView.findViewById(R.id.costumer_name_title);
		Utils.Strings.setTranslatedString(cName, "{$SchedulingSetAppointmentNameTitle}", mFeedData.getCustomTranslation(), null);
		
		cLastName = (TextView) rootView.findViewById(R.id.costumer_last_name_title);
		Utils.Strings.setTranslatedString(cLastName, "{$SchedulingSetAppointmentLastNameTitle}", mFeedData.getCustomTranslation(), null);
		
		cPhone = (TextView) rootView.findViewById(R.id.costumer_phone_title);
		Utils.Strings.setTranslatedString(cPhone, "{$SchedulingSetAppointmentPhoneNumberTitle}", mFeedData.getCustomTranslation(), null);
		
		
		TextView cEmail = (TextView) rootView.findViewById(R.id.costumer_email_title);
		Utils.Strings.setTranslatedString(cEmail, "{$SchedulingSetAppointmentEmailTitle}", mFeedData.getCustomTranslation(), null);
		
		TextView cNotificationMsg = (TextView) rootView.findViewById(R.id.costumer_notification_msg);
		Utils.Strings.setTranslatedString(cNotificationMsg, "{$SchedulingSetAppointmentEmailWarningLabel}", mFeedData.getCustomTranslation(), null);
		
		// All four values are read here, but only the presence of the saved email decides below
		// whether any of them are pre-filled.
		final String existingName = PreferencesWrapper.getStringValue(SCHEDULING_NAME);
		final String existingLastName = PreferencesWrapper.getStringValue(SCHEDULING_LAST_NAME);
		final String existingPhone = PreferencesWrapper.getStringValue(SCHEDULING_PHONE);
		final String existingEmail = PreferencesWrapper.getStringValue(SCHEDULING_EMAIL);
		
		// On this level we decode the Email before use.
		String encodedExistingEmail = null;
		
		// NO_WRAP matches the flag used when the email is saved on continue. The bytes are read
		// back as UTF-8, the Android default charset that getBytes uses on save.
		if (null != existingEmail){
			byte [] data = Base64.decode(existingEmail, Base64.NO_WRAP);
			try {
				encodedExistingEmail = new String(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		mName = (EditText) rootView.findViewById(R.id.costumer_name);	

		mName.setOnFocusChangeListener(mNameFocusListener);
		
		mLastName = (EditText) rootView.findViewById(R.id.costumer_last_name);	

		mLastName.setOnFocusChangeListener(mLastNameFocusListener);
		
		mPhone = (EditText) rootView.findViewById(R.id.costumer_phone);	

		mPhone.setOnFocusChangeListener(mPhoneFocusListener);
		
		mEmail = (EditText) rootView.findViewById(R.id.costumer_email);
		// This is the normal form style. The pre-fill block below swaps it for a subdued-text
		// style when a saved email exists.
		mEmail.setTag("clr_contTypeA_fullBrdr clr_contTypeA_txt round_edges_4_4_4_4");		

		
		mEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Only gaining focus matters here; losing focus does nothing.
				if (hasFocus) {
					mScrollView.scrollTo(0, mEmail.getBottom());
					// existingEmail is captured when the view is created. So this prompt appears
					// on every focus of the field whenever an email was saved, even after the user
					// has edited the text.
					if (existingEmail != null){
						new AlertDialog.Builder(getActivity())
						.setTitle(Utils.Strings.getTranslatedText("{$SchedulingChangeEmailAddressTitle}", mFeedData.getCustomTranslation(), null))
						.setMessage(Utils.Strings.getTranslatedText("{$SchedulingChangeEmailAddressText}", mFeedData.getCustomTranslation(), null))
						.setPositiveButton(Utils.Strings.getTranslatedText("{$SchedulingChangeEmailAddressChange}", mFeedData.getCustomTranslation(), null), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Choosing to change puts back the normal text style in place of
								// the subdued pre-fill one. Colors are then re-applied so the view
								// shows the new style.
								mEmail.setTag("clr_contTypeA_fullBrdr clr_contTypeA_txt round_edges_4_4_4_4");
								LayoutApplier.getInstance().applyColors(mEmail);
								dialog.dismiss();
							}
						}).setNegativeButton(Utils.Strings.getTranslatedText("{$SchedulingChangeEmailAddressCancel}", mFeedData.getCustomTranslation(), null), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancelling drops focus and hides the keyboard, and the saved
								// email stays in the field.
								mEmail.clearFocus();
								imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);
								dialog.dismiss();
							}
						}).show();
					}
					// mContinue is assigned further down in onCreateView, but this listener only
					// runs on a later focus change, by which time it is set. Focusing any field
					// enables the button again after a submit has disabled it.
					mContinue.setEnabled(true);
				}
			}
		});
		
		// Pre-fill runs only when an email was saved. Name, last name and phone are restored with
		// it because a valid submit saves all four together.
		if (existingEmail != null){
		mName.setText(existingName);
		mLastName.setText(existingLastName);
		mPhone.setText(existingPhone);
		mEmail.setText(encodedExistingEmail);
		mEmail.setTag("clr_contTypeA_fullBrdr round_edges_4_4_4_4 clr_contTypeA_subTxt");
		}
		
		mContinue = (TextView) rootView.findViewById(R.id.costumer_continue_button);
		mContinue.setText(Utils.Strings.getTranslatedText("{$SchedulingSetAppointmentBookIt}", mFeedData.getCustomTranslation(), null));
		mContinue.setOnClickListener(mContinueButtonListener);
		
		// Colors are applied to the whole tree once all tags are set, so the subdued pre-fill tag
		// on the email takes effect.
		LayoutApplier.getInstance().applyColors(rootView);
		
		return rootView;

	}
	/**
	 * Each field listener scrolls its field into view, resets the field's title to the normal
	 * translated text and enables the continue button again.
	 */
	View.OnFocusChangeListener mNameFocusListener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				mScrollView.scrollTo(0, mName.getBottom());
				Utils.Strings.setTranslatedString(cName, "{$SchedulingSetAppointmentNameTitle}", mFeedData.getCustomTranslation(), null);
				mContinue.setEnabled(true);
			}
		}
	};
	
	View.OnFocusChangeListener mLastNameFocusListener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				mScrollView.scrollTo(0, mLastName.getBottom());
				Utils.Strings.setTranslatedString(cLastName, "{$SchedulingSetAppointmentLastNameTitle}", mFeedData.getCustomTranslation(), null);
				mContinue.setEnabled(true);
			}
		}
	};

	View.OnFocusChangeListener mPhoneFocusListener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				mScrollView.scrollTo(0, mPhone.getBottom());
				Utils.Strings.setTranslatedString(cPhone, "{$SchedulingSetAppointmentPhoneNumberTitle}", mFeedData.getCustomTranslation(), null);
				mContinue.setEnabled(true);
			}
		}
	};
	
	/**
	 * Checks are nested in the order name, last name, phone, email. Only the first invalid field
	 * is marked, focused and scrolled to; the fields after it are not examined on that click. The
	 * text and flags are fields of this listener, so they persist between clicks.
	 */
	View.OnClickListener mContinueButtonListener = new View.OnClickListener() {
		String userName;
		String lastName;
		String userPhone;
		String userEmail;
		boolean validUserName;
		boolean validLastName;
		boolean validUserPhone;
		boolean validUserEmail;
		@Override
		public void onClick(View v) {

			userName = mName.getText().toString();
			lastName = mLastName.getText().toString();
			userPhone = mPhone.getText().toString();
			userEmail = mEmail.getText().toString();

			if (TextUtils.isEmpty(userName)) {
				validUserName=false;
				mName.setTag("clr_forms_errorForm_brdr round_edges_4_4_4_4");
				LayoutApplier.getInstance().applyColors(mName);
				mName.requestFocus();
				mScrollView.scrollTo(0, mName.getBottom());
			} else {
				validUserName=true;
				// getTag is cast to String. The tag is reset and colors re-applied only when the
				// field currently holds the error style, so fields that were never flagged are not
				// restyled.
				if (((String) mName.getTag()).equalsIgnoreCase("clr_forms_errorForm_brdr round_edges_4_4_4_4"))
					
				{
					mName.setTag("clr_contTypeA_fullBrdr clr_contTypeA_txt round_edges_4_4_4_4");
					LayoutApplier.getInstance().applyColors(mName);	
				}
				if (TextUtils.isEmpty(lastName)) {
					validLastName=false;
					mLastName.setTag("clr_forms_errorForm_brdr round_edges_4_4_4_4");
					LayoutApplier.getInstance().applyColors(mLastName);
					mLastName.requestFocus();
					mScrollView.scrollTo(0, mLastName.getBottom());
					} else {
						validLastName=true;
						if (((String) mLastName.getTag()).equalsIgnoreCase("clr_forms_errorForm_brdr round_edges_4_4_4_4"))
						{
							mLastName.setTag("clr_contTypeA_fullBrdr clr_contTypeA_txt round_edges_4_4_4_4");
							LayoutApplier.getInstance().applyColors(mLastName);	
						}
						// A phone passes only if it is non-empty and
						// PhoneNumberUtils.isGlobalPhoneNumber accepts it.
						if (TextUtils.isEmpty(userPhone) || !PhoneNumberUtils.isGlobalPhoneNumber(userPhone)) {
							validUserPhone=false;
							mPhone.setTag("clr_forms_errorForm_brdr round_edges_4_4_4_4");
							LayoutApplier.getInstance().applyColors(mPhone);
							mPhone.requestFocus();
							mScrollView.scrollTo(0, mPhone.getBottom());
						} else {
							validUserPhone=true;
							if (((String) mPhone.getTag()).equalsIgnoreCase("clr_forms_errorForm_brdr round_edges_4_4_4_4"))
								{
								mPhone.setTag("clr_contTypeA_fullBrdr round_edges_4_4_4_4 clr_contTypeA_txt");
								LayoutApplier.getInstance().applyColors(mPhone);	
								}
							if (!isValidEmail(userEmail)) {
								validUserEmail=false;
								mEmail.setTag("clr_forms_errorForm_brdr round_edges_4_4_4_4");
								LayoutApplier.getInstance().applyColors(mEmail);
								mEmail.requestFocus();
								mScrollView.scrollTo(0, mEmail.getBottom());
							} else {
								validUserEmail=true;
								// Only the error style is replaced here, so a pre-filled email
								// that is valid keeps its subdued style.
								if (((String) mEmail.getTag()).equalsIgnoreCase("clr_forms_errorForm_brdr round_edges_4_4_4_4"))
									{
									mEmail.setTag("clr_contTypeA_fullBrdr clr_contTypeA_txt round_edges_4_4_4_4");
									LayoutApplier.getInstance().applyColors(mEmail);	
									}
								
								// Preferences are written only after all four fields pass, so a
								// failed check never overwrites earlier saved details. NO_WRAP
								// matches the decode in onCreateView.
								String emailBase64 = Base64.encodeToString(userEmail.getBytes(), Base64.NO_WRAP);
								// Save data to preference for next time we use scheduling
								PreferencesWrapper.saveString(SCHEDULING_EMAIL, emailBase64, true);
								PreferencesWrapper.saveString(SCHEDULING_NAME, userName, true);
								PreferencesWrapper.saveString(SCHEDULING_LAST_NAME, lastName, true);
								PreferencesWrapper.saveString(SCHEDULING_PHONE, userPhone, true);
								
								imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);
							}
							// On reaching this line, the name, last-name and phone flags were all
							// set true during this click, so sending depends on the email result.
							// The button is disabled after posting, so further taps do nothing
							// until a failure or a field gaining focus enables it again.
							if(validUserName && validLastName && validUserPhone && validUserEmail){
								postConfirmationPage(userName, lastName, userPhone, userEmail);
								mContinue.setEnabled(false);
							}
						}
					}
			}
		}
	};
	
	public final String 	TIME_FORMAT = "yyyy-MM-dd'T'HH:mm";
	
	public final static boolean isValidEmail(CharSequence target) {
		  if (TextUtils.isEmpty(target)) {
		      return false;
		  } else {
		      return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		  }
		}
	
	/**
	 * Builds three inputs for the create service: a JSON body wrapped in an entity, URL params
	 * naming the user, provider and app, and a JSON content-type header. The body nests the slot
	 * object, which nests the price, so the inner objects are built first.
	 */
	private void postConfirmationPage(String uName, String lastName, String uPhone, String uEmail){	

		final String personnelIdParams = timeSlotParams.get("personnelId");
		final String serviceIdParams = timeSlotParams.get("serviceId");		
		final String feedDataLocationId = mFeedData.getLocationId();		
		// Set Price param
		JSONObject priceParams = new JSONObject();
		
		try {
			// The price comes from the service for the slot's serviceId, the same service shown in
			// the summary's type line.
			ISchedulingPageData.ISchedulingPriceData servicePrice = mFeedData.getServiceObj(serviceIdParams).getPrice();
			priceParams.put("type", servicePrice.getType());
			priceParams.put("amount", servicePrice.getAmount());
			priceParams.put("description", servicePrice.getDescription());
			priceParams.put("currency", servicePrice.getCurrency());
		} catch (JSONException e1) {}
		
		// Set timeSlot params
		JSONObject timeSlotJson = new JSONObject();
		
		try {
			timeSlotJson.put("personnelId", personnelIdParams);
			timeSlotJson.put("duration", timeSlotParams.get("duration"));
			timeSlotJson.put("startTime", timeSlotParams.get("startTime"));
			timeSlotJson.put("timeZone", timeSlotParams.get("timeZone"));
			timeSlotJson.put("price", priceParams);
		} catch (JSONException e2) {}
		
		// Set PUT params
		JSONObject putParams = new JSONObject();
		
		try {
			putParams.put("placeId", feedDataLocationId);
			putParams.put("service", serviceIdParams);
			putParams.put("email", uEmail);
			putParams.put("firstName", uName);
			putParams.put("lastName", lastName);
			putParams.put("phone", uPhone);
			putParams.put("timeSlot", timeSlotJson);
		} catch (JSONException e3) {}
		
		// Starts as an empty BasicHttpEntity, and that empty entity is what gets sent if building
		// the UTF-8 StringEntity throws.
		HttpEntity requestEntity = new BasicHttpEntity();
		try {
			requestEntity = new StringEntity(putParams.toString(), "UTF-8"); 
		} catch (UnsupportedEncodingException e1) {
		}

		// Set services/HTTP URL params
		JSONObject urlParams = new JSONObject();
		
		try {
			// The user id is the Base64 NO_WRAP form of the email, the same encoding used for the
			// saved preference, so a given address always yields the same id.
			String emailBase64 = Base64.encodeToString(uEmail.getBytes(), Base64.NO_WRAP);
			urlParams.put("userId", emailBase64);
			
			urlParams.put("providerId",mFeedData.getProviderId());
			urlParams.put("globalAppId",Injector.getInstance().inject(IAppData.class).getAppId());
		} catch (JSONException e) {
		}
		
		// Set services/HTTP headers params
		HashMap<String, String> headersParams = new HashMap<String, String>();
		headersParams.put("Content-Type", "application/json");
		
		// Combine services/HTTP URL+Entity params
		HashMap<String, Object> postParams = new HashMap<String, Object>();
		// The body entity reaches executeService under the "%entity" key of this map, separately
		// from the URL params.
		postParams.put("%entity", requestEntity);
		
		// Send usage event for the attempt
		sendUsageConfirmation(feedDataLocationId, serviceIdParams, personnelIdParams, 0);
		
		try {
			IServices mServices = Injector.getInstance().inject(IServices.class);
			mServices.executeService("SCHEDULING_APPOINTMENT_CREATE", urlParams, new CallBack<JSONObject>() {
				@Override
				public void success(JSONObject result) {
					// Send usage event for the success
					sendUsageConfirmation(feedDataLocationId, serviceIdParams, personnelIdParams, 1);				
					
					// On success the controller opens the appointments fragment, with no extra
					// arguments.
					mController.openNextFragment(getActivity(), ISchedulingController.FragmentType.APPOINTMENTS, null);
				}
					
				@Override
				public void fail(String error) {	
					// The button is enabled first, so the user can retry even if the error body
					// cannot be parsed.
					mContinue.setEnabled(true);
					// Send usage event for the failure
					sendUsageConfirmation(feedDataLocationId, serviceIdParams, personnelIdParams, 2);
					
					try {
						// optString returns an empty string when errorCode is absent, so only an
						// explicit INVALID_PHONE_NUMBER code flags the phone field, using the same
						// error style as the client-side checks. An error that is not JSON is only
						// logged.
						JSONObject jsonError = new JSONObject(error);
						if(jsonError
					       .optString("errorCode")
					       .equalsIgnoreCase("INVALID_PHONE_NUMBER")) {
							mPhone.setTag("clr_forms_errorForm_brdr round_edges_4_4_4_4");
							LayoutApplier.getInstance().applyColors(mPhone);
							mPhone.requestFocus();
							mScrollView.scrollTo(0, mPhone.getBottom());
							}
					} catch (JSONException jsone) {
						Utils.Log.e(getClass().getSimpleName(), "failed to parse error message", jsone);
					}
				}
				   
			}, postParams, IServices.ExecType.FORCE_NETWORK, null, headersParams);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Records one analytics entry with the given location, service and personnel ids and status.
	 * The call sites use 0 for the attempt, 1 for success and 2 for failure, all with the same
	 * fixed action value.
	 */
	public void sendUsageConfirmation(String locationId, String serviceId, String personnelId, Integer status) {

		IAnalytics mAnalytics = Injector.getInstance().inject(IAnalytics.class);
		mAnalytics.addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().
													locationId(locationId).
													serviceId(serviceId).
													personnelId(personnelId).
													status(status).
													action(30).
													build());
	}
	
}
