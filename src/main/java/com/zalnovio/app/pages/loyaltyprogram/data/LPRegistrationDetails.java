/*
 * Holds a user's loyalty registration state: the phone parts, access and push tokens, name,
 * birthday, last server response and two progress flags. toString writes these fields to a JSON
 * string and setJson reads the same keys back, so the pair lets the object be stored and restored.
 * isLoaded reports whether data has arrived, either through setJson or through the phone, country
 * code or token setters. startRegistration and CompleteRegistration move the two progress flags.
 */
package com.zalnovio.app.pages.loyaltyprogram.data;

import com.zalnovio.app.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LPRegistrationDetails {

	public static final String PHONE_NUMBER = "phoneNumber";
	public static final String COUNTRY_PHONE_CODE = "countryPhoneCode";
	public static final String TOKEN = "token";
	public static final String NAME = "name";
	public static final String BIRTHDAY = "birthday";
	public static final String RESPONSE = "response";
	public static final String PUSH_TOKEN = "pushToken";
	public static final String NEW_USER = "newUser";
	private static final String REGISTRATION_COMPLETED = "registrationCompleted";
	private static final String REGISTRATION_STARTED = "registrationStarted";

	public static final String BIRTHDAY_FORMAT = "yyyy-MM-dd";

	private String mPhoneNumber;
	private String mAccessToken;
	private String mCountryPhoneCode;
	private String mName;
	private String mBirthday;
	private JSONObject mResponseJson;
	private String mPushToken;
	/**
	 * Set by setJson and by the phone number, access token and country code setters. The name and
	 * birthday setters leave it unchanged.
	 */
	private boolean mLoaded = false;

	private boolean mNewUser = false;
	private boolean mRegistrationCompleted = false;
	private boolean mRegistrationStarted = false;
	
	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		mPhoneNumber = phoneNumber;
		mLoaded = true;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String accessToken) {
		mAccessToken = accessToken;
		mLoaded = true;
	}

	public String getCountryPhoneCode() {
		return mCountryPhoneCode;
	}

	public void setName(String name) {
		mName = name;
	}
	
	public void setBirthday(String birthday) {
		mBirthday = birthday;
	}
	
	public void setLoaded(boolean loaded) {
		mLoaded = loaded;
	}

	public void setCountryPhoneCode(String countryPhoneCode) {
		mCountryPhoneCode = countryPhoneCode;
		mLoaded = true;
	}

	public String getName() {
		return mName;
	}
	
	public String getBirthday() {
		return mBirthday;
	}

	public void setJson(String detailsString) {
		// Blank input returns early and leaves every field, including mLoaded, as it was.
		if (Utils.Strings.isBlankString(detailsString)) return;

		try {
			// Only this constructor can throw. If the text is not valid JSON, the empty catch
			// swallows the error before any field is assigned, so the object stays unchanged. Once
			// parsing succeeds, missing string keys read as empty strings and missing flags read
			// as false, and these overwrite earlier values.
			JSONObject jsonObject = new JSONObject(detailsString);
			mPhoneNumber = jsonObject.optString(PHONE_NUMBER);
			mCountryPhoneCode = jsonObject.optString(COUNTRY_PHONE_CODE);
			mAccessToken = jsonObject.optString(TOKEN);
			mName = jsonObject.optString(NAME);
			mBirthday = jsonObject.optString(BIRTHDAY);
			mPushToken = jsonObject.optString(PUSH_TOKEN);

			JSONObject response = jsonObject.optJSONObject(RESPONSE);
			mNewUser = jsonObject.optBoolean(NEW_USER);
			mResponseJson = response;
			mRegistrationCompleted = jsonObject.optBoolean(REGISTRATION_COMPLETED);
			mRegistrationStarted = jsonObject.optBoolean(REGISTRATION_STARTED);
			mLoaded = true;
		} catch (JSONException e) {
		}
	}

	@Override
	public String toString() {
		// putOpt skips null fields, and in org.json put with a null value removes the key, so
		// nulls are left out of the output. The three booleans are always written. When setJson
		// reads the output back, an omitted string comes back as empty, not null.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.putOpt(PHONE_NUMBER, mPhoneNumber);
			jsonObject.putOpt(COUNTRY_PHONE_CODE, mCountryPhoneCode);
			jsonObject.putOpt(TOKEN, mAccessToken);
			jsonObject.putOpt(NAME, mName);
			jsonObject.putOpt(BIRTHDAY, mBirthday);
			jsonObject.put(RESPONSE,  mResponseJson);
			jsonObject.put(PUSH_TOKEN,  mPushToken);
			jsonObject.put(NEW_USER, mNewUser);
			jsonObject.put(REGISTRATION_COMPLETED, mRegistrationCompleted);
			jsonObject.put(REGISTRATION_STARTED, mRegistrationStarted);
		} catch (JSONException e) {
		}

		return jsonObject.toString();
	}

	public String getFullPhoneNumber() {
		String formattedNumber;
		formattedNumber = mPhoneNumber;
		String fullPhoneNumber = null;
		// Both parts must be non-blank, otherwise the method returns null. For code "1" and number
		// "555 0100" the result is "+1555 0100", with the number's spacing kept.
		if (!Utils.Strings.isBlankString(mCountryPhoneCode) && !Utils.Strings.isBlankString(mPhoneNumber)) {
			fullPhoneNumber = "+" + mCountryPhoneCode + formattedNumber;
		}
		return fullPhoneNumber;
	}

	public String getFullPhoneNumberTrimmed() {
		String fullPhoneNumber = getFullPhoneNumber();
		// Strips every whitespace character, so "+1555 0100" becomes "+15550100". A null result
		// passes through unchanged.
		return fullPhoneNumber == null ? null : fullPhoneNumber.replaceAll("\\s","");
	}

	public void setResponseJson(JSONObject responseJson) {
		this.mResponseJson = responseJson;
	}

	public JSONObject getResponseJson() {
		return mResponseJson;
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	public void setPushToken(String pushToken) {
		this.mPushToken = pushToken;
	}

	public String getPushToken() {
		return mPushToken;
	}

	public void setNewUser(boolean newUser) {
		mNewUser = newUser;
	}
	
	public boolean isNewUser() {
		return mNewUser;
	}

	public void CompleteRegistration() {
		mRegistrationCompleted = true;
	}

	public boolean isRegistrationCompleted() {
		return mRegistrationCompleted;
	}

	public boolean isRegistrationStarted() {
		return mRegistrationStarted;
	}

	public void startRegistration() {
		mRegistrationStarted = true;
		// Resetting this flag means a restarted registration is not reported as finished until
		// CompleteRegistration runs again.
		mRegistrationCompleted = false;		
	}
}
