/*
 * Reads one payment provider JSON object into typed fields and keeps the raw object for getJson.
 * Type, id and provider key come from the top level. The publishable key and account name come
 * from the optional nested objects and stay null when those objects are absent. Any exception is
 * logged, and the fields read so far are kept.
 */
package com.zalnovio.app.pages.ordering.data;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;

import org.json.JSONObject;

public class OrderingPaymentProvider {

	private JSONObject mJson;
	private String mProviderId;
	private String mAccountName;
	private String mPublishableKey;
	private int mProviderType;
	private String mProviderKey;
	/**
	 * Log tag taken from the runtime class's simple name.
	 */
	private final String TAG = this.getClass().getSimpleName();
	
	private static final String TYPE_KEY = "type";
	private static final String ID_KEY = "id";
	private static final String PROVIDER_KEY_KEY = "providerKey";
	private static final String AUTH_DATA_KEY = "authData";
	private static final String PUBLISHABLE_KEY = "publishableKey";
	private static final String PROVIDER_DATA_KEY = "providerData";
	private static final String ACCOUNT_NAME_KEY = "accountName";

	public OrderingPaymentProvider(JSONObject paymentProviderJson) {
		try{
			mJson = paymentProviderJson;
			// optInt gives 0 when the key is missing or not numeric, the same value Order's
			// isPaypalPayment checks for.
			this.mProviderType = paymentProviderJson.optInt(TYPE_KEY);
			this.mProviderId = ParseUtils.getStringValueNotNull(paymentProviderJson, ID_KEY);
			this.mProviderKey = ParseUtils.getStringValueNotNull(paymentProviderJson, PROVIDER_KEY_KEY);
			// Auth data is optional; if it is absent, getPublishableKey returns null.
			JSONObject authDataJson = paymentProviderJson.optJSONObject(AUTH_DATA_KEY);
			if (authDataJson != null){

				this.mPublishableKey = ParseUtils.getStringValueNotNull(authDataJson, PUBLISHABLE_KEY);
			}
			JSONObject providerDataJson = paymentProviderJson.optJSONObject(PROVIDER_DATA_KEY);
			if (providerDataJson != null){

				this.mAccountName = ParseUtils.getStringValueNotNull(providerDataJson, ACCOUNT_NAME_KEY);
			}
		}catch (Exception e) {
			Utils.Log.e(TAG, "Failed to create OrderingPaymentProvider from json", e);
		}
	}
	
	public JSONObject getJson() {
		return mJson;
	}
	
	public int getProviderType() {
		return mProviderType;
	}
	
	public String getProviderId() {
		return mProviderId;
	}
	
	public String getPublishableKey() {
		return mPublishableKey;
	}
	
	public String getAccountName() {
		return mAccountName;
	}
	
	public String getProviderKey()
	{
		return mProviderKey;
	}
}
